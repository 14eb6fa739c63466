/*
 * Static entry points that patched and generated game classes call on 1.8.9. The click GUI screen
 * from ScreenClass sends its draw, mouse, key and close events to the bound InGameUi, the replay
 * screen from ReplayScreenClass sends its events to the replay screen host, and the menu code
 * patched by MenuStylePatch asks styleMenu before each part it draws, and the client tick, HUD
 * pass and key dispatch patched by GameTransformer reach the same InGameUi. The legacy core binds these
 * targets at start; while nothing is bound, events are dropped and the game draws its own menus.
 * Modern adapters define their relay classes beside this class, in its loader and package.
 */
package neutron.bridge;

import java.util.function.Supplier;

import neutron.core.replay.spi.ReplayScreenHost;
import neutron.core.ui.InGameUi;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public final class Bridge {
    /** Paints one menu part in place of the game and returns true when it did. */
    public interface MenuPainter {
        /** The arguments are those MenuStylePatch pushes for styleMenu. */
        boolean paint(Object screen, int part, int x, int y, int width, int height, int state,
                      String label);
    }

    private static volatile InGameUi ui;
    private static volatile Supplier<ReplayScreenHost> replay;
    private static volatile MenuPainter menu;
    private static volatile PacketReceiver replayPackets;

    private Bridge() {}

    /** Takes the packets the game's network managers receive. */
    public interface PacketReceiver {
        void received(Object manager, Object channel, Object packet);
    }

    /** Binds the core's targets; nulls unbind them. */
    public static void bind(InGameUi ui, Supplier<ReplayScreenHost> replay, MenuPainter menu) {
        Bridge.ui = ui;
        Bridge.replay = replay;
        Bridge.menu = menu;
    }

    // Client tick, HUD pass and key dispatch, patched in by GameTransformer

    public static void tick() {
        InGameUi target = ui;
        if (target != null) target.onTick();
    }

    public static void renderHud(float partialTicks) {
        InGameUi target = ui;
        if (target != null) target.renderHud(Display.getWidth(), Display.getHeight(), partialTicks);
    }

    /** Hands the key of the current keyboard event to the UI when it is a press. */
    public static void keyPressed() {
        InGameUi target = ui;
        if (target != null && Keyboard.getEventKeyState()) target.onKeyPressed(Keyboard.getEventKey());
    }

    // Click GUI screen

    public static void drawScreen(Object screen, int mouseX, int mouseY, int width, int height,
                                  float partialTicks) {
        InGameUi target = ui;
        if (target != null) target.renderClickGui(mouseX, mouseY, width, height, partialTicks);
    }

    public static void mouseClicked(Object screen, int mouseX, int mouseY, int button) {
        InGameUi target = ui;
        if (target != null) target.mouseClicked(mouseX, mouseY, button);
    }

    public static void mouseReleased(Object screen, int mouseX, int mouseY, int button) {
        InGameUi target = ui;
        if (target != null) target.mouseReleased(mouseX, mouseY, button);
    }

    public static void keyTyped(Object screen, char typedChar, int keyCode) {
        InGameUi target = ui;
        if (target != null) target.keyTyped(typedChar, keyCode);
    }

    public static void screenClosed(Object screen) {
        InGameUi target = ui;
        if (target != null) target.onClickGuiClosed();
    }

    /**
     * Runs after the screen's own mouse handling, which covers clicks and releases; only the wheel
     * is left. The event position is turned into GUI units the way the game does it, with y
     * flipped: on a 1920x1080 display with a 960x540 screen, event (100, 1079) gives (50, 0).
     */
    public static void mouseInput(Object screen, int width, int height) {
        InGameUi target = ui;
        int wheel = Mouse.getEventDWheel();
        if (target == null || wheel == 0) return;
        int x = Mouse.getEventX() * width / Display.getWidth();
        int y = height - Mouse.getEventY() * height / Display.getHeight() - 1;
        target.mouseScrolled(x, y, wheel);
    }

    // Replay screen

    private static ReplayScreenHost replayHost() {
        Supplier<ReplayScreenHost> source = replay;
        return source == null ? null : source.get();
    }

    public static void replayScreenDraw(Object screen, int mouseX, int mouseY, int width, int height,
                                        float partialTicks) {
        ReplayScreenHost host = replayHost();
        if (host != null) host.drawScreen(mouseX, mouseY, width, height, partialTicks);
    }

    public static void replayScreenMouseClicked(Object screen, int mouseX, int mouseY, int button) {
        ReplayScreenHost host = replayHost();
        if (host != null) host.mouseClicked(mouseX, mouseY, button);
    }

    public static void replayScreenMouseReleased(Object screen, int mouseX, int mouseY, int button) {
        ReplayScreenHost host = replayHost();
        if (host != null) host.mouseReleased(mouseX, mouseY, button);
    }

    public static void replayScreenKeyTyped(Object screen, char typedChar, int keyCode) {
        ReplayScreenHost host = replayHost();
        if (host != null) host.keyTyped(typedChar, keyCode);
    }

    public static void replayScreenClosed(Object screen) {
        ReplayScreenHost host = replayHost();
        if (host != null) host.screenClosed();
    }

    public static void replayScreenMouseInput(Object screen, int width, int height) {
        ReplayScreenHost host = replayHost();
        if (host != null) host.mouseInput(width, height);
    }

    // Menu painting

    /** True when the bound painter drew the part, so the patched code skips its own drawing. */
    public static boolean styleMenu(Object screen, int part, int x, int y, int width, int height,
                                    int state, String label) {
        MenuPainter painter = menu;
        return painter != null && painter.paint(screen, part, x, y, width, height, state, label);
    }

    // Received packets, patched into the network manager by GameTransformer

    /** Binds the Replay Mod's receiver of the packets the game reads; null unbinds. */
    public static void bindReplayPackets(PacketReceiver receiver) {
        replayPackets = receiver;
    }

    /** A packet the network manager received on channel, before the game handles it. */
    public static void replayPacket(Object manager, Object channel, Object packet) {
        PacketReceiver target = replayPackets;
        if (target != null) target.received(manager, channel, packet);
    }
}

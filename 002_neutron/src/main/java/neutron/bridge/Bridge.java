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

import java.io.File;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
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

    /**
     * Takes the stages of one first-person hand pass that GameTransformer patches into renderHand,
     * the hand's field of view, and the pose before the item renderer draws a map or a held model.
     */
    public interface HandCapture {
        void capture(int stage, Object renderer, float partialTicks, int pass);

        void pose(boolean map);

        void fov(float degrees);
    }

    /** The chat module's side of the game's chat GUI, which GameTransformer patches to reach it. */
    public interface ChatTarget {
        /** The GUI that draws, scrolls and is clicked in place of gui; gui itself where none does. */
        Object view(Object gui);

        void added(Object gui);

        void deleted(Object gui, int id);

        void cleared(Object gui);
    }

    private static volatile InGameUi ui;
    private static volatile HandCapture hand;
    private static volatile ChatTarget chat;
    private static volatile Predicate<Object> sidebar;
    private static volatile SoundTarget sound;
    private static volatile BiFunction<List<?>, Object, List<?>> packs;
    private static volatile GuiScaleTarget guiScale;
    private static volatile Consumer<Object> mouse;
    private static volatile ScreenshotTarget screenshots;

    /** The Screenshot module: where a new screenshot goes, and that saving it has finished. */
    public interface ScreenshotTarget {
        File file(File vanilla);

        void finished();
    }

    /** The GUI Scale module: the scale a ScaledResolution takes, and the HUD pass it applies in. */
    public interface GuiScaleTarget {
        int scale(int vanilla);

        void enterHud();

        void exitHud();
    }

    /** The Sound Changer's gain for a sound about to play. */
    public interface SoundTarget {
        float gain(float vanilla, Object sound);
    }
    private static volatile Supplier<ReplayScreenHost> replay;
    private static volatile MenuPainter menu;

    private Bridge() {}

    /** Binds the core's targets; nulls unbind them. */
    public static void bind(InGameUi ui, Supplier<ReplayScreenHost> replay, MenuPainter menu) {
        Bridge.ui = ui;
        Bridge.replay = replay;
        Bridge.menu = menu;
    }

    /** Binds the held item report's capture; null unbinds it. */
    public static void bindHand(HandCapture capture) {
        hand = capture;
    }

    public static void handCapture(int stage, Object renderer, float partialTicks, int pass) {
        HandCapture target = hand;
        if (target != null) target.capture(stage, renderer, partialTicks, pass);
    }

    /** Binds the chat module; null unbinds it and the game draws its own chat. */
    public static void bindChat(ChatTarget target) {
        chat = target;
    }

    public static Object chatView(Object gui) {
        ChatTarget target = chat;
        return target == null ? gui : target.view(gui);
    }

    public static void chatAdded(Object gui) {
        ChatTarget target = chat;
        if (target != null) target.added(gui);
    }

    public static void chatDeleted(Object gui, int id) {
        ChatTarget target = chat;
        if (target != null) target.deleted(gui, id);
    }

    public static void chatCleared(Object gui) {
        ChatTarget target = chat;
        if (target != null) target.cleared(gui);
    }

    /** Binds the scoreboard module, which answers true for an objective it draws itself; null unbinds it. */
    public static void bindSidebar(Predicate<Object> replacement) {
        sidebar = replacement;
    }

    /** True skips the game's sidebar for this objective. */
    public static boolean sidebar(Object objective) {
        Predicate<Object> target = sidebar;
        return target != null && target.test(objective);
    }

    /** Binds the Sound Changer; null unbinds it. */
    public static void bindSound(SoundTarget target) {
        sound = target;
    }

    /** The gain the game computed for sound, as the Sound Changer changes it. */
    public static float soundVolume(float vanilla, Object played) {
        SoundTarget target = sound;
        return target == null ? vanilla : target.gain(vanilla, played);
    }

    /** Binds the Pack Organizer; null unbinds it. */
    public static void bindPacks(BiFunction<List<?>, Object, List<?>> projection) {
        packs = projection;
    }

    /** The entries a pack list shows: the game's own, or the Pack Organizer's order of them. */
    public static List<?> packList(List<?> entries, Object gui) {
        BiFunction<List<?>, Object, List<?>> target = packs;
        return target == null ? entries : target.apply(entries, gui);
    }

    /** Binds the GUI Scale module; null unbinds it. */
    public static void bindGuiScale(GuiScaleTarget target) {
        guiScale = target;
    }

    /** The GUI scale setting as a ScaledResolution being built reads it. */
    public static int guiScale(int vanilla) {
        GuiScaleTarget target = guiScale;
        return target == null ? vanilla : target.scale(vanilla);
    }

    public static void guiScaleEnter() {
        GuiScaleTarget target = guiScale;
        if (target != null) target.enterHud();
    }

    public static void guiScaleExit() {
        GuiScaleTarget target = guiScale;
        if (target != null) target.exitHud();
    }

    /** Binds Raw Input, which may replace the delta the mouse helper just read; null unbinds it. */
    public static void bindMouse(Consumer<Object> motion) {
        mouse = motion;
    }

    public static void mouseMotion(Object helper) {
        Consumer<Object> target = mouse;
        if (target != null) target.accept(helper);
    }

    /** Binds the Screenshot module; null unbinds it. */
    public static void bindScreenshots(ScreenshotTarget target) {
        screenshots = target;
    }

    /** The file a new screenshot is written to. */
    public static File screenshotFile(File vanilla) {
        ScreenshotTarget target = screenshots;
        return target == null ? vanilla : target.file(vanilla);
    }

    public static void screenshotFinished() {
        ScreenshotTarget target = screenshots;
        if (target != null) target.finished();
    }

    public static void handPose(boolean map) {
        HandCapture target = hand;
        if (target != null) target.pose(map);
    }

    /** Passes the hand's field of view on, and returns it for the projection. */
    public static float handFov(float degrees) {
        HandCapture target = hand;
        if (target != null) target.fov(degrees);
        return degrees;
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
}

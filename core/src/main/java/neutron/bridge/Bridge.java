/*
 * Static entry points that patched and generated game classes call on 1.8.9. The click GUI screen
 * from ScreenClass sends its draw, mouse, key and close events to the bound InGameUi, the replay
 * screen from ReplayScreenClass sends its events to the replay screen host, and the menu code
 * patched by MenuStylePatch asks styleMenu before each part it draws. The client tick, HUD pass
 * and key dispatch patched by GameTransformer reach the same InGameUi, as do mouse buttons through
 * the key bindings' press. The patched render code passes its light values, face quads, colours,
 * atlas loads and sprite animations through the bound visual features (OptiFine's answer the
 * sprite animations where OptiFine runs); the tab list and name labels ask the bound NameTags for
 * badges and tier tags; the title screen's layout and button action reach the bound TitleButton;
 * the world render, hand, fog, player-model, cape and selection outline reach the bound world
 * pass; and the chat GUI, sidebar, sound volume, pack list, GUI scale, mouse motion, screenshots
 * and first-person hand reach the catalog modules bound to them. The legacy core binds these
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

import neutron.core.module.visual.OptiFineVisuals;
import neutron.core.module.visual.VisualFeatures;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.core.ui.InGameUi;
import neutron.spi.Keys;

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

    /** Badges and tier tags beside the names the tab list and name labels draw. */
    public interface NameTags {
        /** The row's width with what tabDraw adds to it; width is the name's own. */
        int tabWidth(String name, int width, Object info);

        /** Draws before the row text at x, y and returns the x the text is drawn at. */
        int tabDraw(int x, int y, Object info, String text);

        /** Draws beside the label that starts at x, y over the entity. */
        void label(int x, int y, Object entity, String text);
    }

    /** The title screen's Replay button. */
    public interface TitleButton {
        /** Places or relabels the button as the title screen lays out its buttons. */
        void update();

        /** Handles a press of one of the title screen's buttons. */
        void pressed(Object button);
    }

    private static volatile NameTags names;
    private static volatile TitleButton title;
    private static volatile InGameUi ui;
    private static volatile Supplier<ReplayScreenHost> replay;
    private static volatile MenuPainter menu;
    private static volatile VisualFeatures visuals;
    private static volatile OptiFineVisuals optiFine;

    private Bridge() {}

    /** Binds the core's targets; nulls unbind them. */
    public static void bind(InGameUi ui, Supplier<ReplayScreenHost> replay, MenuPainter menu) {
        Bridge.ui = ui;
        Bridge.replay = replay;
        Bridge.menu = menu;
    }

    /**
     * Binds the name decoration and the title screen's button; nulls unbind them. A title screen
     * laid out before the binding gets its button at once.
     */
    public static void bindGame(NameTags names, TitleButton title) {
        Bridge.names = names;
        Bridge.title = title;
        titleScreenInit();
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

    /** A key binding's press: mouse buttons (codes -100 to -1) go to the UI as the keys do. */
    public static void bindingPressed(int code) {
        InGameUi target = ui;
        if (target != null && Keys.isMouse(code)) target.onKeyPressed(code);
    }

    // Tab list and name labels, patched in by BadgeDisplayPatch

    public static int badgeTabWidth(String name, int width, Object info) {
        NameTags target = names;
        return target == null ? width : target.tabWidth(name, width, info);
    }

    public static int badgeTabDraw(int x, int y, Object info, String text) {
        NameTags target = names;
        return target == null ? x : target.tabDraw(x, y, info, text);
    }

    public static void badgeLabel(int x, int y, Object entity, String text) {
        NameTags target = names;
        if (target != null) target.label(x, y, entity, text);
    }

    // Title screen

    public static void titleScreenInit() {
        TitleButton target = title;
        if (target != null) target.update();
    }

    public static void titleScreenAction(Object button) {
        TitleButton target = title;
        if (target != null) target.pressed(button);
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

    // Visual features, patched in by GameTransformer's VISUAL hooks

    /** Binds the features the patched render code consults; nulls pass every value through. */
    public static void bindVisuals(VisualFeatures features, OptiFineVisuals optiFineFeatures) {
        visuals = features;
        optiFine = optiFineFeatures;
    }

    public static int visualLight(Object pos, int light) {
        VisualFeatures target = visuals;
        return target == null ? light : target.light(pos, light);
    }

    public static List<?> visualFaces(Object world, Object block, Object pos, Object face, List<?> quads) {
        VisualFeatures target = visuals;
        return target == null ? quads : target.faces(world, block, pos, face, quads);
    }

    public static Object visualColor(Object worldOrProvider, Object color, boolean fog) {
        VisualFeatures target = visuals;
        return target == null ? color : target.color(worldOrProvider, color, fog);
    }

    public static void visualAtlas(Object atlas, Object manager) {
        VisualFeatures target = visuals;
        if (target != null) target.atlas(atlas, manager);
    }

    /** Before the game saves its options: OptiFine's modules put back the values they replaced. */
    public static void visualSave() {
        OptiFineVisuals optiFineTarget = optiFine;
        if (optiFineTarget != null) optiFineTarget.beforeSave();
    }

    /** True lets the sprite advance its animation. */
    public static boolean visualAnimate(Object sprite) {
        OptiFineVisuals optiFineTarget = optiFine;
        if (optiFineTarget != null) return optiFineTarget.animate(sprite);
        VisualFeatures target = visuals;
        return target == null || target.animate(sprite);
    }

    /**
     * The world pass: what the patched world render, hand, fog, player-model and cape code hands
     * on while the world's matrices are loaded.
     */
    public interface WorldPass {
        void world(float partialTicks);

        void hand(float partialTicks);

        void fog(Object renderer, float partialTicks);

        void layers(Object renderer, Object entity, float partialTicks);

        boolean hideCape(Object entity);

        void pose(Object model, Object entity);

        /** Draws the crosshair block's outline; true when it did. */
        boolean selection(float partialTicks);
    }

    private static volatile WorldPass world;

    // World pass, patched in by GameTransformer

    /** Binds the world pass; null unbinds it. */
    public static void bindWorld(WorldPass pass) {
        world = pass;
    }

    public static void renderWorld(float partialTicks) {
        WorldPass target = world;
        if (target != null) target.world(partialTicks);
    }

    public static void renderHand(float partialTicks) {
        WorldPass target = world;
        if (target != null) target.hand(partialTicks);
    }

    public static void setupFog(Object renderer, float partialTicks) {
        WorldPass target = world;
        if (target != null) target.fog(renderer, partialTicks);
    }

    public static void renderLayers(Object renderer, Object entity, float partialTicks) {
        WorldPass target = world;
        if (target != null) target.layers(renderer, entity, partialTicks);
    }

    /** True when the cape layer should skip the entity's vanilla cape. */
    public static boolean hideCape(Object entity) {
        WorldPass target = world;
        return target != null && target.hideCape(entity);
    }

    public static void poseModel(Object model, Object entity) {
        WorldPass target = world;
        if (target != null) target.pose(model, entity);
    }

    /** True when the world pass drew the selection outline, so the game's is skipped. */
    public static boolean drawSelection(float partialTicks) {
        WorldPass target = world;
        return target != null && target.selection(partialTicks);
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
    private static volatile PacketReceiver replayPackets;

    /** Takes the packets the game's network managers receive. */
    public interface PacketReceiver {
        void received(Object manager, Object channel, Object packet);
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

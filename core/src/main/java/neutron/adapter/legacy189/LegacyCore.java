/*
 * Runs the core on 1.8.9. start reads the client's name namespace, patches the game's classes
 * through GameTransformer from then on, and waits on a daemon thread for the client instance; the
 * core is then built on the client thread: GameAccessImpl over the client, the adapter's ports over
 * it (game, gamma, client thread, input, screens, render backend, the game's font), the in-game UI with
 * its config and the modules that need the 1.8.9 game (emotes, replay viewer, visual features or
 * OptiFine's, tier tagger, markers, waypoints, TNT countdown, team view, fog, cosmetics and
 * badges), and the runtime manifest, and Bridge is bound to the UI, the replay screen host, the
 * Menu Style painter, the name tags, the title screen's Replay button and the world pass
 * (LegacyWorldPass) that draws those modules in the world. The accounts page lists the client's
 * own account and the logins stored beside the config, and switches on the title screen; the
 * Replay Mod takes the packets Bridge hands over from the patched network manager. Classes the
 * game loaded before start are patched by retransforming them.
 * stop unbinds Bridge, has the cosmetics runtime release its textures, leaves any replay, frees
 * the UI, finishes the manifest and removes the transformer. One core runs at a time.
 */
package neutron.adapter.legacy189;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import neutron.adapter.legacy189.drawing.LegacyGameText;
import neutron.adapter.legacy189.drawing.LegacyRenderBackend;
import neutron.adapter.legacy189.ports.LegacyClientThread;
import neutron.adapter.legacy189.ports.LegacyGameAccess;
import neutron.adapter.legacy189.ports.LegacyInput;
import neutron.adapter.legacy189.ports.LegacyScreens;
import neutron.bridge.Bridge;
import neutron.core.adapter.session.SessionPublication;
import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.CosmeticsRuntime;
import neutron.core.game.BadgeVisibility;
import neutron.core.game.GameAccessImpl;
import neutron.core.hook.GameTransformer;
import neutron.core.mapping.ClientFlavor;
import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import neutron.core.module.RuntimeManifest;
import neutron.core.module.config.Config;
import neutron.core.module.mods.badges.LegacyBadgeAccounts;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.module.mods.blockoverlay.BlockOverlayModule;
import neutron.core.module.mods.chat.ChatModule;
import neutron.core.module.mods.colorsaturation.ColorSaturationModule;
import neutron.core.module.mods.emotes.EmoteAccess;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.fog.FogAccess;
import neutron.core.module.mods.fog.FogModule;
import neutron.core.module.mods.guiscale.GuiScaleModule;
import neutron.core.module.mods.hitboxes.HitboxesModule;
import neutron.core.module.mods.markers.MarkersModule;
import neutron.core.module.mods.menublur.MenuBlurModule;
import neutron.core.module.mods.minimap.LegacyChunkColors;
import neutron.core.module.mods.minimap.MinimapModule;
import neutron.core.module.mods.motionblur.MotionBlurModule;
import neutron.core.module.mods.mumblelink.MumbleLinkModule;
import neutron.core.module.mods.packorganizer.PackOrganizerModule;
import neutron.core.module.mods.replaymod.ReplayModModule;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.mods.scoreboard.ScoreboardModule;
import neutron.core.module.mods.screenshot.ScreenshotModule;
import neutron.core.module.mods.soundchanger.SoundChangerModule;
import neutron.core.module.mods.teamview.TeamViewModule;
import neutron.core.module.mods.tiertagger.TierTaggerModule;
import neutron.core.module.mods.vanillastyle.MenuStyleModule;
import neutron.core.module.mods.tntcountdown.TntCountdownModule;
import neutron.core.module.mods.waypoints.WaypointStore;
import neutron.core.module.mods.waypoints.WaypointsModule;
import neutron.core.module.render.HandDebugModule;
import neutron.core.module.render.RawInputModule;
import neutron.core.module.visual.OptiFineVisuals;
import neutron.core.module.visual.VisualFeatures;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.ui.InGameUi;
import neutron.core.ui.NeutronUi;
import neutron.core.ui.theme.Theme;
import neutron.spi.ClientThread;
import neutron.spi.GameText;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.port.GammaAccess;

public final class LegacyCore {
    /** How often the start thread looks for the client instance. */
    private static final long POLL_MILLIS = 100;

    private static LegacyCore running;

    private final Instrumentation instrumentation;
    private final GameTransformer transformer;
    private final Config config;
    private final RuntimeManifest manifest;
    private GameAccessImpl game;
    private InGameUi ui;
    private LegacyInput input;
    private LegacyRenderBackend render;
    private LegacyWorldPass world;
    private boolean stopped;

    private LegacyCore(Instrumentation instrumentation, GameTransformer transformer, Config config,
                       RuntimeManifest manifest) {
        this.instrumentation = instrumentation;
        this.transformer = transformer;
        this.config = config;
        this.manifest = manifest;
    }

    /**
     * A null or empty config path keeps the config in its default place. The publication, when
     * given, receives the module list instead of the runtime directory.
     */
    public static synchronized void start(Instrumentation instrumentation, Class<?> client,
                                          Function<byte[], Class<?>> defineGameClass, String configPath,
                                          SessionPublication publication) throws Exception {
        if (running != null) throw new IllegalStateException("Neutron is already running");
        Mappings mappings = Mappings.detect(client);
        Method instance = client.getMethod(Mappings.Member.GET_MINECRAFT.in(mappings));
        Config config = configPath == null || configPath.isEmpty() ? new Config() : new Config(Paths.get(configPath));
        RuntimeManifest manifest = RuntimeManifest.forConfig(config.file(),
                ClientFlavor.detect(client, instrumentation.getAllLoadedClasses()));
        manifest.publication(publication);
        GameTransformer transformer = new GameTransformer(mappings, client.getClassLoader());
        instrumentation.addTransformer(transformer, true);
        transformer.retransformLoaded(instrumentation);
        LegacyCore core = new LegacyCore(instrumentation, transformer, config, manifest);
        running = core;
        Thread waiter = new Thread(() -> core.await(instance, mappings, defineGameClass), "Neutron start");
        waiter.setDaemon(true);
        waiter.start();
    }

    public static synchronized void stop() throws Exception {
        LegacyCore core = running;
        running = null;
        if (core != null) core.close();
    }

    /** Polls until the client exists, then has the client thread build the core. */
    private void await(Method instance, Mappings mappings, Function<byte[], Class<?>> define) {
        try {
            Object minecraft;
            while ((minecraft = instance.invoke(null)) == null) {
                if (isStopped()) return;
                Thread.sleep(POLL_MILLIS);
            }
            GameAccessImpl access = new GameAccessImpl(minecraft, mappings, define);
            LegacyClientThread thread = new LegacyClientThread(access);
            thread.submit(() -> open(access, thread));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            System.out.println("[Neutron] Could not start on 1.8.9: " + failure);
        }
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    /** Builds the UI with the modules that need the 1.8.9 game itself, and attaches it. */
    private synchronized void open(GameAccessImpl access, LegacyClientThread thread) {
        if (stopped) return;
        game = access;
        servePorts(access, thread);
        LocalCosmeticStore local = new LocalCosmeticStore(config.file().resolveSibling("capes"));
        NeutronUi[] built = new NeutronUi[1];
        NeutronUi neutron = new NeutronUi(access, config, modules -> {
            BadgeVisibility visibility = null;
            world = registerWorld(modules, access);
            try {
                visibility = new BadgeVisibility(access);
                modules.register(world.emotes = new EmotesModule(access,
                        new EmoteAccess(access, visibility::visiblePlayer)));
            } catch (ReflectiveOperationException | RuntimeException unbound) {
                modules.reject("Emotes", "Could not bind the player model: " + unbound);
            }
            modules.register(world.replay = new ReplayViewerModule(access, () -> built[0].menuRenderer()));
            ReplayModModule replayMod = new ReplayModModule(access);
            modules.register(replayMod);
            Bridge.bindReplayPackets(replayMod::received);
            registerVisuals(modules, access);
            modules.register(new TierTaggerModule(access));
            modules.register(new MenuStyleModule(access, () -> built[0].menuRenderer(),
                    () -> built[0].getClickGui().gui.style));
            registerPasses(modules, access);
            world.hitboxes = (HitboxesModule) modules.definition("Hitboxes");
            world.boxes = access.entityBoxes();
            world.colorSaturation = (ColorSaturationModule) modules.definition("Color Saturation");
            world.motionBlur = (MotionBlurModule) modules.definition("Motion Blur");
            world.blockOverlay = (BlockOverlayModule) modules.definition("Block Overlay");
            world.cosmetics = registerCosmetics(modules, access, visibility, local);
            MumbleLinkModule.register(modules, access, null);
            HandDebugModule.register(modules, access, transformer.has(GameTransformer.Hook.HAND_CAPTURE));
            ChatModule.register(modules, access, transformer.has(GameTransformer.Hook.CHAT_VIEW)
                    && transformer.has(GameTransformer.Hook.CHAT_HISTORY));
            ScoreboardModule.register(modules, access, transformer.has(GameTransformer.Hook.SIDEBAR));
            SoundChangerModule.register(modules, access, transformer.has(GameTransformer.Hook.SOUND_VOLUME));
            PackOrganizerModule.register(modules, access, transformer.has(GameTransformer.Hook.PACK_LIST));
            GuiScaleModule.register(modules, access, transformer.has(GameTransformer.Hook.GUI_SCALE)
                    && transformer.has(GameTransformer.Hook.GUI_SCALE_HUD));
            RawInputModule.register(modules, access, transformer.has(GameTransformer.Hook.MOUSE_MOTION));
            ScreenshotModule.register(modules, access, transformer.has(GameTransformer.Hook.SCREENSHOT_FILE)
                    && transformer.has(GameTransformer.Hook.SCREENSHOT_SAVED));
        });
        built[0] = neutron;
        neutron.getClickGui().localCosmetics(local);
        neutron.getClickGui().accounts(accounts(access, config.file().resolveSibling("accounts.txt")));
        bindGame(neutron.getModuleManager(), access, transformer.has(GameTransformer.Hook.TITLE_INIT));
        attach(neutron, neutron.getModuleManager());
    }

    /** The adapter's ports over the game, served to the core's code before the UI is built. */
    private void servePorts(GameAccessImpl access, LegacyClientThread thread) {
        LegacyGameAccess legacy = new LegacyGameAccess(access);
        GameText text = LegacyGameText.bind(access);
        input = new LegacyInput(access);
        render = new LegacyRenderBackend(new Theme(), text);
        access.serve(neutron.spi.GameAccess.class, legacy);
        access.serve(GammaAccess.class, legacy);
        access.serve(ClientThread.class, thread);
        access.serve(InputBackend.class, input);
        access.serve(ScreenFactory.class, new LegacyScreens(access));
        access.serve(RenderBackend.class, render);
        if (text != null) access.serve(GameText.class, text);
    }

    /**
     * The client's own account, then the logins stored in the file, each account once; a damaged file
     * is left out. None when the session cannot be bound.
     */
    static GameAccounts accounts(GameAccessImpl access, Path file) {
        try {
            LegacyAccountGame game = new LegacyAccountGame(access);
            List<GameAccounts.Account> accounts = new ArrayList<>(game.signedIn());
            try {
                for (GameAccounts.Account login : stored(file))
                    if (accounts.stream().noneMatch(known -> known.id.equals(login.id))) accounts.add(login);
            } catch (IOException | RuntimeException damaged) {
                System.out.println("[Neutron] Stored logins left out: " + damaged);
            }
            return new GameAccounts(game, accounts);
        } catch (Exception unbound) {
            System.out.println("[Neutron] Accounts unavailable: " + unbound);
            return null;
        }
    }

    /** One login a line: id, name, microsoft or offline, token, split by blanks; blank lines are skipped. */
    private static List<GameAccounts.Account> stored(Path file) throws IOException {
        List<GameAccounts.Account> logins = new ArrayList<>();
        if (!Files.exists(file)) return logins;
        for (String line : Files.readAllLines(file)) {
            String[] field = line.trim().split("\\s+");
            if (line.isBlank()) continue;
            if (field.length != 4 || !field[2].matches("microsoft|offline"))
                throw new IOException("A line is not id, name, kind, token");
            logins.add(new GameAccounts.Account(UUID.fromString(field[0]), field[1], field[2].equals("microsoft"), field[3]));
        }
        return logins;
    }

    /**
     * Gives the badges module the game's signer, and binds the tab list's and name labels' badges
     * and tier tags and, where the title screen is patched, its Replay button; what cannot be bound
     * is logged.
     */
    private static void bindGame(ModuleManager modules, GameAccessImpl access, boolean titled) {
        NeutronBadgesModule badges = (NeutronBadgesModule) modules.definition("Neutron Badges");
        ReplayViewerModule viewer = (ReplayViewerModule) modules.definition("Replay Viewer");
        Bridge.NameTags names = null;
        try {
            BadgeVisibility visibility = new BadgeVisibility(access);
            names = new LegacyNameTags(access, visibility, badges, (TierTaggerModule) modules.definition("Tier Tagger"));
            badges.accounts(new LegacyBadgeAccounts(access), visibility::localId);
        } catch (ReflectiveOperationException | RuntimeException unbound) {
            System.out.println("[Neutron] Could not bind the badges and tier tags: " + unbound);
        }
        Bridge.bindGame(names, !titled ? null : new Bridge.TitleButton() {
            @Override public void update() {
                access.replayBridge().updateMenuButton("");
            }

            @Override public void pressed(Object button) {
                if (access.replayBridge().isMenuButton(button)) viewer.openReplayCenter();
            }
        });
    }

    /**
     * With OptiFine the modules drive its own settings, else the built-in ones register where the
     * transformer took their hooks; the same names are rejected when OptiFine's cannot be bound.
     */
    private void registerVisuals(ModuleManager modules, GameAccessImpl access) {
        Object minecraft = access.visualMinecraft();
        transformer.loadVisualTargets();
        if (!ClientFlavor.hasOptiFine(minecraft.getClass(), instrumentation.getAllLoadedClasses())) {
            VisualFeatures features = new VisualFeatures(access, minecraft, access.visualMappings());
            features.register(modules, transformer);
            Bridge.bindVisuals(features, null);
            return;
        }
        try {
            OptiFineVisuals features = new OptiFineVisuals(access, minecraft, access.visualMappings(),
                    transformer.has(GameTransformer.Hook.VISUAL_ANIMATION));
            features.register(modules);
            Bridge.bindVisuals(null, features);
        } catch (ReflectiveOperationException unbound) {
            VisualFeatures.rejectAll(modules, "Could not bind OptiFine's settings: " + unbound);
        }
    }

    /**
     * The render-pass modules, which draw through LWJGL 2 on 1.8.9: the minimap in the HUD pass, menu
     * blur under the click GUI, the others from the world pass.
     */
    private static void registerPasses(ModuleManager modules, GameAccessImpl access) {
        modules.register(new ColorSaturationModule(access));
        modules.register(new MenuBlurModule(access));
        modules.register(new MotionBlurModule(access));
        modules.register(new BlockOverlayModule(access));
        modules.register(new HitboxesModule(access));
        try {
            modules.register(new MinimapModule(access,
                    new LegacyChunkColors(access.replayBridge(), access.visualMinecraft(), access.visualMappings())));
        } catch (ReflectiveOperationException | RuntimeException unbound) {
            modules.reject("Minimap", "Could not bind the chunk colours: " + unbound);
        }
    }

    /**
     * The wardrobe, the badges module that shares its outfit, and the runtime that draws outfits; other
     * players' outfits are drawn only where the badge visibility could be bound.
     */
    private static CosmeticsRuntime registerCosmetics(ModuleManager modules, GameAccessImpl access,
                                          BadgeVisibility visibility, LocalCosmeticStore local) {
        CosmeticsModule wardrobe = new CosmeticsModule(access);
        NeutronBadgesModule badges = new NeutronBadgesModule(access);
        modules.register(wardrobe);
        modules.register(badges);
        CosmeticsRuntime runtime = new CosmeticsRuntime(access, wardrobe);
        runtime.localCosmetics(local);
        if (visibility != null) runtime.setBadges(badges, visibility::visiblePlayer);
        return runtime;
    }

    /**
     * The world pass with the modules it draws: markers, waypoints (in the game directory's
     * store), TNT countdown and team view need the scene read from the game, fog its fog access;
     * where those cannot be bound their names are rejected.
     */
    private static LegacyWorldPass registerWorld(ModuleManager modules, GameAccessImpl access) {
        LegacyWorldPass.GameScene scene = null;
        try {
            scene = new LegacyWorldPass.GameScene(access);
        } catch (ReflectiveOperationException | RuntimeException unbound) {
            for (String name : new String[] {"Markers", "Waypoints", "TNT Countdown", "Team View"})
                modules.reject(name, "Could not bind the world: " + unbound);
        }
        LegacyWorldPass world = new LegacyWorldPass(scene);
        if (scene != null) {
            modules.register(world.markers = new MarkersModule(access));
            world.markers.aim(world::aim);
            modules.register(world.waypoints = new WaypointsModule(access,
                    WaypointStore.inGameDirectory(access.replayBridge().dataDirectory())));
            modules.register(world.tnt = new TntCountdownModule(access));
            modules.register(world.team = new TeamViewModule(access));
        }
        try {
            world.fogAccess = new FogAccess(access.visualMinecraft().getClass(), access.visualMappings(),
                    access.visualMinecraft());
            modules.register(world.fog = new FogModule(access));
        } catch (ReflectiveOperationException | RuntimeException unbound) {
            modules.reject("Fog", "Could not bind the fog: " + unbound);
        }
        return world;
    }

    /** Publishes the UI's modules, keeps their availability current and binds Bridge to the UI. */
    private void attach(InGameUi ui, ModuleManager modules) {
        this.ui = ui;
        modules.setAvailabilityListener(() -> refresh(modules));
        try {
            manifest.publish(modules);
        } catch (Exception failure) {
            System.out.println("[Neutron] Could not publish the module list: " + failure);
        }
        Bridge.bind(ui, game.replayBridge()::screenHost, (Bridge.MenuPainter) modules.definition("Menu Style"));
        Bridge.bindWorld(world);
    }

    private void refresh(ModuleManager modules) {
        try {
            manifest.refreshAvailability(modules);
        } catch (IOException failure) {
            System.out.println("[Neutron] Could not publish the module list: " + failure);
        }
    }

    /** The manifest is finished and the transformer removed even when freeing the UI fails. */
    private synchronized void close() throws IOException {
        stopped = true;
        Bridge.bind(null, null, null);
        Bridge.bindVisuals(null, null);
        Bridge.bindGame(null, null);
        Bridge.bindWorld(null);
        Bridge.bindHand(null);
        Bridge.bindChat(null);
        Bridge.bindSidebar(null);
        Bridge.bindSound(null);
        Bridge.bindPacks(null);
        Bridge.bindGuiScale(null);
        Bridge.bindMouse(null);
        Bridge.bindScreenshots(null);
        Bridge.bindReplayPackets(null);
        try {
            if (world != null && world.cosmetics != null) game.schedule(world.cosmetics::release);
            if (game != null) game.replayBridge().dispose();
        } finally {
            try {
                if (input != null) input.close();
                if (render != null) render.close();
                if (ui != null) ui.dispose();
            } finally {
                instrumentation.removeTransformer(transformer);
                manifest.finish();
            }
        }
    }
}

/*
 * Runs the core on 1.8.9. start reads the client's name namespace, patches the game's classes
 * through GameTransformer from then on, and waits on a daemon thread for the client instance; the
 * core is then built on the client thread: GameAccessImpl over the client, the in-game UI with
 * its config and the modules that need the 1.8.9 game (emotes, replay viewer, visual features or
 * OptiFine's, tier tagger, markers, waypoints, fog, cosmetics and badges), and the runtime
 * manifest, and Bridge is bound to the UI and the replay screen host; the Replay Mod takes the
 * packets Bridge hands over from the patched network manager.
 * stop unbinds Bridge, leaves any replay, frees the UI, finishes the manifest and removes the
 * transformer. One core runs at a time.
 */
package neutron.adapter.legacy189;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.function.Function;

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
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.module.mods.emotes.EmoteAccess;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.fog.FogModule;
import neutron.core.module.mods.markers.MarkersModule;
import neutron.core.module.mods.replaymod.ReplayModModule;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.mods.tiertagger.TierTaggerModule;
import neutron.core.module.mods.waypoints.WaypointsModule;
import neutron.core.module.visual.OptiFineVisuals;
import neutron.core.module.visual.VisualFeatures;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.ui.InGameUi;
import neutron.core.ui.NeutronUi;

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
        instrumentation.addTransformer(transformer);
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
            access.schedule(() -> open(access));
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
    private synchronized void open(GameAccessImpl access) {
        if (stopped) return;
        game = access;
        LocalCosmeticStore local = new LocalCosmeticStore(config.file().resolveSibling("capes"));
        NeutronUi[] built = new NeutronUi[1];
        NeutronUi neutron = new NeutronUi(access, config, modules -> {
            BadgeVisibility visibility = null;
            try {
                visibility = new BadgeVisibility(access);
                modules.register(new EmotesModule(access,
                        new EmoteAccess(access, visibility::visiblePlayer)));
            } catch (ReflectiveOperationException unbound) {
                modules.reject("Emotes", "Could not bind the player model: " + unbound);
            }
            modules.register(new ReplayViewerModule(access, () -> built[0].menuRenderer()));
            ReplayModModule replayMod = new ReplayModModule(access);
            modules.register(replayMod);
            Bridge.bindReplayPackets(replayMod::received);
            registerVisuals(modules, access);
            modules.register(new TierTaggerModule(access));
            modules.register(new MarkersModule(access));
            modules.register(new WaypointsModule(access));
            modules.register(new FogModule(access));
            registerCosmetics(modules, access, visibility, local);
        });
        built[0] = neutron;
        neutron.getClickGui().localCosmetics(local);
        attach(neutron, neutron.getModuleManager());
    }

    /**
     * With OptiFine the modules drive its own settings, else the built-in ones register where the
     * transformer took their hooks; the same names are rejected when OptiFine's cannot be bound.
     */
    private void registerVisuals(ModuleManager modules, GameAccessImpl access) {
        Object minecraft = access.visualMinecraft();
        if (!ClientFlavor.hasOptiFine(minecraft.getClass(), instrumentation.getAllLoadedClasses())) {
            new VisualFeatures(access, minecraft, access.visualMappings()).register(modules, transformer);
            return;
        }
        try {
            new OptiFineVisuals(access, minecraft, access.visualMappings(),
                    transformer.has(GameTransformer.Hook.VISUAL_ANIMATION)).register(modules);
        } catch (ReflectiveOperationException unbound) {
            VisualFeatures.rejectAll(modules, "Could not bind OptiFine's settings: " + unbound);
        }
    }

    /**
     * The wardrobe, the badges module that shares its outfit, and the runtime that draws outfits; other
     * players' outfits are drawn only where the badge visibility could be bound.
     */
    private static void registerCosmetics(ModuleManager modules, GameAccessImpl access,
                                          BadgeVisibility visibility, LocalCosmeticStore local) {
        CosmeticsModule wardrobe = new CosmeticsModule(access);
        NeutronBadgesModule badges = new NeutronBadgesModule(access);
        modules.register(wardrobe);
        modules.register(badges);
        CosmeticsRuntime runtime = new CosmeticsRuntime(access, wardrobe);
        runtime.localCosmetics(local);
        if (visibility != null) runtime.setBadges(badges, visibility::visiblePlayer);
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
        Bridge.bind(ui, game.replayBridge()::screenHost, null);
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
        Bridge.bindReplayPackets(null);
        try {
            if (game != null) game.replayBridge().dispose();
        } finally {
            try {
                if (ui != null) ui.dispose();
            } finally {
                instrumentation.removeTransformer(transformer);
                manifest.finish();
            }
        }
    }
}

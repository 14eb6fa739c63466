/*
 * Builds the 1.21.11 backends once, at construction: the client hooks, the GUI renderer, the world
 * frame history, zoom, the shared features of neutron.adapter.common (chat, titles, boss bar,
 * sidebar, reticle, sprint, world overlay and its markers, waypoints and labels, replay tap and the
 * rest, as Mc1214Backends builds them), the local and remote emotes and the wearables. A feature
 * whose members do not resolve logs its name and stays null; the others go on. Backends that need
 * game hooks add HookSpec entries to one shared table, and that table goes to a loader-specific
 * hook installer created only after every spec has been added. feature gives out a port only when
 * its backend exists and the hooks it relies on report active on that installer. close detaches
 * what callers attached and closes the renderer.
 */
package neutron.adapter.mc12111.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.SharedFeatures;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.ModernHookInstaller;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricHooks;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.common.loader.neoforge.RenderEventHooks;
import neutron.adapter.common.motionblur.Mc12111FrameHistory;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.adapter.common.visual.ModernZoom;
import neutron.adapter.mc12111.game.Mc12111Game;
import neutron.adapter.mc12111.game.Mc12111Session;
import neutron.adapter.mc12111.game.ReleaseBackends;
import neutron.adapter.mc12111.render.Mc12111Renderer;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.CameraZoomAccess;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.WorldFovAccess;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;

// Binds the 1.21.11 backends and hands them out by port type.
public final class Mc12111Backends implements ReleaseBackends {
    private final Mc12111Game game;
    private final Mc12111Renderer renderer;
    /** The client hooks; they also carry the zoom backend in their zoom field. */
    private final Mc12111Hooks callbacks;
    /** Null when the frame history cannot run here. */
    private final Mc12111FrameHistory history;
    private final Mc12111Emotes emotes;
    private final WearableRuntime wearables;
    /** The shared features of neutron.adapter.common. */
    private final SharedFeatures features;
    /** Read by the replay-entity-tick hook on every call, so binding it later still takes effect. */
    private ModernPlayback playback;
    private final HookInstaller installer;

    /**
     * Only UnresolvedSymbolException is caught, and only around the overlay and the emotes; any
     * ReflectiveOperationException raised while binding escapes the constructor.
     */
    public Mc12111Backends(Host host, NameResolver names, Mc12111Game game, ModernInput input)
            throws ReflectiveOperationException {
        this.game = game;
        MemberBindings bindings = new MemberBindings(host, names);
        renderer = new Mc12111Renderer(host, names, game.minecraft(), game.assets());
        callbacks = new Mc12111Hooks(bindings, game.minecraft(), game, input, this);
        ArrayList<HookSpec> table = new ArrayList<>(callbacks.table(host.loader()));
        // The hook replaces args[0] with true only when playback is bound and skips the held
        // entity tick of the original argument.
        table.add(new HookSpec("replay-entity-tick",
                "net/minecraft/client/multiplayer/ClientLevel#tickEntities()V",
                HookSpec.Site.REPLAY_ENTITY_ITERATION, 1, List.of(-1),
                false, (events, args) -> args[0] =
                        playback != null && playback.skipHeldEntityTick(args[0])));
        history = Mc12111FrameHistory.bind(host, bindings, game, table);
        callbacks.zoom = ModernZoom.bind(host, bindings, game.minecraft(),
                game::player, input::reset, callbacks::currentWindow, table);
        if (callbacks.zoom != null) {
            callbacks.zoom.bindFov(host, bindings, table);
        }
        // The shared features, bound as Mc1214Backends binds them and in the same order, with block
        // selection after sprint; zoom is bound above, so none is bound among them.
        features = new SharedFeatures(host, names, bindings, game, game.minecraft(), game::level, game::player,
                game.clientThread(), work -> Mc12111Session.onClient(game.clientThread(), work), this::withFrame,
                this::render, renderer.textures(), input, true, null, table);
        // Local samples are filed by the extract hook, so the local emotes need all three hooks.
        Mc12111Emotes local = null;
        try {
            local = new Mc12111Emotes(bindings, game, input);
            table.add(local.hook());
            table.add(local.extractHook());
            table.add(local.screenHook());
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.11 local emotes unavailable", unavailable);
        }
        emotes = local;
        // Remote emotes are optional: without bindRemote they simply stay disabled.
        if (emotes != null) {
            try {
                emotes.bindRemote(bindings);
            } catch (UnresolvedSymbolException unavailable) {
                host.log("1.21.11 remote emotes unavailable", unavailable);
            }
        }
        wearables = WearableRuntime.open(
                host, names, game::player, renderer.textures(), table);
        renderer.bindWearables(wearables);
        // Fabric names get FabricHooks; neoforge and forge get RenderEventHooks around a
        // ModernHookInstaller, with the hud callback only on neoforge; any other loader gets a
        // plain ModernHookInstaller.
        if (names instanceof FabricNames) {
            installer = new FabricHooks(host, names, game.clientThread(), table);
        } else if ("neoforge".equals(host.loader()) || "forge".equals(host.loader())) {
            boolean neo = "neoforge".equals(host.loader());
            installer = new RenderEventHooks(host,
                    new ModernHookInstaller(host, names, table),
                    neo ? callbacks::hud : null, null);
        } else {
            installer = new ModernHookInstaller(host, names, table);
        }
    }

    @Override
    public void bindPlayback(ModernPlayback playback) {
        this.playback = playback;
    }

    /** Badges only go to the emotes; without emotes they are dropped. */
    @Override
    public void bindBadges(ProviderBadges badges) {
        if (emotes != null) {
            emotes.bindBadges(badges);
        }
    }

    /** The frame history is reset and the emotes invalidated before the caller's reset runs. */
    @Override
    public void onInputReset(Runnable reset) {
        callbacks.onInputReset(() -> {
            if (history != null) {
                history.reset();
            }
            if (emotes != null) {
                emotes.invalidate();
            }
            reset.run();
        });
    }

    /**
     * Clears the policy and world-frame callback callers set and what callers attached to the
     * shared features, then closes the renderer.
     */
    @Override
    public void close() {
        features.closeOverlays();
        if (callbacks.zoom != null && callbacks.zoom.fov() != null) {
            callbacks.zoom.fov().setPolicy(null);
        }
        if (history != null) {
            history.onWorldFrame(null);
        }
        renderer.close();
    }

    @Override
    public RenderBackend render() {
        return renderer;
    }

    @Override
    public HookInstaller hooks() {
        return installer;
    }

    @Override
    public void withFrame(Object guiGraphics, float tickDelta, Consumer<Frame> action) {
        renderer.withFrame(guiGraphics, tickDelta, game.size(), game.guiScale(), action);
    }

    @Override
    public <T> Optional<T> feature(Class<T> type) {
        if ((type == WorldPostEffects.class || type == WorldPostFrames.class) && history != null) {
            return Optional.ofNullable(history.postEffects(installer)).map(type::cast);
        }
        if (type == WorldFrameHistory.class && history != null && history.available(installer)) {
            return Optional.of(type.cast(history));
        }
        if (type == LocalEmotes.class && emotes != null
                && installer.active(Mc12111Emotes.EVENT)
                && installer.active(Mc12111Emotes.EXTRACT)
                && installer.active("local-emote-screen")
                && installer.active("key")
                && installer.active("tick")) {
            return Optional.of(type.cast(emotes));
        }
        if (type == PlayerWearables.class && wearables != null
                && wearables.available(installer)) {
            return Optional.of(type.cast(wearables));
        }
        if (type == WorldFovAccess.class && callbacks.zoom != null
                && callbacks.zoom.fov() != null
                && callbacks.zoom.fov().available(installer)) {
            return Optional.of(type.cast(callbacks.zoom.fov()));
        }
        return type == CameraZoomAccess.class && callbacks.zoom != null
                && callbacks.zoom.available(installer)
                ? Optional.of(type.cast(callbacks.zoom))
                : features.feature(type, installer);
    }
}

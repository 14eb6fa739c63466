/*
 * Builds the 26.2 and 26.3 release backends once, at construction: the extractor renderer, the
 * input and event hooks, the frame history (FrameHistory26 on an OpenGL 26.2 client, the
 * renderer's PearlFrameHistory otherwise), zoom, the shared features of neutron.adapter.common
 * (chat, titles, boss bar, sidebar, reticle, sprint, world overlay and its markers, waypoints and
 * labels, replay tap and the rest, as Mc1214Backends builds them; on 26.3 also SDL's raw mouse
 * scaling), the emotes and the wearables. A feature whose members do not resolve logs its name and
 * stays null; the others go on. Their hook specs go into one table, which goes to the loader's
 * hook installer once every spec is in: FabricHooks under Fabric names, the shared installer
 * otherwise. feature hands a port out only when its backend bound and the hooks it relies on
 * report active.
 */
package neutron.adapter.mc262.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.SharedFeatures;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.ModernHookInstaller;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricClientEvents;
import neutron.adapter.common.loader.fabric.FabricHooks;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.common.motionblur.FrameHistory26;
import neutron.adapter.common.motionblur.FrameHistory;
import neutron.adapter.common.motionblur.ModernFrameHistory;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.adapter.mc262.game.Mc262Game;
import neutron.adapter.mc262.game.Mc262Session;
import neutron.adapter.mc262.game.ReleaseBackends;
import neutron.adapter.mc262.render.Mc262Render;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;

/** The 26.2 and 26.3 render, hook and feature backends of one session. */
public final class Mc262Backends implements ReleaseBackends {
    private final Mc262Render render;
    private final Mc262Hooks callbacks;
    /** Null when motion blur cannot run on this client. */
    private final FrameHistory history;
    /** Null when the emote members did not resolve. */
    private final Mc262Emotes emotes;
    private final WearableRuntime wearables;
    /** The shared features of neutron.adapter.common, zoom among them. */
    private final SharedFeatures features;
    /** Read by the replay-entity-tick hook on every call, so binding it later still takes effect. */
    private ModernPlayback playback;
    private final HookInstaller installer;

    public Mc262Backends(Host host, NameResolver names, Mc262Game game, ModernInput input)
            throws ReflectiveOperationException {
        MemberBindings bindings = new MemberBindings(host, names);
        render = new Mc262Render(bindings, game, host.releaseId());
        callbacks = new Mc262Hooks(bindings, input, game::window, game::level, game::player,
                game::isScreenOpen, game::size);
        ArrayList<HookSpec> table = new ArrayList<>(callbacks.table(host.releaseId(), render));
        // The hook replaces args[0] with true only when playback is bound and skips the held
        // entity tick of the original argument.
        table.add(new HookSpec("replay-entity-tick",
                "net/minecraft/client/multiplayer/ClientLevel#tickEntities()V",
                HookSpec.Site.REPLAY_ENTITY_ITERATION, 1, List.of(-1),
                false, (events, args) -> args[0] =
                        playback != null && playback.skipHeldEntityTick(args[0])));
        ModernFrameHistory.ClientDispatch dispatch = work -> Mc262Session.onClient(game.clientThread(), work);
        FrameHistory gl = "26.2".equals(host.releaseId()) ? FrameHistory26.bind(host, bindings,
                game.minecraft(), game::level, game::isInWorld, dispatch, table) : null;
        history = gl != null ? gl : render.bindHistory(host, dispatch, table);
        // The shared features, bound as Mc1214Backends binds them and in the same order; zoom goes
        // in after the Hypixel chat and, on 26.3, SDL's raw mouse scaling beside the vanilla option.
        // Block selection has no 26.x layout in SelectionBindings, so it is not bound here.
        features = new SharedFeatures(host, names, bindings, game, game.minecraft(), game::level, game::player,
                game.clientThread(), work -> Mc262Session.onClient(game.clientThread(), work), this::withFrame,
                this::render, render.textures(), input, false, callbacks::gameplayPlayer, table);
        // Remote posing is optional and stays off when its members do not resolve.
        Mc262Emotes local = null;
        try {
            local = new Mc262Emotes(bindings, game, input, host.releaseId());
            table.add(local.extractHook());
            table.add(local.hook());
            table.add(local.screenHook());
        } catch (UnresolvedSymbolException unavailable) {
            host.log(host.releaseId() + " local emotes unavailable", unavailable);
        }
        emotes = local;
        if (emotes != null) {
            try {
                emotes.bindRemote(bindings);
            } catch (UnresolvedSymbolException unavailable) {
                host.log(host.releaseId() + " remote emotes unavailable", unavailable);
            }
        }
        wearables = WearableRuntime.open(host, names, game::player, render.textures(), table);
        render.bindWearables(wearables);
        installer = names instanceof FabricNames
                ? new FabricHooks(host, names, game.clientThread(), table)
                : new ModernHookInstaller(host, names, table);
    }

    @Override public RenderBackend render() {
        return render;
    }

    @Override public HookInstaller hooks() {
        return installer;
    }

    @Override public void withFrame(Object extractor, float partialTicks, Consumer<Frame> callback) {
        render.withFrame(extractor, partialTicks, callback);
    }

    /** Only Fabric owns screen draw events; the other installers draw through the screens. */
    @Override public void ownedScreenEvents(Supplier<?> currentScreen, FabricClientEvents.Screen draw) {
        if (installer instanceof FabricHooks fabric) fabric.ownedScreenEvents(currentScreen, draw);
    }

    @Override public void bindPlayback(ModernPlayback playback) {
        this.playback = playback;
    }

    @Override public void bindBadges(ProviderBadges badges) {
        if (emotes != null) emotes.bindBadges(badges);
    }

    /** The history is reset and the emote state dropped before the caller's reset runs. */
    @Override public void onInputReset(Runnable reset) {
        callbacks.onInputReset(() -> {
            if (history != null) history.reset();
            if (emotes != null) emotes.invalidate();
            features.resetZoom();
            reset.run();
        });
    }

    @Override public <T> Optional<T> feature(Class<T> type) {
        if ((type == WorldPostEffects.class || type == WorldPostFrames.class) && history != null)
            return Optional.ofNullable(history.postEffects(installer)).map(type::cast);
        if (type == WorldFrameHistory.class && history != null && history.available(installer))
            return Optional.of(type.cast(history));
        // Local emotes need the pose, extract, screen, key and tick hooks.
        if (type == LocalEmotes.class && emotes != null && installer.active(Mc262Emotes.EVENT)
                && installer.active(Mc262Emotes.EXTRACT) && installer.active(Mc262Emotes.SCREEN)
                && installer.active("key") && installer.active("tick"))
            return Optional.of(type.cast(emotes));
        if (type == PlayerWearables.class && wearables != null && wearables.available(installer))
            return Optional.of(type.cast(wearables));
        return features.feature(type, installer);
    }

    /**
     * Clears the world-frame callback, which frees the history, and what callers attached to the
     * shared features before closing the renderer.
     */
    @Override public void close() throws Exception {
        features.closeOverlays();
        if (history != null) history.onWorldFrame(null);
        render.close();
    }
}

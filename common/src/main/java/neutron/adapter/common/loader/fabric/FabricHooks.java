/*
 * Installs Fabric API callbacks for the HUD and screen events where the API is present and
 * registration succeeds, and hands every other spec to a ModernHookInstaller. install builds a
 * FabricClientEvents session, tries each API separately, then asks the session which ids it now
 * handles. restore tears both down and must run before install can run again. The volatile route
 * flags and installer field let active and unavailableReason read the current state from other
 * threads.
 */
package neutron.adapter.common.loader.fabric;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.ModernHookInstaller;
import neutron.spi.ClientThread;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.SessionEvents;

/** Selects the Fabric route for each event independently. */
public final class FabricHooks implements HookInstaller {
    private final Host host;
    private final NameResolver names;
    private final ClientThread thread;
    private final List<HookSpec> specs;
    private final HookSpec.Observer hud;
    private Supplier<?> currentScreen;
    private FabricClientEvents.Screen screenDraw;
    private FabricClientEvents api;
    private volatile ModernHookInstaller vanilla;
    private volatile boolean apiHud;
    private volatile boolean apiScreen;

    public FabricHooks(Host host, NameResolver names, ClientThread thread, List<HookSpec> specs) {
        this.host = host;
        this.names = names;
        this.thread = thread;
        this.specs = List.copyOf(specs);
        // A spec with id "hud" is required; without one, orElseThrow fails construction with
        // NoSuchElementException.
        hud = specs.stream().filter(spec -> "hud".equals(spec.id())).findFirst()
                .orElseThrow().observer();
    }

    /** Supplies the current screen and the screen drawing callback. */
    public void ownedScreenEvents(Supplier<?> currentScreen, FabricClientEvents.Screen draw) {
        this.currentScreen = Objects.requireNonNull(currentScreen);
        screenDraw = Objects.requireNonNull(draw);
    }

    @Override public void install(SessionEvents events) throws Exception {
        if (vanilla != null || api != null) {
            throw new IllegalStateException("Restore previous installation first");
        }
        api = new FabricClientEvents(host.releaseId(), host.clientClass(), names, thread);
        try {
            // Each API has its own catch, so a HUD failure is logged without stopping the screen
            // attempt, and the failed event falls to the vanilla installer.
            try { if (api.hudApiPresent()) api.installHud((graphics, ticks) -> hud.accept(events, new Object[]{graphics, ticks})); }
            catch (Exception | LinkageError failure) { host.log("Fabric HUD registration failed", failure); }
            try { if (api.screenApiPresent()) api.installScreens(currentScreen, screenDraw); }
            catch (Exception | LinkageError failure) { host.log("Fabric screen registration failed", failure); }
            // The fallback list is taken after both attempts, so only events the API actually took
            // are excluded from it.
            vanilla = new ModernHookInstaller(host, names, api.vanillaFallbacks(specs));
            vanilla.install(events);
            apiHud = api.handles("hud");
            apiScreen = api.handles("screen");
            host.log("Fabric draw routes: HUD=" + (apiHud ? api.hudRoute() : "vanilla hook")
                    + ", screen=" + (apiScreen ? api.screenRoute() : "generated screen"));
        } catch (Exception | Error failure) {
            // Any failure after the session is created undoes the partial work, and errors from
            // that cleanup are attached as suppressed exceptions.
            try { restore(); } catch (Exception | Error cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }

    @Override public boolean active(String id) {
        // The field is read once into a local so that a concurrent restore setting it to null
        // cannot slip between the null check and the call.
        ModernHookInstaller hooks = vanilla;
        return apiHud && "hud".equals(id) || apiScreen && "screen".equals(id)
                || hooks != null && hooks.active(id);
    }

    @Override public String unavailableReason(String id) {
        ModernHookInstaller hooks = vanilla;
        return active(id) ? null : hooks == null ? "hook is not installed" : hooks.unavailableReason(id);
    }

    @Override public void restore() throws Exception {
        // The route flags drop first so that active reports false before teardown; api.close
        // requires the client thread.
        apiHud = false;
        apiScreen = false;
        if (api != null) {
            api.close();
            api = null;
        }
        if (vanilla != null) {
            vanilla.restore();
            vanilla = null;
        }
    }
}

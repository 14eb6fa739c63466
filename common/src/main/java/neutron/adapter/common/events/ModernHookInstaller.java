/*
 * Installs a fixed set of hook specs into game classes through java.lang.instrument
 * retransformation and routes their callbacks to observers, one session at a time. install()
 * resolves each spec's owner class, groups the patches per class, registers a HookTransformer and
 * retransforms each class, recording a failure reason per hook. Only hooks without errors get
 * observers in the Dispatch bound to the EventBridge. restore() reverses this: it drops observers,
 * unbinds the bridge, removes the transformer and retransforms the touched classes again. active
 * and reasons are immutable snapshots replaced whole, so readers on other threads see either the
 * old set or the new one.
 */
package neutron.adapter.common.events;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.SessionEvents;

/** Modifies and retransforms only the declared hook targets. */
public final class ModernHookInstaller implements HookInstaller {
    /**
     * Taken only by tryLock, so an install or restore that overlaps another throws instead of
     * waiting.
     */
    private final ReentrantLock lifecycle = new ReentrantLock();
    private final Host host;
    private final NameResolver names;
    private final List<HookSpec> specs;
    private volatile Set<String> active = Set.of();
    private volatile Map<String, String> reasons = Map.of();
    private HookTransformer transformer;
    private EventBridge bridge;
    private Dispatch dispatch;
    private String session;
    private boolean registered;

    /**
     * Spec ids key activity, reasons and dispatch, so a repeated id is rejected up front.
     */
    public ModernHookInstaller(Host host, NameResolver names, List<HookSpec> specs) {
        this.host = Objects.requireNonNull(host);
        this.names = Objects.requireNonNull(names);
        this.specs = List.copyOf(specs);
        Set<String> ids = new HashSet<>();
        for (HookSpec spec : this.specs) if (!ids.add(spec.id()))
            throw new IllegalArgumentException("duplicate hook " + spec.id());
    }

    @Override public boolean active(String id) { return active.contains(id); }
    @Override public String unavailableReason(String id) {
        // Returns null for an active hook. Otherwise it returns the error recorded by the last
        // install attempt, or a default message when no error was recorded for the id.
        return active(id) ? null : reasons.getOrDefault(id, "hook is not installed");
    }

    @Override
    public void install(SessionEvents events) throws Exception {
        lockLifecycle();
        try {
            installSession(events);
        } finally {
            lifecycle.unlock();
        }
    }

    private void lockLifecycle() {
        if (!lifecycle.tryLock())
            throw new IllegalStateException("hook lifecycle change in progress");
    }

    private void installSession(SessionEvents events) throws Exception {
        Objects.requireNonNull(events);
        // A second install without restore is refused. The random session id ties this transformer
        // and bridge binding together, so restore unbinds exactly them.
        if (session != null) throw new IllegalStateException("restore previous installation first");
        session = UUID.randomUUID().toString();
        LinkedHashMap<String, String> errors = new LinkedHashMap<>();
        try {
            ClassLoader loader = host.clientClass().getClassLoader();
            Instrumentation instrumentation = host.instrumentation();
            if (!instrumentation.isRetransformClassesSupported())
                throw new IllegalStateException("retransform unavailable");
            bridge = new EventBridge(loader);
            Map<Class<?>, List<HookPatch>> targets = new LinkedHashMap<>();
            for (HookSpec spec : specs) {
                try {
                    boolean dispatcher = spec.site() == HookSpec.Site.FORGE_BOSS_DISPATCH;
                    boolean blocklist = spec.site() == HookSpec.Site.BLOCKED_HOST;
                    String symbolOwner = blocklist ? ModernConnections.BLOCKED_OWNER
                            : dispatcher ? "net/minecraftforge/client/ForgeHooksClient"
                            : names.owner(spec.methodSymbol());
                    String ownerName = symbolOwner.replace('/', '.');
                    // Loaded without initialization through the client's loader, so resolving a
                    // target does not run its static initializers.
                    Class<?> owner = Class.forName(ownerName, false, loader);
                    if (!instrumentation.isModifiableClass(owner))
                        throw new IllegalArgumentException("unmodifiable " + ownerName);
                    // Patched code calls the relay type, so the owner's loader must resolve the
                    // very same Class the bridge was built with; a different copy would never
                    // reach the bound dispatch.
                    Class<?> relay = Class.forName(bridge.type.getName(), false, owner.getClassLoader());
                    if (relay != bridge.type)
                        throw new IllegalStateException("incompatible relay visible to " + ownerName);
                    if (dispatcher || spec.site() == HookSpec.Site.FORGE_NULL_BOSS_ROW) ForgeBossDispatch.verifyRelay(loader, owner);
                    HookPatch patch = blocklist
                            ? new HookPatch(spec, ModernConnections.BLOCKED_METHOD,
                            ModernConnections.BLOCKED_DESC)
                            : dispatcher ? ForgeBossDispatch.patch(spec) : new HookPatch(spec, names);
                    // Patches are grouped by owner class so each class is retransformed once with
                    // all its hooks.
                    targets.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(patch);
                } catch (Exception | LinkageError error) {
                    errors.put(spec.id(), error.toString());
                    if (spec.required()) throw new IllegalStateException(spec.methodSymbol(), error);
                }
            }
            transformer = new HookTransformer(session, targets);
            // Set before adding the transformer so that any failure from here on still removes it
            // during rollback.
            registered = true;
            instrumentation.addTransformer(transformer, true);
            for (Map.Entry<Class<?>, List<HookPatch>> entry : targets.entrySet()) {
                try {
                    instrumentation.retransformClasses(entry.getKey());
                    // A class can retransform while individual patches in it fail; the transformer
                    // reports those failures per hook id.
                    errors.putAll(transformer.errors(entry.getKey()));
                    if (entry.getValue().stream().anyMatch(patch ->
                            patch.spec().site() == HookSpec.Site.FORGE_BOSS_DISPATCH))
                        transformer.dispatchInstalled = !errors.containsKey("bossbar.forge.dispatch");
                } catch (Exception | LinkageError error) {
                    // If retransforming a class throws, every hook in that class is marked failed.
                    for (HookPatch patch : entry.getValue())
                        errors.put(patch.spec().id(), error.toString());
                }
                for (HookPatch patch : entry.getValue()) {
                    String reason = errors.get(patch.spec().id());
                    if (patch.spec().required() && reason != null)
                        throw new IllegalStateException(patch.spec().methodSymbol() + ": " + reason);
                }
            }
            Map<String, HookSpec.Observer> enabled = new HashMap<>();
            // Observers are enabled for every spec with no recorded error, whether a failure came
            // from resolution or from retransformation.
            for (HookSpec spec : specs) if (!errors.containsKey(spec.id()))
                enabled.put(spec.id(), spec.observer());
            dispatch = new Dispatch(events, enabled);
            // The bridge is bound before active is published, so any hook reported active already
            // has a dispatch to reach.
            bridge.bind(session, dispatch);
            reasons = Map.copyOf(errors);
            active = Set.copyOf(enabled.keySet());
        } catch (Exception | Error failure) {
            // On failure the reasons gathered so far stay readable and the partial install is
            // undone. A rollback failure is attached to the original as suppressed.
            reasons = Map.copyOf(errors);
            try {
                restoreSession();
            } catch (Exception | Error rollback) {
                failure.addSuppressed(rollback);
            }
            throw failure;
        }
    }

    @Override public void restore() throws Exception {
        lockLifecycle();
        try {
            restoreSession();
        } finally {
            lifecycle.unlock();
        }
    }

    private void restoreSession() throws Exception {
        // With no session this returns at once, so a second restore does nothing.
        if (session == null) return;
        active = Set.of();
        // Closing the dispatch first makes callbacks still arriving from patched code return
        // without calling observers before the bridge is unbound.
        if (dispatch != null) { dispatch.close(); bridge.unbind(session); dispatch = null; }
        if (transformer != null) {
            // stopEmission yields the classes to retransform; because the transformer is removed
            // before that retransformation, the classes come back without these hooks.
            Class<?>[] targets = transformer.stopEmission();
            if (registered) { host.instrumentation().removeTransformer(transformer); registered = false; }
            if (targets.length != 0) host.instrumentation().retransformClasses(targets);
        }
        transformer = null; bridge = null; session = null;
    }

    private final class Dispatch implements BiConsumer<String, Object[]> {
        private SessionEvents events;
        private final Map<String, HookSpec.Observer> observers;
        Dispatch(SessionEvents events, Map<String, HookSpec.Observer> observers) {
            this.events = events; this.observers = observers;
        }
        /**
         * Synchronized with close, so once close returns no observer is running or will run.
         * Runtime and linkage failures are logged instead of propagating into the hooked game
         * method.
         */
        @Override public synchronized void accept(String id, Object[] arguments) {
            HookSpec.Observer observer = observers.get(id);
            if (events == null || observer == null) return;
            try {
                observer.accept(events, arguments);
            } catch (RuntimeException | LinkageError failure) {
                host.log("Modern hook " + id + " failed", failure);
            }
        }
        synchronized void close() { events = null; }
    }
}

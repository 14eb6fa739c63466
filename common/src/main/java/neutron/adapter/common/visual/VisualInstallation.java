/*
 * Applies the visual patches to their target classes by retransformation and takes them back out.
 * The constructor groups patches by owning class, and addFabric adds classes edited as whole byte
 * arrays. install registers this transformer and retransforms every target; transform records each
 * class it changed in dirty. restore disables the transformer and retransforms the dirty classes
 * again, so they are rebuilt without these edits. dirty's monitor guards the state shared between
 * transform callbacks and the calls that drive them.
 */
package neutron.adapter.common.visual;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.NameResolver;

final class VisualInstallation implements ClassFileTransformer {
    private final Instrumentation vm;
    private final NameResolver names;
    private final long token;
    private final Map<Class<?>, List<VisualPatch>> targets = new LinkedHashMap<>();
    private final Set<Class<?>> dirty = new LinkedHashSet<>();
    private final Map<Class<?>, UnaryOperator<byte[]>> fabric = new HashMap<>();
    private boolean registered;
    private boolean restoring;
    volatile String failure;

    VisualInstallation(
            Instrumentation vm, MemberBindings b, NameResolver names,
            long token, List<VisualPatch> edits) {
        this.vm = vm;
        this.names = names;
        this.token = token;
        for (VisualPatch p : edits) {
            // The class is named by the part of the patch's method string before '#', so several
            // patches on one class share one entry.
            Class<?> t = b.type(p.method().split("#", 2)[0]);
            if (!vm.isModifiableClass(t)) {
                throw new IllegalStateException("Unmodifiable " + t.getName());
            }
            targets.computeIfAbsent(t, k -> new ArrayList<>()).add(p);
        }
    }

    void addFabricTerrain(Map<Class<?>, FabricTerrainPatch> patches) {
        patches.forEach((target, patch) -> addFabric(target, bytes -> patch.transform(bytes, token)));
    }

    void addFabric(Class<?> target, UnaryOperator<byte[]> edit) {
        if (!vm.isModifiableClass(target)) {
            throw new IllegalStateException("Unmodifiable " + target.getName());
        }
        // An empty patch list puts the class among the retransform targets; transform then uses
        // the byte editor instead.
        targets.put(target, List.of());
        fabric.put(target, edit);
    }

    void install() throws UnmodifiableClassException {
        vm.addTransformer(this, true);
        registered = true;
        // Every target is retransformed in one call. Afterwards each must have passed through
        // transform without failure, so that dirty holds exactly the targets; otherwise install
        // fails with the recorded message.
        vm.retransformClasses(targets.keySet().toArray(Class[]::new));
        synchronized (dirty) {
            if (failure != null || dirty.size() != targets.size()) {
                throw new IllegalStateException(failure == null
                        ? "VM did not transform every visual target" : failure);
            }
        }
    }

    @Override
    public byte[] transform(
            ClassLoader loader, String className, Class<?> type,
            ProtectionDomain domain, byte[] bytes) {
        synchronized (dirty) {
            List<VisualPatch> edits = targets.get(type);
            // Returning null leaves the bytes unchanged: during restore, for classes that are not
            // targets, and for every class after a failure.
            if (restoring || edits == null || failure != null) {
                return null;
            }
            try {
                UnaryOperator<byte[]> edit = fabric.get(type);
                byte[] transformed = edit != null ? edit.apply(bytes)
                        : VisualPatch.transform(className, bytes, edits, names, token);
                dirty.add(type);
                return transformed;
            } catch (RuntimeException | LinkageError e) {
                failure = type.getName() + " – " + e;
                return null;
            }
        }
    }

    synchronized void restore() throws UnmodifiableClassException {
        synchronized (dirty) {
            // Set under the lock first, so no retransform from here on reapplies the edits.
            restoring = true;
        }
        if (registered) {
            if (!vm.removeTransformer(this)) {
                throw new IllegalStateException("Visual transformer removal failed");
            }
            registered = false;
        }
        Throwable failure = null;
        // Each class is retransformed on its own, so one failure does not stop the rest. Restored
        // classes leave dirty, and failed ones stay for a later restore.
        Iterator<Class<?>> it = dirty.iterator();
        while (it.hasNext()) {
            Class<?> type = it.next();
            try {
                vm.retransformClasses(type);
                it.remove();
            } catch (UnmodifiableClassException | RuntimeException | Error e) {
                failure = collect(failure, e);
            }
        }
        rethrow(failure);
    }

    static Throwable collect(Throwable first, Throwable next) {
        if (first == null) {
            return next;
        }
        // A throwable cannot suppress itself; addSuppressed would throw.
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }

    /**
     * Throws the collected failure as it is; null does nothing.
     */
    static void rethrow(Throwable failure) throws UnmodifiableClassException {
        if (failure instanceof UnmodifiableClassException checked) {
            throw checked;
        }
        if (failure instanceof RuntimeException unchecked) {
            throw unchecked;
        }
        if (failure instanceof Error error) {
            throw error;
        }
    }
}

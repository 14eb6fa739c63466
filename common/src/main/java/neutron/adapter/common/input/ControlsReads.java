/*
 * Rewrites a fixed set of Controls screen methods so that every read of the options' key mapping
 * array goes through a static view method on a relay class, which passes the array through a bound
 * UnaryOperator. The constructor resolves the field and the target methods through the
 * NameResolver, loads their owner classes without initializing them, and loads or defines the
 * relay beside the bridge class. install registers this transformer, retransforms the owners,
 * checks that each owner was patched, and only then binds the view. close undoes those steps in
 * reverse and retransforms again, so the classes are rebuilt without this patch.
 */
package neutron.adapter.common.input;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassVisitor;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.spi.Host;
import neutron.spi.NameResolver;

final class ControlsReads implements ClassFileTransformer, AutoCloseable {
    /**
     * Internal name of the relay, also used as the resource path of its class bytes in relay().
     */
    static final String RELAY = "neutron/bridge/ControlsBridgeV1";
    static final String FIELD = "net/minecraft/client/Options#keyMappings";
    /**
     * The relay's view takes and returns Object[], which is why patch emits a CHECKCAST back to
     * the field type after the call.
     */
    static final String VIEW = "([Ljava/lang/Object;)[Ljava/lang/Object;";

    private final ClassLoader loader;
    private final Instrumentation instrumentation;
    private final Class<?> arrayType;
    private final UnaryOperator<Object[]> view;
    private final Method bind, unbind;
    /**
     * Maps each owner's internal name to its target methods, keyed as name plus descriptor; the
     * insertion order also fixes the order of the classes array.
     */
    private final Map<String, Set<String>> targets = new LinkedHashMap<>();
    private final Class<?>[] classes;
    /**
     * Filled from transform, which the JVM may run on another thread, and read afterwards in
     * install.
     */
    private final Set<String> applied = ConcurrentHashMap.newKeySet();
    private final String options, field, descriptor;
    /**
     * Record how far install got, so close undoes only the steps that actually happened.
     */
    private boolean bound, installed, restoreNeeded;

    /**
     * Builds owner#name+descriptor symbols that the NameResolver maps later. For "1.21.4" the
     * package part is screens/options/controls/ and the third entry is
     * ...KeyBindsScreen#render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V. For "1.20.1" the
     * package is screens/controls/ and the lambda callback is init.
     */
    static List<String> methods(String release) {
        String gui = "net/minecraft/client/gui/";
        String pack = "1.20.1".equals(release) ? "screens/controls/" : "screens/options/controls/";
        String list = gui + pack + "KeyBindsList";
        String screen = gui + pack + "KeyBindsScreen";
        String render = release.startsWith("26.")
            ? "extractRenderState(L" + gui + "GuiGraphicsExtractor"
            : "render(L" + gui + "GuiGraphics";
        String callback = "1.20.1".equals(release) ? "init" : "addFooter";
        return List.of(
            list + "#<init>(L" + screen + ";Lnet/minecraft/client/Minecraft;)V",
            list + "$KeyEntry#refreshEntry()V",
            screen + "#" + render + ";IIF)V",
            screen + "#lambda$" + callback + "$0(L" + gui + "components/Button;)V");
    }

    ControlsReads(Host host, NameResolver names, UnaryOperator<Object[]> view) throws Exception {
        loader = host.clientClass().getClassLoader();
        instrumentation = host.instrumentation();
        this.view = view;
        options = names.owner(FIELD);
        field = names.memberName(FIELD);
        descriptor = names.descriptor(FIELD);
        // The field descriptor is an array descriptor, and with slashes turned to dots it is a
        // name Class.forName accepts for array classes; false avoids running initializers.
        arrayType = Class.forName(descriptor.replace('/', '.'), false, loader);

        // Groups the targets by owner so each class is transformed once with all of its methods; a
        // repeated symbol collapses in the HashSet.
        for (String symbol : methods(host.releaseId())) {
            targets.computeIfAbsent(names.owner(symbol), ignored -> new HashSet<>())
                .add(names.memberName(symbol) + names.descriptor(symbol));
        }

        ArrayList<Class<?>> resolved = new ArrayList<>();
        for (String owner : targets.keySet()) {
            Class<?> type = Class.forName(owner.replace('/', '.'), false, loader);
            // Fails in the constructor, before any transformer is added, so a class that can't be
            // retransformed leaves nothing to undo.
            if (!instrumentation.isModifiableClass(type)) throw new IllegalStateException("Cannot transform " + owner);
            resolved.add(type);
        }
        classes = resolved.toArray(Class[]::new);

        Class<?> relay = relay(loader);
        bind = relay.getMethod("bind", Class.class, UnaryOperator.class);
        unbind = relay.getMethod("unbind", Class.class, UnaryOperator.class);
    }

    // Loads the relay next to the bridge class, defining it there if it is not present yet.
    private static Class<?> relay(ClassLoader loader) throws Exception {
        Class<?> bridge = Class.forName("neutron.bridge.Bridge", false, loader);
        // Locks on the bridge class so two callers can't both reach defineClass, because defining
        // the same class twice in one loader throws LinkageError.
        synchronized (bridge) {
            try {
                return Class.forName(RELAY.replace('/', '.'), false, bridge.getClassLoader());
            } catch (ClassNotFoundException absent) {
                try (InputStream bytes = ControlsReads.class.getResourceAsStream("/" + RELAY + ".class")) {
                    if (bytes == null) throw new IOException("Missing " + RELAY);
                    // A private lookup in the bridge defines the relay in the bridge's loader and
                    // package, which is why RELAY shares the neutron/bridge package.
                    return MethodHandles.privateLookupIn(bridge, MethodHandles.lookup())
                        .defineClass(bytes.readAllBytes());
                }
            }
        }
    }

    void install() throws Exception {
        instrumentation.addTransformer(this, true);
        installed = true;
        // Set before retransforming, so if retransformClasses throws partway, close still
        // retransforms to drop any patch already applied.
        restoreNeeded = true;
        instrumentation.retransformClasses(classes);
        // transform returns null when a class doesn't match exactly, which leaves that class
        // unpatched; this check turns such a silent miss into a failure before the view is bound.
        if (!applied.containsAll(targets.keySet())) {
            throw new IllegalStateException("Missing Controls reads: " + targets.keySet() + ", applied " + applied);
        }
        bind.invoke(null, arrayType, view);
        bound = true;
    }

    @Override
    public byte[] transform(ClassLoader definingLoader, String owner, Class<?> type,
                            ProtectionDomain domain, byte[] bytes) {
        // Returning null tells the JVM to keep the class bytes unchanged; classes from other
        // loaders and non-target owners are skipped.
        if (loader != definingLoader || owner == null || !targets.containsKey(owner)) return null;
        byte[] result = patch(bytes, targets.get(owner), options, field, descriptor);
        if (result != null) applied.add(owner);
        return result;
    }

    // Routes each read of the key mapping array in the target methods through the relay's view;
    // the patch only applies when every target method has exactly one such read.
    static byte[] patch(byte[] bytes, Set<String> methods, String owner, String field, String descriptor) {
        ClassReader reader = new ClassReader(bytes);
        // Flags 0 means no frame or max-stack recomputation. That is enough here because the
        // inserted INVOKESTATIC and CHECKCAST each pop one reference and push one, so stack depth
        // never changes.
        ClassWriter writer = new ClassWriter(reader, 0);
        Map<String, Integer> hits = new HashMap<>();

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String sig, String[] exceptions) {
                MethodVisitor out = super.visitMethod(access, name, desc, sig, exceptions);
                String method = name + desc;
                if (!methods.contains(method)) return out;
                return new MethodVisitor(Opcodes.ASM9, out) {
                    @Override
                    public void visitFieldInsn(int op, String actualOwner,
                                               String actualField, String actualDesc) {
                        // The original GETFIELD is emitted first, so the array is already on the
                        // stack; view then replaces it with its result.
                        super.visitFieldInsn(op, actualOwner, actualField, actualDesc);
                        if (op == Opcodes.GETFIELD && owner.equals(actualOwner)
                                && field.equals(actualField) && descriptor.equals(actualDesc)) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, RELAY, "view", VIEW, false);
                            super.visitTypeInsn(Opcodes.CHECKCAST, descriptor);
                            hits.merge(method, 1, Integer::sum);
                        }
                    }
                };
            }
        }, 0);

        // Accepts only an exact match. If a target method is absent, has no read, or reads the
        // field twice, the whole class is left unpatched (null).
        return hits.keySet().equals(methods)
            && hits.values().stream().allMatch(count -> count == 1)
            ? writer.toByteArray() : null;
    }

    @Override
    public void close() throws Exception {
        // Each flag is cleared only after its step succeeds. If one step throws, the later steps
        // are skipped and a second close retries from there.
        if (bound) { unbind.invoke(null, arrayType, view); bound = false; }
        if (installed) { instrumentation.removeTransformer(this); installed = false; }
        if (restoreNeeded) { instrumentation.retransformClasses(classes); restoreNeeded = false; }
    }
}

/*
 * Applies Old Animations' armor hooks, as LegacyArmorTint binds them, through HookTransformer to
 * made stand-ins for the armor layer and its wearer, then runs the patched layer: a hurt wearer's
 * armor colour is tinted, an unhurt one's and the equipment drawn after it are kept, and a colour
 * method with two returns is refused.
 */
package neutron.adapter.common.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import neutron.adapter.common.binding.MemberBindings;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Label;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.spi.NameResolver;
import org.junit.jupiter.api.Test;

class ArmorHookTest implements Opcodes {
    private static final String LAYER = "made/ArmorLayer", WEARER = "made/Wearer", O = "Ljava/lang/Object;";

    @Test
    void earlyReleaseTintsTheChannelsOfAHurtWearer() throws Exception {
        try (Hooked hooked = new Hooked("1.20.1", 1)) {
            assertTrue(hooked.refused.isEmpty(), hooked.refused.toString());
            hooked.run("render", null, null, 0, hooked.wearer("hurtTime", 5), 0F, 0F, 0F, 0F, 0F, 0F);
            assertArrayEquals(new float[] {1F, 0.3F, 0F}, hooked.draw(1F, 0.5F, 0F), 1e-6F);
            hooked.run("render", null, null, 0, hooked.wearer("hurtTime", 0), 0F, 0F, 0F, 0F, 0F, 0F);
            assertArrayEquals(new float[] {1F, 0.5F, 0F}, hooked.draw(1F, 0.5F, 0F));
        }
    }

    @Test
    void laterReleaseTintsTheReturnedLayerColourWhileSwitchedOn() throws Exception {
        try (Hooked hooked = new Hooked("1.21.4", 1)) {
            assertTrue(hooked.refused.isEmpty(), hooked.refused.toString());
            assertEquals(0xFFB34D4D, hooked.drawLater(0xFF808080));
            // Equipment drawn after the armor layer, such as a horse's armor, keeps its colour.
            assertEquals(0xFF808080, hooked.run("getColorForLayer", null, 0xFF808080));
            hooked.enabled = false;
            assertEquals(0xFF808080, hooked.drawLater(0xFF808080));
        }
    }

    @Test
    void aColourMethodWithTwoReturnsIsRefused() throws Exception {
        try (Hooked hooked = new Hooked("1.21.4", 2)) {
            String reason = hooked.refused.get(LegacyArmorTint.COLOR);
            assertTrue(reason != null && reason.contains("expected 1 sites"), hooked.refused.toString());
            assertFalse(hooked.refused.containsKey(LegacyArmorTint.SOURCE));
        }
    }

    /** The made classes, patched for one release, with the hooks' observers bound to the relay. */
    private static final class Hooked implements AutoCloseable {
        volatile boolean enabled = true;
        final Map<String, String> refused;
        final Class<?> wearer;
        final Object layer;
        final EventBridge bridge;
        final String session = UUID.randomUUID().toString();

        Hooked(String release, int colorReturns) throws Exception {
            Loader game = new Loader(ArmorHookTest.class.getClassLoader());
            wearer = game.define(wearerClass());
            byte[] original = layerClass(colorReturns);
            Class<?> loaded = game.define(original);
            NameResolver names = new Names();
            List<HookSpec> rules = new ArrayList<>();
            LegacyArmorTint.bind(release, new MemberBindings(release, game, names), () -> enabled, rules);
            List<HookPatch> patches = rules.stream().map(spec -> new HookPatch(spec, names)).toList();
            HookTransformer transformer = new HookTransformer(session, Map.of(loaded, patches));
            byte[] emitted = transformer.transform(game, LAYER, loaded, null, original);
            refused = transformer.errors(loaded);
            layer = new Loader(game).define(emitted).getConstructor().newInstance();
            Map<String, HookSpec.Observer> observers = rules.stream()
                    .collect(Collectors.toMap(HookSpec::id, HookSpec::observer));
            bridge = new EventBridge(game);
            bridge.bind(session, (id, values) -> observers.get(id).accept(null, values));
        }

        Object wearer(String field, Object value) throws Exception {
            Object made = wearer.getConstructor().newInstance();
            wearer.getField(field).set(made, value);
            return made;
        }

        /** Calls the layer's method of that name and argument count. */
        Object run(String name, Object... arguments) throws Exception {
            return Arrays.stream(layer.getClass().getMethods())
                    .filter(method -> method.getName().equals(name) && method.getParameterCount() == arguments.length)
                    .findFirst().orElseThrow().invoke(layer, arguments);
        }

        /** The r, g and b the layer's renderModel draws with. */
        float[] draw(float r, float g, float b) throws Exception {
            run("renderModel", null, null, 0, null, null, false, r, g, b, null);
            return (float[]) layer.getClass().getField("drawn").get(layer);
        }

        /** The colour the later releases' render asks for a hurt wearer's armor piece. */
        int drawLater(int colour) throws Exception {
            layer.getClass().getField("colour").setInt(layer, colour);
            run("render", null, null, 0, wearer("hasRedOverlay", true), 0F, 0F);
            return layer.getClass().getField("colour").getInt(layer);
        }

        @Override public void close() throws Exception { bridge.unbind(session); }
    }

    /** Every game method lives on the made layer with game types erased to Object; fields on the wearer. */
    private static final class Names implements NameResolver {
        @Override public String namespace() { return "made"; }
        @Override public boolean has(String symbol) { return true; }
        @Override public String className(String symbol) { return symbol; }
        @Override public String owner(String symbol) { return symbol.contains("(") ? LAYER : WEARER; }
        @Override public String memberName(String symbol) { return symbol.replaceAll(".*#|\\(.*", ""); }
        @Override public String descriptor(String symbol) {
            if (!symbol.contains("(")) return symbol.endsWith("hasRedOverlay") ? "Z" : "I";
            return symbol.substring(symbol.indexOf('(')).replaceAll("L[^;]+;", O);
        }
    }

    static final class Loader extends ClassLoader {
        Loader(ClassLoader parent) { super(parent); }
        Class<?> define(byte[] code) { return defineClass(null, code, 0, code.length); }
    }

    private static byte[] wearerClass() {
        ClassWriter out = type(WEARER);
        for (String field : List.of("hurtTime", "deathTime")) out.visitField(ACC_PUBLIC, field, "I", null, null);
        out.visitField(ACC_PUBLIC, "hasRedOverlay", "Z", null, null);
        return out.toByteArray();
    }

    /** Both releases' render, renderModel keeping its r, g, b in drawn, and getColorForLayer. */
    private static byte[] layerClass(int colorReturns) {
        ClassWriter out = type(LAYER);
        out.visitField(ACC_PUBLIC, "drawn", "[F", null, null);
        out.visitField(ACC_PUBLIC, "colour", "I", null, null);
        String render = "(" + O + O + "I" + O;
        method(out, "render", render + "FFFFFF)V", code -> code.visitInsn(RETURN));
        // The later render asks the colour of its piece while it draws.
        method(out, "render", render + "FF)V", code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitVarInsn(ALOAD, 0);
            code.visitInsn(ACONST_NULL);
            code.visitVarInsn(ALOAD, 0);
            code.visitFieldInsn(GETFIELD, LAYER, "colour", "I");
            code.visitMethodInsn(INVOKEVIRTUAL, LAYER, "getColorForLayer", "(" + O + "I)I", false);
            code.visitFieldInsn(PUTFIELD, LAYER, "colour", "I");
            code.visitInsn(RETURN);
        });
        method(out, "renderModel", render + O + "ZFFF" + O + ")V", code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitInsn(ICONST_3);
            code.visitIntInsn(NEWARRAY, T_FLOAT);
            for (int i = 0; i < 3; i++) {
                code.visitInsn(DUP);
                code.visitInsn(ICONST_0 + i);
                code.visitVarInsn(FLOAD, 7 + i);
                code.visitInsn(FASTORE);
            }
            code.visitFieldInsn(PUTFIELD, LAYER, "drawn", "[F");
            code.visitInsn(RETURN);
        });
        method(out, "getColorForLayer", "(" + O + "I)I", code -> {
            for (int i = 1; i < colorReturns; i++) {
                Label nonzero = new Label();
                code.visitVarInsn(ILOAD, 2);
                code.visitJumpInsn(IFNE, nonzero);
                code.visitInsn(ICONST_0);
                code.visitInsn(IRETURN);
                code.visitLabel(nonzero);
            }
            code.visitVarInsn(ILOAD, 2);
            code.visitInsn(IRETURN);
        });
        return out.toByteArray();
    }

    private static ClassWriter type(String name) {
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        out.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
        method(out, "<init>", "()V", code -> {
            code.visitVarInsn(ALOAD, 0);
            code.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            code.visitInsn(RETURN);
        });
        return out;
    }

    private static void method(ClassWriter out, String name, String descriptor, Consumer<MethodVisitor> body) {
        MethodVisitor code = out.visitMethod(ACC_PUBLIC, name, descriptor, null, null);
        code.visitCode();
        body.accept(code);
        code.visitMaxs(0, 0);
    }
}

/*
 * Rewrites Fabric Indigo's terrain rendering classes so that each block quad passes through
 * neutron/bridge/TerrainQuadRelayV2 tagged with a token. The constructor picks class and method
 * names for the release. targets maps the renderer and encoder classes found in the client loader
 * to one shared instance, and transform edits whichever of the two it is given. Each class must
 * contain exactly one matching call site, or the transform fails.
 */
package neutron.adapter.common.visual;

import static neutron.shaded.asm.Opcodes.H_INVOKEINTERFACE;
import static neutron.shaded.asm.Opcodes.ICONST_0;
import static neutron.shaded.asm.Opcodes.ICONST_1;
import static neutron.shaded.asm.Opcodes.INVOKEINTERFACE;
import static neutron.shaded.asm.Opcodes.INVOKESTATIC;

import java.util.Map;

import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Handle;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.spi.Host;

/** Selects and transforms the Fabric terrain quad publication point. */
final class FabricTerrainPatch {
    private static final String IMPL = "net.fabricmc.fabric.impl.";
    private static final String INDIGO = IMPL + "client.indigo.renderer.render.";

    private final String release;
    private final String ownerMethod;
    private final String encoderMethod;
    private final String rendererClass;
    private final String encoderClass;

    /**
     * Releases starting with "26." use the alternate model renderer and a client. package prefix.
     * 1.20.1 and 1.21.4 use VanillaModelEncoder with tessellateBlock and emitBlockQuads; other
     * releases use VanillaBlockModelPartEncoder with bufferModel and emitQuads.
     */
    FabricTerrainPatch(String release) {
        this.release = release;
        var modern = release.startsWith("26.");
        var modelEncoder = release.equals("1.20.1") || release.equals("1.21.4");
        rendererClass = INDIGO + (modern ? "AltModelBlockRendererImpl" :
                "TerrainRenderContext");
        encoderClass = IMPL + (modern ? "client." : "") + "renderer."
                + (modelEncoder ? "VanillaModelEncoder" :
                "VanillaBlockModelPartEncoder");
        ownerMethod = modern ? "tesselateBlock" :
                modelEncoder ? "tessellateBlock" : "bufferModel";
        encoderMethod = modelEncoder ? "emitBlockQuads" : "emitQuads";
    }

    static Map<Class<?>, FabricTerrainPatch> targets(Host host)
            throws ClassNotFoundException {
        // Outside Fabric, or when the Indigo renderer class is absent, no classes are targeted.
        // Once the renderer is found, a missing encoder throws ClassNotFoundException.
        if (!host.loader().equals("fabric")) return Map.of();
        var patch = new FabricTerrainPatch(host.releaseId());
        var loader = host.clientClass().getClassLoader();
        Class<?> renderer;
        try {
            renderer = Class.forName(patch.rendererClass, false, loader);
        } catch (ClassNotFoundException missing) {
            return Map.of();
        }
        var encoder = Class.forName(patch.encoderClass, false, loader);
        return Map.of(renderer, patch, encoder, patch);
    }

    byte[] transform(byte[] bytes, long token) {
        var type = new ClassNode();
        new ClassReader(bytes).accept(type, 0);
        // Class names are compared in internal form, so dots are turned into slashes first.
        var encoder = type.name.equals(encoderClass.replace('.', '/'));
        int matches = 0;
        for (var method : type.methods) {
            if (!method.name.equals(encoder ? encoderMethod : ownerMethod)) continue;
            for (var implementation : method.instructions.toArray()) {
                if (!(implementation instanceof MethodInsnNode call)
                        || call.getOpcode() != INVOKEINTERFACE) continue;
                // In the encoder, each List.get(int) result is passed together with the token
                // through fabricQuad, and the object it returns takes the result's place on the
                // stack.
                if (encoder) {
                    if (!call.name.equals("get")
                            || !call.owner.equals("java/util/List")
                            || !call.desc.equals("(I)Ljava/lang/Object;")) continue;
                    var edit = new InsnList();
                    edit.add(new LdcInsnNode(token));
                    edit.add(new MethodInsnNode(INVOKESTATIC,
                            "neutron/bridge/TerrainQuadRelayV2", "fabricQuad",
                            "(Ljava/lang/Object;J)Ljava/lang/Object;", false));
                    method.instructions.insert(call, edit);
                } else {
                    if (!call.name.equals(encoderMethod)) continue;
                    var edit = new InsnList();
                    edit.add(new LdcInsnNode(new Handle(H_INVOKEINTERFACE,
                            call.owner, call.name, call.desc, true)));
                    boolean legacy = release.equals("1.20.1");
                    if (!legacy) {
                        edit.add(new InsnNode(release.equals("1.21.4") ? ICONST_1 : ICONST_0));
                    }
                    edit.add(new LdcInsnNode(token));
                    int args = legacy ? 6 : 7;
                    // args counts the receiver plus the call's arguments. A mismatch means the
                    // call shape differs from the relay signature, so the transform stops rather
                    // than emit a call with the wrong arity.
                    if (Type.getArgumentTypes(call.desc).length + 1 != args) {
                        throw new IllegalArgumentException(call.desc);
                    }
                    edit.add(new MethodInsnNode(INVOKESTATIC,
                            "neutron/bridge/TerrainQuadRelayV2", legacy ? "emitLegacy" : "emit",
                            "(" + "Ljava/lang/Object;".repeat(args)
                                    + "Ljava/lang/invoke/MethodHandle;"
                                    + (legacy ? "" : "Z") + "J)V", false));
                    method.instructions.insertBefore(call, edit);
                    method.instructions.remove(call);
                }
                matches++;
            }
        }
        // Every matching call in every method with the target name is counted, so both zero sites
        // and several sites are rejected.
        if (matches != 1) {
            throw new IllegalArgumentException(type.name
                    + " expected one terrain site, found " + matches);
        }
        // COMPUTE_MAXS recomputes the maximum stack size, which the pushed handle, flag and long
        // token can raise.
        var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        type.accept(writer);
        return writer.toByteArray();
    }
}

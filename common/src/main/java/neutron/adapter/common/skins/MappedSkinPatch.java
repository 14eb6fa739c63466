/*
 * Rewrites one class's bytecode with ASM so that methods chosen through SkinSymbols call static
 * hooks on neutron/bridge/SkinLayerScope. In the part method, a hook at entry can end the method
 * early. In the hand method, when deferred, a hook call is injected at entry. In model, arm and
 * non-deferred hand methods, one chosen draw invocation is replaced by a static hook that gets the
 * original as a MethodHandle. A counter shared across all visited methods counts injection sites.
 * The rewritten bytes come back only when exactly one site was made.
 */
package neutron.adapter.common.skins;

import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassVisitor;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Handle;
import neutron.shaded.asm.Label;
import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;

final class MappedSkinPatch {

    static byte[] patch(
            String owner,
            byte[] bytes,
            SkinSymbols symbols,
            String release,
            ClassLoader loader
    ) {
        // Only "1.20.1" is told apart here; it changes the part tint arguments, the hook names,
        // and which draw call in the hand method is replaced.
        boolean mc1201 = release.equals("1.20.1");
        boolean deferred = symbols.has("state");
        boolean prepared = symbols.has("material");
        // Internal name of the material type, taken from the return type of the renderType
        // descriptor; it is used to spot the material value by cast or by call return type.
        String materialType = Type.getReturnType(symbols.desc("renderType")).getInternalName();
        ClassReader reader = new ClassReader(bytes);
        boolean keepMaterial = !deferred && owner.equals(symbols.owner("feature"));
        // Full frame computation is used only for the non-deferred feature class; otherwise only
        // stack and locals sizes are recomputed, and frames are whatever the visitor emits, such
        // as the F_SAME frame after the part hook.
        int flags = keepMaterial ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
        // ASM's frame computation resolves common superclasses through this loader, so it must see
        // the classes the patched code refers to.
        ClassWriter writer = new ClassWriter(reader, flags) {
            @Override
            protected ClassLoader getClassLoader() {
                return loader;
            }
        };
        // One-element array so the anonymous visitors can increment the count.
        int[] sites = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                    int access,
                    String name,
                    String desc,
                    String sig,
                    String[] ex
            ) {
                MethodVisitor output = super.visitMethod(access, name, desc, sig, ex);
                boolean part = owner.equals(symbols.owner("partCompile"))
                        && symbols.matches("partCompile", name, desc);
                boolean hand = owner.equals(symbols.owner("renderHand"))
                        && symbols.matches("renderHand", name, desc);
                boolean model = owner.equals(symbols.owner("feature"))
                        && symbols.matches("feature", name, desc);
                boolean arm = symbols.has("partFeature")
                        && owner.equals(symbols.owner("partFeature"))
                        && symbols.matches("partFeature", name, desc);
                // Methods matching none of the four roles are copied unchanged.
                if (!part && !hand && !model && !arm) {
                    return output;
                }
                return new MethodVisitor(Opcodes.ASM9, output) {
                    // Counts matching virtual draw calls in this method; it increments only when
                    // the short-circuit in the replacement test reaches it.
                    int draws;
                    // Slot holding the material, -1 while unknown; a deferred, unprepared model
                    // assumes slot 2, and other cases learn it from a recorded store.
                    int materialLocal = model && deferred && !prepared ? 2 : -1;
                    // Armed by a cast to the material type in an arm method, or by a self-call
                    // returning it in a non-deferred model method; only the very next variable
                    // instruction can consume it.
                    boolean expectingMaterialStore;

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        expectingMaterialStore = arm
                                && opcode == Opcodes.CHECKCAST
                                && type.equals(materialType);
                        super.visitTypeInsn(opcode, type);
                    }

                    @Override
                    public void visitVarInsn(int opcode, int slot) {
                        if (expectingMaterialStore && opcode == Opcodes.ASTORE) {
                            materialLocal = slot;
                        }
                        // Reset after every variable instruction, so only an ASTORE immediately
                        // after the cast or call records a slot.
                        expectingMaterialStore = false;
                        super.visitVarInsn(opcode, slot);
                    }

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (hand && deferred) {
                            // Passes slots 0, 4 and 5 as Objects to the hand hook; this counts as
                            // one site.
                            for (int slot : new int[]{0, 4, 5}) {
                                visitVarInsn(Opcodes.ALOAD, slot);
                            }
                            visitMethodInsn(
                                    Opcodes.INVOKESTATIC,
                                    "neutron/bridge/SkinLayerScope",
                                    "hand",
                                    "(" + "Ljava/lang/Object;".repeat(3) + ")V",
                                    false
                            );
                            sites[0]++;
                        }
                        if (!part) {
                            return;
                        }
                        // The part hook gets locals 0 to 2 as Objects and ints 3 and 4. Its third
                        // int is the slot 5 int, or in "1.20.1" the result of `tint` over the
                        // floats in slots 5 to 8.
                        for (int i = 0; i < 3; i++) {
                            visitVarInsn(Opcodes.ALOAD, i);
                        }
                        visitVarInsn(Opcodes.ILOAD, 3);
                        visitVarInsn(Opcodes.ILOAD, 4);
                        if (mc1201) {
                            for (int i = 5; i <= 8; i++) {
                                visitVarInsn(Opcodes.FLOAD, i);
                            }
                            visitMethodInsn(
                                    Opcodes.INVOKESTATIC,
                                    "neutron/bridge/SkinLayerScope",
                                    "tint",
                                    "(FFFF)I",
                                    false
                            );
                        } else {
                            visitVarInsn(Opcodes.ILOAD, 5);
                        }
                        visitMethodInsn(
                                Opcodes.INVOKESTATIC,
                                "neutron/bridge/SkinLayerScope",
                                "draw",
                                "(" + "Ljava/lang/Object;".repeat(3) + "III)Z",
                                false
                        );
                        // Return early when the bridge drew the part, otherwise fall through to vanilla code
                        Label vanilla = new Label();
                        // A zero result jumps to the original body; nonzero runs a void RETURN, so
                        // the part method must return void.
                        visitJumpInsn(Opcodes.IFEQ, vanilla);
                        visitInsn(Opcodes.RETURN);
                        visitLabel(vanilla);
                        // At the jump target, locals and stack are as they were at method entry,
                        // hence F_SAME.
                        visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        sites[0]++;
                    }

                    @Override
                    public void visitMethodInsn(
                            int opcode,
                            String target,
                            String method,
                            String descriptor,
                            boolean itf
                    ) {
                        expectingMaterialStore = model
                                && !deferred
                                && opcode == Opcodes.INVOKEVIRTUAL
                                && descriptor.endsWith(")L" + materialType + ";")
                                && target.equals(owner);
                        // The draw may target either the renderBuffer owner or the entityModel
                        // class, but must match renderBuffer's name and descriptor.
                        boolean modelDraw = model
                                && (target.equals(symbols.owner("renderBuffer"))
                                || target.equals(symbols.className("entityModel")))
                                && symbols.matches("renderBuffer", method, descriptor);
                        // Parsed as arm || (hand && !deferred).
                        boolean armDraw = (arm || hand && !deferred)
                                && target.equals(symbols.owner("partRender"))
                                && symbols.matches("partRender", method, descriptor);
                        // Example for a "1.20.1" hand: the first matching draw compares 0 == 1 and
                        // is kept, the second compares 1 == 1 and is replaced. A draw that passes
                        // the index test but has no material source consumes the index, so no
                        // later draw is replaced.
                        if (opcode == Opcodes.INVOKEVIRTUAL
                                && (modelDraw || armDraw)
                                && draws++ == (mc1201 && hand ? 1 : 0)
                                && (prepared || hand || materialLocal >= 0)) {
                            String function;
                            String signature;
                            // The original call's receiver and arguments stay on the operand stack
                            // and become the hook's leading parameters. The values pushed here and
                            // the handle follow them.
                            if (hand) {
                                visitVarInsn(Opcodes.ALOAD, 0);
                                visitVarInsn(Opcodes.ALOAD, 4);
                                function = "renderHand";
                                signature = "II" + "Ljava/lang/Object;".repeat(2);
                            } else {
                                // Arm methods pass null where model methods pass slot 1, and a
                                // prepared material is passed as null.
                                if (arm) {
                                    visitInsn(Opcodes.ACONST_NULL);
                                } else {
                                    visitVarInsn(Opcodes.ALOAD, 1);
                                }
                                if (prepared) {
                                    visitInsn(Opcodes.ACONST_NULL);
                                } else {
                                    visitVarInsn(Opcodes.ALOAD, materialLocal);
                                }
                                function = mc1201 ? "renderFloat" : "render";
                                signature = (mc1201 ? "IIFFFF" : "III") + "Ljava/lang/Object;".repeat(2);
                            }
                            // Hand the original draw call to the bridge as a method handle
                            visitLdcInsn(new Handle(
                                    Opcodes.H_INVOKEVIRTUAL,
                                    target,
                                    method,
                                    descriptor,
                                    false
                            ));
                            // Emitted through super so this override does not inspect its own
                            // replacement call.
                            super.visitMethodInsn(
                                    Opcodes.INVOKESTATIC,
                                    "neutron/bridge/SkinLayerScope",
                                    function,
                                    "(" + "Ljava/lang/Object;".repeat(3) + signature
                                            + "Ljava/lang/invoke/MethodHandle;)V",
                                    false
                            );
                            sites[0]++;
                            // Returning skips emitting the original draw instruction.
                            return;
                        }
                        super.visitMethodInsn(opcode, target, method, descriptor, itf);
                    }
                };
            }
        }, 0);
        // Zero sites, or more than one across the whole class, yield null.
        return sites[0] == 1 ? writer.toByteArray() : null;
    }
}

/*
 * Patches the entry of the game's cape layer method. The injected code passes the event relay an
 * Object[] whose slot 0 is left empty for the answer, followed by the layer, pose stack, buffers
 * or collector, boxed light and the player or render state; the 1.20.1 form also passes its
 * boxed partial tick. When the observer leaves Boolean.TRUE in slot 0 the method returns at once,
 * otherwise the game's code runs as before. The block is bracketed by session-tagged LDC/POP
 * markers, and a method that already carries a block for the id is left alone.
 */
package neutron.adapter.common.cosmetics.capes;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodNode;

/** The bytecode edit behind the cape hook. */
public final class CapeHook {
    /** The relay patched game code calls, with its observe descriptor. */
    private static final String BRIDGE = "neutron/bridge/ModernEventBridgeV1";
    private static final String OBSERVE = "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V";

    private final String owner;
    private final String method;
    private final String descriptor;
    /** The 1.20.1 form, whose seventh parameter is the partial tick. */
    private final boolean legacy;

    public CapeHook(String owner, String method, String descriptor, boolean legacy) {
        this.owner = owner;
        this.method = method;
        this.descriptor = descriptor;
        this.legacy = legacy;
    }

    /**
     * Returns the patched class, or null when the class is another one, the method is missing,
     * static, abstract or not of the cape layer's shape, or it is already patched for id.
     */
    public byte[] transform(String className, byte[] bytecode, String session, String id) {
        if (!owner.equals(className)) return null;
        ClassReader reader = new ClassReader(bytecode);
        ClassNode node = new ClassNode();
        reader.accept(node, ClassReader.EXPAND_FRAMES);
        MethodNode target = null;
        for (MethodNode candidate : node.methods) {
            if (candidate.name.equals(method) && candidate.desc.equals(descriptor)) target = candidate;
        }
        if (target == null || target.instructions.size() == 0
                || (target.access & Opcodes.ACC_STATIC) != 0 || !shaped() || patched(target, id)) return null;
        target.instructions.insert(entry(session, id));
        // The frames were expanded on reading and the inserted one is F_NEW, so COMPUTE_MAXS is
        // enough.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * A void method taking the pose stack, the buffers or collector, an int light and the player
     * or state, plus a float partial tick in seventh place for 1.20.1.
     */
    private boolean shaped() {
        Type[] arguments = Type.getArgumentTypes(descriptor);
        if (Type.getReturnType(descriptor) != Type.VOID_TYPE || arguments.length < (legacy ? 7 : 4)) return false;
        return arguments[0].getSort() == Type.OBJECT && arguments[1].getSort() == Type.OBJECT
                && arguments[2].getSort() == Type.INT && arguments[3].getSort() == Type.OBJECT
                && (!legacy || arguments[6].getSort() == Type.FLOAT);
    }

    /** Whether the method holds the start marker of a block for id, from any session. */
    private static boolean patched(MethodNode target, String id) {
        for (AbstractInsnNode node : target.instructions) {
            if (node instanceof LdcInsnNode ldc && ldc.cst instanceof String text && text.endsWith("/" + id + "/start"))
                return true;
        }
        return false;
    }

    private InsnList entry(String session, String id) {
        MethodNode code = new MethodNode();
        InstructionAdapter out = new InstructionAdapter(code);
        Type object = Type.getType(Object.class);
        Type[] arguments = Type.getArgumentTypes(descriptor);
        out.aconst(session + "/" + id + "/start");
        out.pop();
        out.aconst(session);
        out.aconst(id);
        out.iconst(legacy ? 7 : 6);
        out.newarray(object);
        // Slot 0 of the array stays null for the answer; the receiver goes to 1, parameters 0-3 to
        // 2-5 and, for 1.20.1, parameter 6 to 6.
        store(out, 1, 0, object);
        int slot = 1;
        int[] slots = new int[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            slots[i] = slot;
            slot += arguments[i].getSize();
        }
        for (int i = 0; i < 4; i++) store(out, i + 2, slots[i], arguments[i]);
        if (legacy) store(out, 6, slots[6], arguments[6]);
        // The array stays under the call, so its slot 0 can be read once the observer returned.
        out.dupX2();
        out.invokestatic(BRIDGE, "observe", OBSERVE, false);
        out.iconst(0);
        out.aload(object);
        out.getstatic("java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;");
        LabelNode vanilla = new LabelNode();
        InsnList list = code.instructions;
        list.add(new JumpInsnNode(Opcodes.IF_ACMPNE, vanilla));
        list.add(new InsnNode(Opcodes.RETURN));
        list.add(vanilla);
        List<Object> locals = new ArrayList<>();
        locals.add(owner);
        for (Type argument : arguments) {
            locals.add(switch (argument.getSort()) {
                case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> Opcodes.INTEGER;
                case Type.FLOAT -> Opcodes.FLOAT;
                case Type.LONG -> Opcodes.LONG;
                case Type.DOUBLE -> Opcodes.DOUBLE;
                default -> argument.getInternalName();
            });
        }
        list.add(new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(), 0, null));
        list.add(new LdcInsnNode(session + "/" + id + "/end"));
        list.add(new InsnNode(Opcodes.POP));
        return list;
    }

    /** Stores local slot, boxed when primitive, at index of the array on the stack. */
    private static void store(InstructionAdapter out, int index, int slot, Type type) {
        out.dup();
        out.iconst(index);
        out.load(slot, type);
        String wrapper = switch (type.getSort()) {
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            default -> null;
        };
        if (wrapper != null)
            out.invokestatic(wrapper, "valueOf", "(" + type.getDescriptor() + ")L" + wrapper + ";", false);
        out.astore(Type.getType(Object.class));
    }
}

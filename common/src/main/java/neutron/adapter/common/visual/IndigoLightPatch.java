/*
 * Rewrites Indigo's AoCalculator class bytes so that the packed light value returned by its static
 * getLightmapCoordinates passes through neutron/bridge/DynamicLightRelay.light before it is
 * returned.
 */
package neutron.adapter.common.visual;

import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;

/** Routes Indigo's packed-light result through the dynamic light relay. */
final class IndigoLightPatch {
	static final String OWNER = "net/fabricmc/fabric/impl/client/indigo/renderer/aocalc/AoCalculator";

	static byte[] transform(byte[] bytes, String descriptor, long token) {
		var type = new ClassNode();
		new ClassReader(bytes).accept(type, 0);
		int matches = 0;
		for (var method : type.methods) {
			if (!method.name.equals("getLightmapCoordinates") || !method.desc.equals(descriptor) ||
					(method.access & Opcodes.ACC_STATIC) == 0) continue;
			for (var insn : method.instructions.toArray()) {
				// The site is an IOR directly followed by IRETURN, where the combined packed value
				// sits on the stack.
				if (insn.getOpcode() != Opcodes.IOR ||
						insn.getNext().getOpcode() != Opcodes.IRETURN) continue;
				var edit = new InsnList();
				// Passes the packed int, local 2 and the token; the relay's int result becomes the
				// returned value.
				edit.add(new VarInsnNode(Opcodes.ALOAD, 2));
				edit.add(new LdcInsnNode(token));
				edit.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "neutron/bridge/DynamicLightRelay",
					"light", "(ILjava/lang/Object;J)I", false));
				// The next node is the IRETURN itself, so no label sits between them and no jump
				// can bypass the inserted call.
				method.instructions.insert(insn, edit);
				matches++;
			}
		}
		// Matches are counted across all methods, so zero or several matching returns both throw.
		if (matches != 1) {
			throw new IllegalArgumentException("Expected one Indigo packed-light return, found " + matches);
		}
		// COMPUTE_MAXS grows max stack for the pushed object and long. Frames are kept as read,
		// which holds because no branch targets were added.
		var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		type.accept(writer);
		return writer.toByteArray();
	}
}

/*
 * Locates a pose calculation by its instruction shape and inserts a callback before it that can
 * jump to the end of the enclosing switch case. sites matches ALOAD, ILOAD and I2F before one
 * float constant and FMUL plus two more constants after it, then confirms that a case exit exists.
 * apply adds the skip test and markers to the supplied callback and places it before the ALOAD.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TableSwitchInsnNode;

/**
 * Finds the bow pose branch inside a table switch and lets the event bridge skip it.
 */
final class BowPosePatch {
	static List<AbstractInsnNode> sites(MethodNode method) {
		var sites = new ArrayList<AbstractInsnNode>();
		for (var node : method.instructions) {
			if (!(node instanceof LdcInsnNode x) || !Float.valueOf(-0.2785682F).equals(x.cst)) continue;
			var convert = HookPatch.precedingInstruction(x);
			var side = HookPatch.precedingInstruction(convert);
			var pose = HookPatch.precedingInstruction(side);
			if (convert.getOpcode() != Opcodes.I2F || side.getOpcode() != Opcodes.ILOAD || pose.getOpcode() != Opcodes.ALOAD) continue;
			var next = x.getNext();
			if (next.getOpcode() != Opcodes.FMUL || !(next.getNext() instanceof LdcInsnNode y)
					|| !Float.valueOf(0.18344387F).equals(y.cst)
					|| !(y.getNext() instanceof LdcInsnNode z)
					|| !Float.valueOf(0.15731531F).equals(z.cst)) continue;
			// Called only as a check: a matched site without a recognisable case exit throws
			// IllegalArgumentException out of sites rather than being left out.
			exitLabel(method, pose);
			sites.add(pose);
		}
		return sites;
	}

	/**
	 * Uses the nearest table switch before the site and the first of its case labels after the
	 * site. The instruction before that label must be a GOTO to a later label, and that target is
	 * returned; any other layout throws.
	 */
	private static LabelNode exitLabel(MethodNode method, AbstractInsnNode site) {
		for (var node = site.getPrevious(); node != null; node = node.getPrevious())
			if (node instanceof TableSwitchInsnNode table) {
				for (var next = site.getNext(); next != null; next = next.getNext())
					if (next instanceof LabelNode label && table.labels.contains(label)) {
						var last = HookPatch.precedingInstruction(label);
						if (last instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.GOTO
								&& method.instructions.indexOf(jump.label) > method.instructions.indexOf(label))
							return jump.label;
						break;
					}
				break;
			}
		throw new IllegalArgumentException("Missing bow case exit");
	}

	/**
	 * DUP_X2 goes before the callback's last instruction, keeping a copy of the top value beneath
	 * the two below it. That copy is read at index 0 and compared by reference with Boolean.TRUE,
	 * so only that instance jumps to the case exit. The POP is inserted before the start marker
	 * because insert prepends, which leaves the marker first.
	 */
	static void apply(MethodNode method, AbstractInsnNode site, InsnList callback, String session) {
		callback.insertBefore(callback.getLast(), new InsnNode(Opcodes.DUP_X2));
		callback.add(new InsnNode(Opcodes.ICONST_0));
		callback.add(new InsnNode(Opcodes.AALOAD));
		callback.add(new FieldInsnNode(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;"));
		callback.add(new JumpInsnNode(Opcodes.IF_ACMPEQ, exitLabel(method, site)));
		callback.insert(new InsnNode(Opcodes.POP));
		callback.insert(new LdcInsnNode(session + "/bow/start"));
		callback.add(new LdcInsnNode(session + "/bow/end"));
		callback.add(new InsnNode(Opcodes.POP));
		method.instructions.insertBefore(site, callback);
	}
}

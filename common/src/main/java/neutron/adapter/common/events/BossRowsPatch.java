/*
 * Recognises the boss-bar overlay's row loop in bytecode and inserts a bridge call ahead of it
 * that can jump straight past the loop. sites scans a method for the exact iterator setup over the
 * events map and hands each candidate body to vanillaRows, which checks the row arithmetic, the
 * draw and height calls and the back edge. apply takes each returned iterator store and finds the
 * loop's IFEQ exit three real instructions later. next serves both scanning and apply by skipping
 * labels, line numbers and frames.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

/**
 * Verifies the vanilla boss-bar row loop before letting the event bridge skip it. Both release
 * spellings reduce to this row-loop contract.
 */
class BossRowsPatch {
	final ModernZoomPatch.Call drawBar;
	private final ModernZoomPatch.Call height;
	private final String events;

	/**
	 * A symbol containing #extractRenderState selects GuiGraphicsExtractor and extractBar, and any
	 * other symbol selects GuiGraphics and drawBar, so drawBar and height always name the same
	 * graphics type.
	 */
	BossRowsPatch(String symbol, NameResolver names) {
		var extract = symbol.contains("#extractRenderState");
		var graphics = "net/minecraft/client/gui/GuiGraphics" + (extract ? "Extractor" : "");
		drawBar = new ModernZoomPatch.Call(names, "net/minecraft/client/gui/components/BossHealthOverlay"
				+ (extract ? "#extractBar" : "#drawBar") + "(L" + graphics + ";IILnet/minecraft/world/BossEvent;)V");
		height = new ModernZoomPatch.Call(names, graphics + "#guiHeight()I");
		events = names.memberName("net/minecraft/client/gui/components/BossHealthOverlay#events");
	}

	/**
	 * Returns the next instruction with a real opcode, skipping labels, line numbers and frames,
	 * whose opcodes are negative, or null at the end of the list; given a label it returns the
	 * first real instruction that label marks.
	 */
	static AbstractInsnNode next(AbstractInsnNode n) {
		do n = n.getNext(); while (n != null && n.getOpcode() < 0);
		return n;
	}

	/**
	 * Matches only instance methods without try/catch blocks. Over real opcodes only, each
	 * Collection.iterator call at i must follow push 12, ISTORE row, ALOAD 0, GETFIELD events and
	 * Map.values, and precede ASTORE it, ALOAD it, hasNext and IFEQ exit. The body runs from i + 5
	 * to the first real instruction at the exit label, and the returned nodes are the iterator
	 * stores.
	 */
	List<AbstractInsnNode> sites(MethodNode method) {
		if ((method.access & Opcodes.ACC_STATIC) != 0 || !method.tryCatchBlocks.isEmpty()) return List.of();
		var ops = new ArrayList<AbstractInsnNode>();
		for (var n : method.instructions) if (n.getOpcode() >= 0) ops.add(n);
		var sites = new ArrayList<AbstractInsnNode>();
		// Starting at 5 and stopping while i + 5 is still in range keeps every index from i - 5
		// through the first body instruction inside the list.
		for (int i = 5; i + 5 < ops.size(); i++) {
			if (!call(ops.get(i), "java/util/Collection", "iterator")
					|| !(ops.get(i - 5) instanceof IntInsnNode y) || y.operand != 12
					|| !(ops.get(i - 4) instanceof VarInsnNode row)
					|| row.getOpcode() != Opcodes.ISTORE || !local(ops.get(i - 3), Opcodes.ALOAD, 0)
					|| !(ops.get(i - 2) instanceof FieldInsnNode field) || field.getOpcode() != Opcodes.GETFIELD
					|| !field.name.equals(events) || !call(ops.get(i - 1), "java/util/Map", "values")
					|| !(ops.get(i + 1) instanceof VarInsnNode store) || store.getOpcode() != Opcodes.ASTORE
					|| !local(ops.get(i + 2), Opcodes.ALOAD, store.var)
					|| !call(ops.get(i + 3), "java/util/Iterator", "hasNext")
					|| !(ops.get(i + 4) instanceof JumpInsnNode exit) || exit.getOpcode() != Opcodes.IFEQ) continue;
			// next returns null when nothing real follows the exit label, and indexOf then gives
			// -1, which fails the end > i + 5 test.
			int end = ops.indexOf(next(exit.label));
			if (end > i + 5 && vanillaRows(ops.subList(i + 5, end), row.var, ops.get(i + 2), exit.label))
				sites.add(store);
		}
		return sites;
	}

	/**
	 * Requires exactly seven calls and three jumps, with the guiHeight call last and five
	 * instructions after it. Counting back from that call at h, the row local is reloaded, 10 and
	 * 9 are added to it around a POP, and the sum is stored back. The row is then compared with
	 * guiHeight() / 3 on local 1; a row of 30 against a height of 240 loops again, since 30 < 80.
	 * IF_ICMPLT must reach the GOTO back to the loop header, and the other GOTO must leave through
	 * the loop's own exit.
	 */
	private boolean vanillaRows(List<AbstractInsnNode> body, int row, AbstractInsnNode loop, LabelNode exit) {
		var calls = body.stream().filter(MethodInsnNode.class::isInstance).toList();
		var jumps = body.stream().filter(JumpInsnNode.class::isInstance).toList();
		if (calls.size() != 7 || jumps.size() != 3 || !call(calls.get(0), "java/util/Iterator", "next")
				|| !drawBar.matches(calls.get(1)) || !call(calls.get(5), "java/util/Objects", "requireNonNull")
				|| !height.matches(calls.get(6))) return false;
		int h = body.indexOf(calls.get(6));
		if (h < 13 || h + 6 != body.size() || !local(body.get(h - 13), Opcodes.ILOAD, row)
				|| !(body.get(h - 12) instanceof IntInsnNode gap) || gap.operand != 10
				|| body.get(h - 7).getOpcode() != Opcodes.POP
				|| !(body.get(h - 6) instanceof IntInsnNode font) || font.operand != 9
				|| body.get(h - 5).getOpcode() != Opcodes.IADD
				|| body.get(h - 4).getOpcode() != Opcodes.IADD
				|| !local(body.get(h - 3), Opcodes.ISTORE, row)
				|| !local(body.get(h - 2), Opcodes.ILOAD, row)
				|| !local(body.get(h - 1), Opcodes.ALOAD, 1)
				|| body.get(h + 1).getOpcode() != Opcodes.ICONST_3
				|| body.get(h + 2).getOpcode() != Opcodes.IDIV
				|| !(body.get(h + 3) instanceof JumpInsnNode more) || more.getOpcode() != Opcodes.IF_ICMPLT
				|| !(body.get(h + 4) instanceof JumpInsnNode stop) || stop.getOpcode() != Opcodes.GOTO || stop.label != exit
				|| !(body.get(h + 5) instanceof JumpInsnNode repeat) || repeat.getOpcode() != Opcodes.GOTO
				|| next(more.label) != repeat || next(repeat.label) != loop) return false;
		return true;
	}

	private static boolean call(AbstractInsnNode n, String owner, String name) {
		return n instanceof MethodInsnNode m && m.owner.equals(owner) && m.name.equals(name);
	}

	private static boolean local(AbstractInsnNode n, int opcode, int slot) {
		return n instanceof VarInsnNode v && v.getOpcode() == opcode && v.var == slot;
	}

	/**
	 * store must come from sites, so the third real instruction after it is the IFEQ exit. The new
	 * code builds a three-element array with this at index 1 and local 1 at index 2, leaving index
	 * 0 null before the call. Inserting directly after the store places the code ahead of any
	 * label that follows, so it runs once before the loop rather than on every pass.
	 */
	void apply(MethodNode method, AbstractInsnNode store, String session) {
		var exit = (JumpInsnNode) next(next(next(store)));
		var m = new MethodNode();
		// The start and end strings are pushed and popped at once, so they leave the stack
		// unchanged.
		m.visitLdcInsn(session + "/bossbar/start");
		m.visitInsn(Opcodes.POP);
		m.visitLdcInsn(session);
		m.visitLdcInsn("bossbar");
		m.visitInsn(Opcodes.ICONST_3);
		m.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
		for (int slot = 0; slot < 2; slot++) {
			m.visitInsn(Opcodes.DUP);
			m.visitInsn(Opcodes.ICONST_1 + slot);
			m.visitVarInsn(Opcodes.ALOAD, slot);
			m.visitInsn(Opcodes.AASTORE);
		}
		// The stack holds session, "bossbar", array; DUP_X2 turns it into array, session,
		// "bossbar", array, so one array reference survives the three-argument call.
		m.visitInsn(Opcodes.DUP_X2);
		m.visitMethodInsn(Opcodes.INVOKESTATIC, "neutron/bridge/ModernEventBridgeV1", "observe",
				"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V", false);
		// a non-null result in slot 0 skips the vanilla rows
		m.visitInsn(Opcodes.ICONST_0);
		m.visitInsn(Opcodes.AALOAD);
		m.instructions.add(new JumpInsnNode(Opcodes.IFNONNULL, exit.label));
		m.visitLdcInsn(session + "/bossbar/end");
		m.visitInsn(Opcodes.POP);
		method.instructions.insert(store, m.instructions);
	}
}

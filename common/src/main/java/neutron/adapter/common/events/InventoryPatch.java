/*
 * Locates the bytecode anchors for the inventory background, tooltip placement and tooltip draw
 * hooks, and builds the instruction sequences that hand a stack value to
 * ModernEventBridgeV1.observe and reload a possibly replaced value. resolve turns a HookSpec into
 * one anchor call, given as owner, name and descriptor, plus the width and height calls used only
 * by placement. sites scans a method for that call and applies a per-site shape check. The
 * background check is two constants; the placement check walks back over the positionTooltip
 * arguments to the positioner load.
 */
package neutron.adapter.common.events;

import java.util.ArrayList;
import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.commons.InstructionAdapter;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

record InventoryPatch(
	HookSpec.Site site, String owner, String member, String desc,
	ModernZoomPatch.Call width, ModernZoomPatch.Call height
) {
	static InventoryPatch resolve(HookSpec spec, NameResolver names) {
		HookSpec.Site site = spec.site();
		ModernZoomPatch.Call guiWidth = null;
		ModernZoomPatch.Call guiHeight = null;
		String symbol;
		// The spec's method takes the graphics type as its first argument, so
		// Screen#renderBackground(LGuiGraphics;)V anchors on GuiGraphics#fillGradient(IIIIII)V.
		if (site == HookSpec.Site.INVENTORY_BACKGROUND) {
			int split = spec.methodSymbol().indexOf('(');
			Type[] args = Type.getArgumentTypes(spec.methodSymbol().substring(split));
			String fallback = args[0].getInternalName();
			symbol = fallback + "#fillGradient(IIIIII)V";
		} else if (site == HookSpec.Site.INVENTORY_PLACEMENT) {
			String graphics = spec.methodSymbol().substring(0, spec.methodSymbol().indexOf('#'));
			guiWidth = new ModernZoomPatch.Call(names, graphics + "#guiWidth()I");
			guiHeight = new ModernZoomPatch.Call(names, graphics + "#guiHeight()I");
			symbol = InventoryPolicy.POSITION
				+ "#positionTooltip(IIIIII)Lorg/joml/Vector2ic;";
		} else if (site == HookSpec.Site.INVENTORY_DRAW) {
			// InventoryPolicy.hooks names the method renderTooltipInternal only for 1.20.1 and
			// 1.21.4. Other releases anchor on pushMatrix, whose names are used literally and not
			// passed through the resolver.
			if (!spec.methodSymbol().contains("#renderTooltipInternal(")) {
				return new InventoryPatch(site, InventoryPolicy.MATRIX, "pushMatrix",
					"()Lorg/joml/Matrix3x2fStack;", null, null);
			}
			symbol = InventoryPolicy.POSE + "#pushPose()V";
		} else {
			return null;
		}
		return new InventoryPatch(
			site,
			names.owner(symbol),
			names.memberName(symbol),
			names.descriptor(symbol),
			guiWidth,
			guiHeight
		);
	}

	List<AbstractInsnNode> sites(MethodNode method) {
		var sites = new ArrayList<AbstractInsnNode>();
		for (var instruction = method.instructions.iterator(); instruction.hasNext(); ) {
			AbstractInsnNode candidate = instruction.next();
			if (
				!(candidate instanceof MethodInsnNode operation)
					|| !owner.equals(operation.owner)
					|| !member.equals(operation.name)
					|| !desc.equals(operation.desc)
			) {
				continue;
			}
			if (site == HookSpec.Site.INVENTORY_BACKGROUND) {
				// Only the gradient drawn with the vanilla background colours
				AbstractInsnNode bottom = operation.getPrevious();
				// The two instructions directly before the call must be these constants,
				// 0xc0101010 then 0xd0101010. getPrevious is raw, so a label in between stops the
				// match. The first constant is returned as the site.
				if (!constant(bottom, 0xd0101010) || !constant(bottom.getPrevious(), 0xc0101010)) {
					continue;
				}
				sites.add(bottom.getPrevious());
			} else if (site == HookSpec.Site.INVENTORY_PLACEMENT) {
				AbstractInsnNode before = positionerLoad(operation);
				// The site is the instruction right after the positioner load, so the positioner
				// is on top of the stack there.
				if (before != null) sites.add(before.getNext());
			} else {
				sites.add(operation.getNext());
			}
		}
		return sites;
	}

	// Walks back over the positionTooltip arguments to the load of the positioner local
	private AbstractInsnNode positionerLoad(MethodInsnNode call) {
		if (call.getOpcode() != Opcodes.INVOKEINTERFACE) return null;
		AbstractInsnNode cursor = previous(call);
		// The descriptor is (IIIIII), read right to left: these two ILOADs push the last two int
		// arguments.
		for (int index = 0; index < 2; index++) {
			if (!(cursor instanceof VarInsnNode local) || local.getOpcode() != Opcodes.ILOAD) return null;
			cursor = previous(cursor);
		}
		// The middle two ints come either from two ILOADs or from getX then getY on the same Forge
		// or NeoForge RenderTooltipEvent.Pre local. Both branches leave cursor just before them.
		if (cursor instanceof VarInsnNode floor
			&& floor.getOpcode() == Opcodes.ILOAD
			&& previous(cursor) instanceof VarInsnNode offset && offset.getOpcode() == Opcodes.ILOAD) {
			cursor = previous(previous(cursor));
		} else if (
			cursor instanceof MethodInsnNode floor
				&& previous(floor) instanceof VarInsnNode event && event.getOpcode() == Opcodes.ALOAD
				&& eventGetter(floor, "getY")
				&& previous(event) instanceof MethodInsnNode offset
				&& eventGetter(offset, "getX") && offset.owner.equals(floor.owner)
				&& local(previous(offset), Opcodes.ALOAD, event.var)
		) {
			cursor = previous(previous(offset));
		} else {
			return null;
		}
		// The first two ints must be the height and width calls, each made on local 0. The
		// receiver must be local 5, the positioner slot of an instance method taking (Font, List,
		// int, int, positioner): this 0, font 1, list 2, ints 3 and 4.
		if (!height.matches(cursor) || !local(previous(cursor), Opcodes.ALOAD, 0)) return null;
		cursor = previous(previous(cursor));
		if (!width.matches(cursor) || !local(previous(cursor), Opcodes.ALOAD, 0)) return null;
		cursor = previous(previous(cursor));
		return local(cursor, Opcodes.ALOAD, 5) ? cursor : null;
	}

	/**
	 * Returns null for null input, so chained lookups stop without throwing once one yields null.
	 */
	private static AbstractInsnNode previous(AbstractInsnNode instruction) {
		return instruction == null ? null : HookPatch.precedingInstruction(instruction);
	}

	private static boolean local(AbstractInsnNode instruction, int opcode, int slot) {
		return instruction instanceof VarInsnNode local
			&& local.getOpcode() == opcode && local.var == slot;
	}

	private static boolean eventGetter(MethodInsnNode call, String method) {
		return call.getOpcode() == Opcodes.INVOKEVIRTUAL
			&& call.name.equals(method) && call.desc.equals("()I")
			&& (
				call.owner.equals(
					"net/minecraftforge/client/event/RenderTooltipEvent$Pre"
				)
					|| call.owner.equals(
						"net/neoforged/neoforge/client/event/RenderTooltipEvent$Pre"
					)
			);
	}

	private static boolean constant(AbstractInsnNode instruction, int value) {
		return instruction instanceof LdcInsnNode constant && Integer.valueOf(value).equals(constant.cst);
	}

	/**
	 * Replaces the reference on top of the stack with element 0 of an Object[3] holding that
	 * value, local 0 and local 1, after observe has seen it; the result is cast to List. For an
	 * instance getTooltipFromContainerItem(ItemStack), that array is [list, this, stack].
	 */
	static InsnList text(String session, String id) {
		var code = new MethodNode();
		var generator = new InstructionAdapter(code);
		Type object = Type.getType(Object.class);
		generator.aconst(session);
		generator.aconst(id);
		// dup2X1 then pop2 moves session and id beneath the observed value, leaving session, id,
		// value.
		generator.dup2X1();
		generator.pop2();
		generator.iconst(3);
		generator.newarray(object);
		generator.dupX1();
		generator.swap();
		generator.iconst(0);
		generator.swap();
		generator.astore(object);
		for (int index = 0; index <= 1; index++) {
			generator.dup();
			generator.iconst(index + 1);
			generator.load(index, object);
			generator.astore(object);
		}
		// dupX2 leaves one array reference under observe's three arguments, so element 0 can be
		// reloaded afterwards.
		generator.dupX2();
		generator.invokestatic(
			"neutron/bridge/ModernEventBridgeV1",
			"observe",
			"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V",
			false
		);
		generator.iconst(0);
		generator.aload(object);
		generator.checkcast(Type.getType(List.class));
		return code.instructions;
	}

	/**
	 * Same pattern with one value. For background, the int is boxed, local 0 rides in element 1,
	 * and element 0 is unboxed on return. Other sites pass a one-element array and cast element 0
	 * back to owner.
	 */
	InsnList operand(String session, String id) {
		var code = new MethodNode();
		var generator = new InstructionAdapter(code);
		Type object = Type.getType(Object.class);
		boolean valueObservation = site == HookSpec.Site.INVENTORY_BACKGROUND;
		generator.aconst(session);
		generator.aconst(id);
		generator.dup2X1();
		generator.pop2();
		if (valueObservation) generator.invokestatic("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
		generator.iconst(valueObservation ? 2 : 1);
		generator.newarray(object);
		generator.dupX1();
		generator.swap();
		generator.iconst(0);
		generator.swap();
		generator.astore(object);
		if (valueObservation) {
			generator.dup();
			generator.iconst(1);
			generator.load(0, object);
			generator.astore(object);
		}
		generator.dupX2();
		generator.invokestatic(
			"neutron/bridge/ModernEventBridgeV1",
			"observe",
			"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V",
			false
		);
		generator.iconst(0);
		generator.aload(object);
		generator.checkcast(valueObservation ? Type.getType(Integer.class) : Type.getObjectType(owner));
		if (valueObservation) generator.invokevirtual("java/lang/Integer", "intValue", "()I", false);
		return code.instructions;
	}
}

/*
 * Chooses, for each game release id, the rendering method whose glint color is rewritten, and
 * edits that method's bytecode so the color comes from static calls on neutron/bridge/GlintRelay.
 * add turns a release id into VisualPatch entries. apply is later given one entry with the parsed
 * MethodNode and splices code at the single site it matches, choosing a strategy from the patch
 * kind and from the instructions it meets. Every spliced relay call takes the long token as its
 * last argument. Symbol strings of the form owner#member(descriptor) are resolved through the
 * NameResolver before they become instruction operands.
 */
package neutron.adapter.common.visual;

import java.util.List;

import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;
import neutron.spi.NameResolver;

/** Injects relay-supplied glint colors at the release-specific tint site. */
final class GlintTintPatch {
	private static final String R = "net/minecraft/client/renderer/";
	private static final String MATRIX = "Lorg/joml/Matrix4f;";
	private static final String TYPE = R + "rendertype/RenderType";
	private static final String BUFFER = "Lcom/mojang/blaze3d/buffers/GpuBufferSlice;";
	private static final String UNIFORMS = R + "DynamicUniforms#writeTransform(";
	private static final String VECTOR = "org/joml/Vector4f";
	/**
	 * Two-matrix writeTransform overload; apply matches it in the original method to find the
	 * uniform write it replaces.
	 */
	private static final String COMPACT = UNIFORMS + MATRIX + MATRIX + ")" + BUFFER;
	/**
	 * Overload with an extra Vector4f and Vector3f between the two matrices; apply calls it
	 * instead of the two-matrix form so that a color can be passed.
	 */
	private static final String FULL = UNIFORMS + MATRIX + "L" + VECTOR + ";Lorg/joml/Vector3f;"
			+ MATRIX + ")" + BUFFER;
	private static final String SHADER = R + "ShaderInstance";

	/** Adds the release-specific call-site strategy. 26.3 needs no color substitution. */
	static void add(List<VisualPatch> edits, String release) {
		// This release gets no entry at all, so apply is never reached for it.
		if (release.equals("26.3")) return;
		if (release.equals("1.20.1")) {
			// The operand names a getter; apply calls it on local 3 and hands the resulting String
			// to the relay.
			edits.add(tint("com/mojang/blaze3d/vertex/VertexBuffer#_drawWithShader("
					+ "Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;L" + SHADER + ";)V",
					SHADER + "#getName()Ljava/lang/String;"));
		} else if (release.equals("1.21.4")) {
			var shaderType = "Lnet/minecraft/client/renderer/ShaderProgram;";
			// Program entry: each return of setShader is reported through GlintRelay.linked and
			// its color is not changed here.
			edits.add(new VisualPatch(VisualSession.Feature.GLINT,
					"com/mojang/blaze3d/systems/RenderSystem#setShader(" + shaderType + ")"
							+ "Lnet/minecraft/client/renderer/CompiledShaderProgram;",
					VisualPatch.Kind.GLINT_PROGRAM, null, null, 0, 1));
			// A null operand makes apply pass local 0 itself to the relay instead of calling a
			// getter.
			edits.add(tint(R + "CompiledShaderProgram#setDefaultUniforms(Lcom/mojang/blaze3d/vertex/"
					+ "VertexFormat$Mode;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;"
					+ "Lcom/mojang/blaze3d/platform/Window;)V", null));
		} else {
			// Every release not matched above lands here; 26.2 hooks the dynamic-transform writer
			// and all others hook the draw method.
			var method = release.equals("26.2") ? TYPE + "#writeDynamicTransforms(" + MATRIX + ")" + BUFFER
					: TYPE + "#draw(Lcom/mojang/blaze3d/vertex/MeshData;)V";
			edits.add(tint(method, TYPE + "#name"));
		}
	}

	/**
	 * All tint entries share the feature, kind and trailing arguments; only the target method and
	 * the optional operand differ.
	 */
	private static VisualPatch tint(String method, String operand) {
		return new VisualPatch(VisualSession.Feature.GLINT, method, VisualPatch.Kind.GLINT_TINT, operand,
				null, 0, 1);
	}

	/**
	 * Walks a snapshot of the instructions, so code inserted during the walk is never matched
	 * again. Each branch that edits counts one hit, and any total other than exactly one throws
	 * after the walk.
	 */
	static void apply(VisualPatch patch, MethodNode method, NameResolver names, long token) {
		int hits = 0;
		for (var insn : method.instructions.toArray()) {
			var code = new InsnList();
			if (patch.kind() == VisualPatch.Kind.GLINT_PROGRAM) {
				// In program mode only ARETURN counts, so a method with two returns fails the
				// one-hit check.
				if (insn.getOpcode() != Opcodes.ARETURN) continue;
				// DUP keeps the returned object on the stack for the ARETURN, while the copy feeds
				// the relay call, which returns void.
				code.add(new InsnNode(Opcodes.DUP));
				code.add(new VarInsnNode(Opcodes.ALOAD, 0));
				relay(code, token, "linked", "(Ljava/lang/Object;Ljava/lang/Object;J)V");
				method.instructions.insertBefore(insn, code);
			} else if (insn instanceof MethodInsnNode call && call.owner.equals("com/mojang/blaze3d/systems/RenderSystem")
					&& call.name.equals("getShaderColor") && call.desc.equals("()[F")) {
				boolean shaderArgument = patch.operand() != null;
				code.add(new VarInsnNode(Opcodes.ALOAD, shaderArgument ? 3 : 0));
				if (shaderArgument) code.add(invoke(names, patch.operand()));
				relay(code, token, "shaderColor", "([FLjava/lang/Object;J)[F");
				// insert places the code after getShaderColor, so the original array is still on
				// the stack and becomes the relay's first argument; the array the relay returns
				// takes its place.
				method.instructions.insert(insn, code);
			} else if (insn instanceof MethodInsnNode vectorCall && vectorCall.owner.equals(VECTOR)
					&& vectorCall.name.equals("<init>") && vectorCall.desc.equals("(FFFF)V")) {
				AbstractInsnNode first = vectorCall;
				// All four constructor arguments must be literal FCONST_1. After the loop, first
				// points at the earliest of them, the first argument slot.
				for (int i = 0; i < 4; i++) {
					first = first.getPrevious();
					if (first.getOpcode() != Opcodes.FCONST_1) {
						throw new IllegalArgumentException("Expected white foil modulator");
					}
				}
				// One fresh int slot holds the packed color; bumping maxLocals keeps it clear of
				// every existing local.
				int packed = method.maxLocals++;
				drawColor(code, names, token);
				code.add(new VarInsnNode(Opcodes.ISTORE, packed));
				components(code, packed);
				// The three computed floats go in front of the constants, and the loop below
				// deletes the first three FCONST_1, so only the last 1.0 remains:
				// Vector4f(1,1,1,1) becomes Vector4f(c16, c8, c0, 1), where cN is
				// component(packed, N).
				method.instructions.insertBefore(first, code);
				for (int i = 0; i < 3; i++) {
					var next = first.getNext();
					method.instructions.remove(first);
					first = next;
				}
			} else if (patch.method().contains("#writeDynamicTransforms")
					&& insn instanceof MethodInsnNode writerCall
					&& writerCall.name.equals(names.memberName(COMPACT))
					&& writerCall.owner.equals(names.owner(COMPACT))
					&& writerCall.desc.equals(names.descriptor(COMPACT))) {
				// Scans backward from the writer call for the static getDynamicUniforms call. The
				// scan stops at the first label, line number or frame node, all of which have a
				// negative opcode.
				AbstractInsnNode start = writerCall;
				do {
					start = start.getPrevious();
					if (start instanceof MethodInsnNode getter
							&& getter.getOpcode() == Opcodes.INVOKESTATIC
							&& getter.owner.equals("com/mojang/blaze3d/systems/RenderSystem")
							&& getter.name.equals("getDynamicUniforms")) {
						int packed = method.maxLocals++;
						var vanilla = new LabelNode();
						drawColor(code, names, token);
						// The DUP and the comparison against -1 let a packed color of -1 jump to
						// the original code, leaving one int on the stack for the POP there.
						code.add(new InsnNode(Opcodes.DUP));
						code.add(new InsnNode(Opcodes.ICONST_M1));
						code.add(new JumpInsnNode(Opcodes.IF_ICMPEQ, vanilla));
						code.add(new VarInsnNode(Opcodes.ISTORE, packed));
						// Re-emits the receiver and both matrix loads by copying every real
						// instruction between the getter and the writer call. Pseudo-nodes are
						// skipped because cloning a label needs a label map.
						for (var load = start; load != writerCall; load = load.getNext()) {
							if (load.getOpcode() >= 0) code.add(load.clone(null));
						}
						int matrix = method.maxLocals++;
						// The second matrix is parked in a local so the two vectors can be pushed
						// under it, giving FULL's stack order: receiver, matrix, color, vector,
						// matrix.
						code.add(new VarInsnNode(Opcodes.ASTORE, matrix));
						code.add(new TypeInsnNode(Opcodes.NEW, VECTOR));
						code.add(new InsnNode(Opcodes.DUP));
						components(code, packed);
						// Alpha is fixed at 1.0; only the three color channels come from the
						// packed value.
						code.add(new InsnNode(Opcodes.FCONST_1));
						code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, VECTOR, "<init>", "(FFFF)V", false));
						code.add(new TypeInsnNode(Opcodes.NEW, "org/joml/Vector3f"));
						code.add(new InsnNode(Opcodes.DUP));
						code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "org/joml/Vector3f", "<init>", "()V", false));
						code.add(new VarInsnNode(Opcodes.ALOAD, matrix));
						code.add(invoke(names, FULL));
						// Returns FULL's buffer slice directly, so the original two-matrix call
						// never runs on this path.
						code.add(new InsnNode(Opcodes.ARETURN));
						code.add(vanilla);
						// The jump target has the previous frame's locals plus the one int left on
						// the stack, which F_SAME1 with INTEGER describes.
						code.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {Opcodes.INTEGER}));
						code.add(new InsnNode(Opcodes.POP));
						// Inserted before the getter, so the relay decision runs first, and the
						// original argument setup follows the vanilla label unchanged.
						method.instructions.insertBefore(start, code);
						break;
					}
				} while (start != null && start.getOpcode() >= 0);
				// This check also runs after a successful break; it passes there only because the
				// getter has a non-negative opcode.
				if (start == null || start.getOpcode() < 0) {
					throw new IllegalArgumentException("Missing uniform writer");
				}
			} else {
				continue;
			}
			hits++;
		}
		// Zero hits means the site was not found; two or more mean it is ambiguous.
		if (hits != 1) {
			throw new IllegalArgumentException("Expected one tint site in " + patch.method() + ", found " + hits);
		}
	}

	/**
	 * Builds an INVOKEVIRTUAL from a resolved symbol; the receiver must already be on the stack.
	 */
	private static MethodInsnNode invoke(NameResolver names, String symbol) {
		return new MethodInsnNode(Opcodes.INVOKEVIRTUAL, names.owner(symbol), names.memberName(symbol),
				names.descriptor(symbol), false);
	}

	/**
	 * Reads the name field from local 0 and asks the relay for a packed int color for that name,
	 * leaving the int on the stack.
	 */
	private static void drawColor(InsnList code, NameResolver names, long token) {
		var symbol = TYPE + "#name";
		code.add(new VarInsnNode(Opcodes.ALOAD, 0));
		code.add(new FieldInsnNode(Opcodes.GETFIELD, names.owner(symbol), names.memberName(symbol),
				names.descriptor(symbol)));
		relay(code, token, "drawColor", "(Ljava/lang/String;J)I");
	}

	private static void components(InsnList code, int local) {
		// Pushes three floats, one per shift, in the order 16, 8, 0, matching the first three
		// Vector4f parameters.
		for (int shift : new int[] {16, 8, 0}) {
			code.add(new VarInsnNode(Opcodes.ILOAD, local));
			code.add(new LdcInsnNode(shift));
			code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "neutron/bridge/GlintRelay", "component",
					"(II)F", false));
		}
	}

	private static void relay(InsnList code, long token, String name, String descriptor) {
		// LDC of a Long pushes a two-slot long, matching the trailing J in every relay descriptor
		// used here.
		code.add(new LdcInsnNode(token));
		code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "neutron/bridge/GlintRelay", name, descriptor, false));
	}
}

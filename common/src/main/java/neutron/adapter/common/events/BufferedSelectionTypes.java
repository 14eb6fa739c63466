/*
 * Builds and caches render types for drawing block selections, either lines of a given width or
 * filled quads, through bound method handles. The constructor resolves every builder setter, shard
 * constant and factory once. stroke and fill return cached results, and type assembles a composite
 * state from the position-colour shader, translucent transparency and colour-write shards before
 * creating the render type.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

import neutron.adapter.common.binding.MemberBindings;

final class BufferedSelectionTypes {
	private static final String R = "net/minecraft/client/renderer/";
	private static final String T = R + "RenderType";
	private static final String S = R + "RenderStateShard";
	private static final String STATE = T + "$CompositeState";
	private static final String BUILDER = STATE + "$CompositeStateBuilder";
	private static final String V = "com/mojang/blaze3d/vertex/";

	private final MethodHandle builder, shader, shaderState, blend, blendState, mask, writeMask;
	private final MethodHandle width, lineState, build, create, format, lines, quads;
	private final Map<Float, Object> strokes = new HashMap<>();
	private Object fill;

	BufferedSelectionTypes(MemberBindings b) {
		builder = b.bind(STATE + "#builder()L" + BUILDER + ";", MemberBindings.Kind.STATIC);
		shader = b.bind(S + "#POSITION_COLOR_SHADER", MemberBindings.Kind.GET_STATIC);
		shaderState = setter(b, "Shader");
		blend = b.bind(S + "#TRANSLUCENT_TRANSPARENCY", MemberBindings.Kind.GET_STATIC);
		blendState = setter(b, "Transparency");
		mask = b.bind(S + "#COLOR_WRITE", MemberBindings.Kind.GET_STATIC);
		writeMask = setter(b, "WriteMask");
		width = b.bind(S + "$LineStateShard#<init>(Ljava/util/OptionalDouble;)V", MemberBindings.Kind.CONSTRUCTOR);
		lineState = setter(b, "Line");
		build = b.bind(BUILDER + "#createCompositeState(Z)L" + STATE + ";", MemberBindings.Kind.VIRTUAL);
		create = b.bind(T + "#create(Ljava/lang/String;L" + V + "VertexFormat;L" + V + "VertexFormat$Mode;IL" + STATE + ";)L" + T + "$CompositeRenderType;", MemberBindings.Kind.STATIC);
		format = b.bind(V + "DefaultVertexFormat#POSITION_COLOR", MemberBindings.Kind.GET_STATIC);
		lines = b.bind(V + "VertexFormat$Mode#DEBUG_LINES", MemberBindings.Kind.GET_STATIC);
		quads = b.bind(V + "VertexFormat$Mode#QUADS", MemberBindings.Kind.GET_STATIC);
	}

	/**
	 * Builds the setter signature from the shard name; "Line" becomes setLineState taking
	 * RenderStateShard$LineStateShard and returning the builder.
	 */
	private static MethodHandle setter(MemberBindings b, String name) {
		return b.bind(BUILDER + "#set" + name + "State(L" + S + "$" + name + "StateShard;)L" + BUILDER + ";", MemberBindings.Kind.VIRTUAL);
	}

	/**
	 * Caches by exact Float key, so each distinct width is built once; a width of 0 or less builds
	 * quads, like fill, but under its own entry.
	 */
	Object stroke(float pixels) throws Throwable {
		var type = strokes.get(pixels);
		if (type == null) {
			type = type(pixels);
			strokes.put(pixels, type);
		}
		return type;
	}

	Object fill() throws Throwable {
		if (fill == null) fill = type(0);
		return fill;
	}

	/**
	 * The setters run for their effect on state, and their return values are dropped. A positive
	 * width adds a line-state shard and selects DEBUG_LINES; otherwise no line state is set and
	 * QUADS is used. For example, type(2) gives lines of width 2.0, while type(0) gives quads.
	 */
	private Object type(float pixels) throws Throwable {
		var state = builder.invoke();
		shaderState.invoke(state, shader.invoke());
		blendState.invoke(state, blend.invoke());
		writeMask.invoke(state, mask.invoke());
		if (pixels > 0) lineState.invoke(state, width.invoke(OptionalDouble.of(pixels)));
		return create.invoke("neutron_block_selection", format.invoke(), pixels > 0 ? lines.invoke() : quads.invoke(), 1536, build.invoke(state, false));
	}
}

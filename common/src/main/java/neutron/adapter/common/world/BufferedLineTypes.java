/*
 * Builds and caches copies of the standard line render type that differ only in line width. The
 * constructor binds, once, the static lines() instance and accessors for its state fields and
 * format. It also binds the LineStateShard and CompositeState constructors and RenderType.create.
 * get(width) reads every state component from the standard instance and replaces the line
 * component with a new shard for that width. It then passes the result to create with the standard
 * format, mode, buffer size and flags. Results are kept per width in an insertion-ordered map of
 * at most 64 entries.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import neutron.adapter.common.binding.MemberBindings;

/**
 * 按线宽派生 line RenderType：取 vanilla {@code lines()} 的 state，把索引 11（lineState）
 * 替换为指定宽度的 {@code LineStateShard}，再调 MC 自家 {@code RenderType.create(...)} 派生新的 RenderType。
 * 每个 width 缓存复用，最多保留 64 个，满时淘汰最早加入的一项。
 */
final class BufferedLineTypes {

    private static final String R = "net/minecraft/client/renderer/";

    private static final String TYPE = R + "RenderType";
    /**
     * Internal binary names, used to build the member descriptors that MemberBindings resolves.
     */
    private static final String STATE = TYPE + "$CompositeState";
    private static final String SHARD = R + "RenderStateShard$";

    /**
     * {@code CompositeState} 构造参数顺序：字段名与对应的 shard 类型，末尾另有 outlineProperty。
     */
    private static final String[][] COMPONENTS = {
            {"textureState", "EmptyTextureStateShard"},
            {"shaderState", "ShaderStateShard"},
            {"transparencyState", "TransparencyStateShard"},
            {"depthTestState", "DepthTestStateShard"},
            {"cullState", "CullStateShard"},
            {"lightmapState", "LightmapStateShard"},
            {"overlayState", "OverlayStateShard"},
            {"layeringState", "LayeringStateShard"},
            {"outputState", "OutputStateShard"},
            {"texturingState", "TexturingStateShard"},
            {"writeMaskState", "WriteMaskStateShard"},
            {"lineState", "LineStateShard"},
            {"colorLogicState", "ColorLogicStateShard"},
    };

    /**
     * Zero-based position of the lineState entry in COMPONENTS, so it is also the position of its
     * value in the argument list built by get; moving that entry requires changing this number.
     */
    private static final int LINE_STATE_INDEX = 11;

    /**
     * The render type returned by the static lines() method, fetched once in the constructor;
     * every derived type copies its format, mode, buffer size, flags and state from it.
     */
    private final Object vanilla;
    private final MethodHandle vanillaState;
    private final MethodHandle vertexFormat;
    private final MethodHandle vfMode;
    private final MethodHandle bufferSize;
    private final MethodHandle affectsCrumbling;
    private final MethodHandle sortOnUpload;
    private final MethodHandle lineCtor;
    private final MethodHandle stateCtor;
    private final MethodHandle create;
    /**
     * Field getters in CompositeState constructor parameter order: the 13 COMPONENTS entries, then
     * outlineProperty, 14 in all.
     */
    private final List<MethodHandle> components = new ArrayList<>();

    /**
     * LinkedHashMap keeps insertion order and get does not reorder it, so the first key is always
     * the earliest width still cached.
     */
    private final Map<Float, Object> cache = new LinkedHashMap<>();

    BufferedLineTypes(MemberBindings resolve) {
        this.vanilla = MemberBindings.call(resolve.bind(TYPE + "#lines()L" + TYPE + ";", MemberBindings.Kind.STATIC));
        this.vanillaState = resolve.bind(
                R + "RenderType$CompositeRenderType#state",
                MemberBindings.Kind.GET);
        this.vertexFormat = resolve.bind(TYPE + "#format()Lcom/mojang/blaze3d/vertex/VertexFormat;", MemberBindings.Kind.VIRTUAL);
        this.vfMode = resolve.bind(TYPE + "#mode()Lcom/mojang/blaze3d/vertex/VertexFormat$Mode;", MemberBindings.Kind.VIRTUAL);
        this.bufferSize = resolve.bind(TYPE + "#bufferSize()I", MemberBindings.Kind.VIRTUAL);
        this.affectsCrumbling = resolve.bind(TYPE + "#affectsCrumbling()Z", MemberBindings.Kind.VIRTUAL);
        this.sortOnUpload = resolve.bind(TYPE + "#sortOnUpload", MemberBindings.Kind.GET);
        this.lineCtor = resolve.bind(SHARD + "LineStateShard#<init>(Ljava/util/OptionalDouble;)V",
                MemberBindings.Kind.CONSTRUCTOR);

        // For the first entry the loop appends
        // "Lnet/minecraft/client/renderer/RenderStateShard$EmptyTextureStateShard;". The
        // descriptor therefore lists the 13 shard types in COMPONENTS order, followed by
        // OutlineProperty.
        StringBuilder stateDesc = new StringBuilder("(");
        for (String[] component : COMPONENTS) {
            this.components.add(resolve.bind(STATE + "#" + component[0], MemberBindings.Kind.GET));
            stateDesc.append('L').append(SHARD).append(component[1]).append(';');
        }
        // Bound after the loop, so the outline getter is the last element of components, matching
        // the last constructor parameter.
        this.components.add(resolve.bind(STATE + "#outlineProperty", MemberBindings.Kind.GET));
        stateDesc.append('L').append(TYPE).append("$OutlineProperty;)V");
        this.stateCtor = resolve.bind(STATE + "#<init>" + stateDesc, MemberBindings.Kind.CONSTRUCTOR);

        // Parameters: name, vertex format, mode, buffer size, two booleans (passed
        // affectsCrumbling then sortOnUpload by get), and the composite state.
        this.create = resolve.bind(
                TYPE + "#create(Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;"
                        + "Lcom/mojang/blaze3d/vertex/VertexFormat$Mode;IZZL" + STATE
                        + ";)L" + TYPE + "$CompositeRenderType;",
                MemberBindings.Kind.STATIC);
    }

    /**
     * 返回 line 类型。
     * 每个不同 width 一次性构造，缓存复用。
     */
    Object get(float width) throws Throwable {
        // The float is boxed to Float, so lookups use Float.equals: 0.0f and -0.0f are different
        // keys, while NaN matches an earlier NaN.
        Object cached = cache.get(width);
        if (cached != null) return cached;

        // The standard state is read on every cache miss, not stored, so each derived type starts
        // from the current field values.
        Object state = vanillaState.invoke(vanilla);
        java.util.ArrayList<Object> parts = new java.util.ArrayList<>(components.size());
        for (MethodHandle component : components) {
            parts.add(component.invoke(state));
        }
        // Only the line component changes; the other 13 values are the same objects the standard
        // state holds.
        parts.set(LINE_STATE_INDEX, lineCtor.invoke(OptionalDouble.of(width)));
        // invokeWithArguments spreads the 14-element list into the 14 constructor parameters in
        // order.
        Object newState = stateCtor.invokeWithArguments(parts);

        // The name carries the width as Float.toString gives it, e.g. 2.5f gives
        // "neutron_lines_2.5".
        Object derived = create.invoke(
                "neutron_lines_" + width,
                vertexFormat.invoke(vanilla),
                vfMode.invoke(vanilla),
                (int) bufferSize.invoke(vanilla),
                (boolean) affectsCrumbling.invoke(vanilla),
                (boolean) sortOnUpload.invoke(vanilla),
                newState);

        // At 64 entries the oldest insertion is dropped before adding, so a 65th distinct width
        // evicts the first one built, even if that width was recently looked up.
        if (cache.size() == 64) cache.remove(cache.keySet().iterator().next());
        cache.put(width, derived);
        return derived;
    }
}

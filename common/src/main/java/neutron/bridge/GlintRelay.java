/*
 * Keeps glint settings for each token, which static hooks query: a color operator, a link
 * callback, a shader classifier and a style array. bind updates all four maps at once and removes
 * each entry whose argument is null. With nothing bound for a token, every query returns its
 * input, and drawColor returns -1.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.IntBinaryOperator;
import java.util.function.ToIntFunction;

public final class GlintRelay {
    private static final ConcurrentHashMap<Long, double[]> styles = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, IntBinaryOperator> colors =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, BiConsumer<Object, Object>> links =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, ToIntFunction<Object>> classifiers =
            new ConcurrentHashMap<>();

    private GlintRelay() {}

    public static void bind(long token, double[] style, IntBinaryOperator colors,
            BiConsumer<Object, Object> links, ToIntFunction<Object> classifier) {
        if (colors == null) GlintRelay.colors.remove(token);
        else GlintRelay.colors.put(token, colors);
        if (links == null) GlintRelay.links.remove(token);
        else GlintRelay.links.put(token, links);
        if (classifier == null) classifiers.remove(token);
        else classifiers.put(token, classifier);
        // The style array is cloned, so later changes to the caller's array are not seen. time,
        // scale and alpha read its indices 0, 1 and 2.
        if (style == null) styles.remove(token);
        else styles.put(token, style.clone());
    }

    public static void linked(Object source, Object translated, long token) {
        var link = links.get(token);
        // The callback takes the translated value first and the source second, the reverse of this
        // method's parameter order.
        if (link != null) link.accept(translated, source);
    }

    /**
     * Maps the known glint names to kind 0 and the armor glint names to kind 1; any other name
     * gives -1, meaning not a glint.
     */
    private static int kind(String name) {
        return switch (name) {
            case "glint", "glint_translucent", "entity_glint", "rendertype_glint",
                    "rendertype_glint_direct", "rendertype_entity_glint",
                    "rendertype_entity_glint_direct", "rendertype_glint_translucent" -> 0;
            case "armor_entity_glint", "rendertype_armor_entity_glint",
                    "rendertype_armor_glint" -> 1;
            default -> -1;
        };
    }

    public static float[] shaderColor(float[] rgba, Object shader, long token) {
        var style = colors.get(token);
        if (style == null) return rgba;
        var classifier = classifiers.get(token);
        // A String shader is classified by its name. Any other shader object goes to the bound
        // classifier, and with no classifier it counts as not a glint.
        int kind = shader instanceof String name ? kind(name) :
                classifier == null ? -1 : classifier.applyAsInt(shader);
        if (kind < 0) return rgba;
        // Packs the float RGB into opaque ARGB; for example, (1.0, 0.5, 0.0) becomes 0xFFFF8000
        // because 127.5 rounds to 128. Alpha is kept from rgba[3], not taken from the operator's
        // result.
        int base = 0xff000000 | Math.round(rgba[0] * 255) << 16 |
                Math.round(rgba[1] * 255) << 8 | Math.round(rgba[2] * 255);
        int color = style.applyAsInt(kind, base);
        // If the color is unchanged, the caller's own array is returned; otherwise a new array is
        // built.
        return color == base ? rgba : new float[] {
                component(color, 16), component(color, 8), component(color, 0), rgba[3]
        };
    }

    public static int drawColor(String method, long token) {
        int kind = kind(method);
        var style = kind < 0 ? null : colors.get(token);
        // A draw call has no base color, so the operator receives -1 as the base. -1 is also
        // returned when the name is not a glint or nothing is bound.
        return style == null ? -1 : style.applyAsInt(kind, -1);
    }

    public static float component(int color, int shift) {
        // Extracts one 8-bit channel as a value from 0 to 1; for example, shift 8 of 0xFFFF8000
        // gives 0x80/255, about 0.502.
        return (color >>> shift & 0xff) / 255F;
    }

    public static double time(double value, long token) {
        double[] style = styles.get(token);
        return style == null ? value : value * style[0];
    }

    public static float scale(float value, long token) {
        double[] style = styles.get(token);
        return style == null ? value : (float) (value * style[1]);
    }

    public static float alpha(float value, long token) {
        double[] style = styles.get(token);
        // A zero at style[2] forces alpha to 0. Any other value, or no style bound, keeps the
        // input alpha.
        return style != null && style[2] == 0 ? 0 : value;
    }
}

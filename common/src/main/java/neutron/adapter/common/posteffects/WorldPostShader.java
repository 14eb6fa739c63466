/*
 * Holds GLSL source for a full-screen pass that recolours and optionally blurs the world image.
 * Each pixel is desaturated toward Rec. 709 luma by Effect.y and transformed by three affine rows.
 * It is then blended toward the Overlay colour, weighted by a radial edge factor when Effect.z is
 * set. When Effect.x is positive, a 17-tap blur weights the centre 4, four near neighbours 2 each,
 * four diagonals 1 each and four outer taps 0.5 each, a total of 18. Effect.w then mixes from the
 * sharp centre toward that blur tinted by Background.
 */
package neutron.adapter.common.posteffects;

/** Shader source for world-only post effects. */
public final class WorldPostShader {

    // Colour adjustment and blur functions; the including shader supplies scene()
    // and the WorldPostConfig uniform block.
    public static final String MATH = """
        vec3 adjustedColor(vec3 rgb, ivec2 p, ivec2 size) {
            float luma = dot(rgb, vec3(0.2126, 0.7152, 0.0722));
            vec4 adjusted = vec4(mix(vec3(luma), rgb, Effect.y), 1.0);
            rgb = vec3(dot(Row0, adjusted), dot(Row1, adjusted), dot(Row2, adjusted));
            vec2 ndc = (vec2(p) + 0.5) * 2.0 / vec2(size) - 1.0;
            float edge = Effect.z > 0.0 ? smoothstep(0.45, 1.5, dot(ndc, ndc)) : 1.0;
            return mix(clamp(rgb, 0.0, 1.0), Overlay.rgb, edge * Overlay.a);
        }

        vec3 neighbor(ivec2 p, ivec2 d, ivec2 size) {
            ivec2 q = clamp(p + d, ivec2(0), size - 1);
            return adjustedColor(scene(q).rgb, q, size);
        }

        vec4 worldColor(ivec2 p, ivec2 size) {
            vec4 original = scene(p);
            vec3 center = adjustedColor(original.rgb, p, size);
            vec3 rgb = center;
            if (Effect.x > 0.0) {
                int step = max(1, int(round(Effect.x * 0.5)));
                int outer = max(step, int(round(Effect.x)));
                rgb = center * 4.0;
                rgb += 2.0 * (neighbor(p, ivec2(step, 0), size) + neighbor(p, ivec2(-step, 0), size)
                        + neighbor(p, ivec2(0, step), size) + neighbor(p, ivec2(0, -step), size));
                rgb += neighbor(p, ivec2(step, step), size) + neighbor(p, ivec2(-step, step), size)
                        + neighbor(p, ivec2(step, -step), size) + neighbor(p, ivec2(-step, -step), size);
                rgb += 0.5 * (neighbor(p, ivec2(outer, 0), size) + neighbor(p, ivec2(-outer, 0), size)
                        + neighbor(p, ivec2(0, outer), size) + neighbor(p, ivec2(0, -outer), size));
                rgb = mix(center, mix(rgb / 18.0, Background.rgb, Background.a), Effect.w);
            }
            return vec4(rgb, original.a);
        }
        """;

    /**
     * Reads the world texture with texelFetch at integer pixel coordinates, so no filtering
     * occurs. Neighbour coordinates are clamped to the texture edge. The uniform block's field
     * order must match the byte order written by WorldPostState.Frame.write.
     */
    public static final String FRAGMENT = """
        #version 330
        #extension GL_ARB_separate_shader_objects : require
        uniform sampler2D WorldColor;
        layout(std140) uniform WorldPostConfig { vec4 Effect; vec4 Row0; vec4 Row1; vec4 Row2; vec4 Overlay; vec4 Background; };
        layout(location=0) out vec4 color;
        vec4 scene(ivec2 p) { return texelFetch(WorldColor, p, 0); }
        """ + MATH + """
        void main() {
            color = worldColor(ivec2(gl_FragCoord.xy), textureSize(WorldColor, 0));
        }
        """;

    /**
     * Only constants live here, so no instances are made.
     */
    private WorldPostShader() {}
}

/*
 * GLSL sources of the analytic UI shapes for every pipeline that draws them: legacy fixed-function
 * GL 2.1 (OpenGlUiBackend), the direct GL 3.3 program (DirectGuiShapes) and the game's own GUI
 * pipeline in its blaze3d and pearl forms (DeferredGuiShapes). source returns a stage by name; the
 * fragment builders put the version line and the shared shape functions in front of a fragment
 * main. Shapes are signed distances to a rounded box in canvas pixels, antialiased over one
 * framebuffer pixel; a ring cuts out the box inset by its width, hue mode takes the hue from the
 * position along the width, and shadows fade out around the box over their blur.
 */
package neutron.core.render;

import java.util.Map;

public final class UiShaders {
    private static final String LIBRARY = """
            float roundedBox(vec2 p, vec2 size, float radius) {
                vec2 extent = size * 0.5;
                float r = clamp(radius, 0.0, min(extent.x, extent.y));
                vec2 q = abs(p - extent) - extent + r;
                return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
            }
            float pixelWidth(vec2 p) {
                return max(max(fwidth(p.x), fwidth(p.y)), 0.0001);
            }
            vec3 withHue(vec3 rgb, float hue) {
                float value = max(max(rgb.r, rgb.g), rgb.b);
                float saturation = value > 0.0 ? (value - min(min(rgb.r, rgb.g), rgb.b)) / value : 0.0;
                vec3 pure = clamp(abs(mod(hue * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
                return value * mix(vec3(1.0), pure, saturation);
            }
            vec4 shapeColor(vec2 p, vec2 size, float radius, vec4 color, bool hue, bool ring, float ringWidth) {
                float d = roundedBox(p, size, radius);
                if (ring && min(size.x, size.y) > 2.0 * ringWidth) {
                    d = max(d, -roundedBox(p - ringWidth, size - 2.0 * ringWidth, radius - ringWidth));
                }
                float coverage = clamp(0.5 - d / pixelWidth(p), 0.0, 1.0);
                vec3 rgb = hue ? withHue(color.rgb, clamp(p.x / size.x, 0.0, 1.0)) : color.rgb;
                return vec4(rgb, color.a * coverage);
            }
            float shadowAlpha(vec2 p, vec2 size, float blur, float alpha) {
                float d = roundedBox(p, size, blur);
                return alpha * (1.0 - smoothstep(-blur, 2.0 * blur + pixelWidth(p), d));
            }
            """;

    /** Uniform blocks of the game's GUI snippet, declared up to the members these shaders read. */
    private static final String BLOCKS = """
            layout(std140) uniform DynamicTransforms { mat4 ModelViewMat; vec4 ColorModulator; };
            layout(std140) uniform Projection { mat4 ProjMat; };
            float unpack(ivec2 halves) { return intBitsToFloat((halves.y << 16) | (halves.x & 0xFFFF)); }
            """;

    /** What the deferred vertex stages hand to the fragment stage: qualifier, type and name. */
    private static final String[][] VARYINGS = {
            {"", "vec2", "shapePos"}, {"flat ", "vec2", "shapeSize"}, {"flat ", "float", "shapeRadius"},
            {"flat ", "float", "shapeDetail"}, {"flat ", "vec4", "shapeTint"}, {"flat ", "int", "shapeMode"},
    };

    private static final Map<String, String> SOURCES = Map.of(
            "legacy.vert", """
                    #version 120
                    varying vec2 shapePos;
                    void main() {
                        shapePos = gl_Vertex.xy;
                        gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
                    }
                    """,
            "fill.frag", """
                    uniform vec4 uRect;
                    uniform float uRadius;
                    uniform vec4 uColorA;
                    uniform int uMode;
                    uniform int uRing;
                    uniform float uRingW;
                    varying vec2 shapePos;
                    void main() {
                        gl_FragColor = shapeColor(shapePos - uRect.xy, uRect.zw, uRadius, uColorA, uMode == 1, uRing == 1, uRingW);
                    }
                    """,
            "shadow.frag", """
                    uniform vec4 uRect;
                    uniform float uBlur;
                    uniform float uAlpha;
                    varying vec2 shapePos;
                    void main() {
                        gl_FragColor = vec4(0.0, 0.0, 0.0, shadowAlpha(shapePos - uRect.xy, uRect.zw, uBlur, uAlpha));
                    }
                    """,
            // Four vertices without attributes: gl_VertexID picks the strip corner, and the quad is
            // the rectangle grown by Padding, mapped by the pose rows and then the host matrices.
            "direct-shape.vert", """
                    #version 150
                    uniform mat4 Projection;
                    uniform mat4 ModelView;
                    uniform mat4 HostPose;
                    uniform vec3 PoseX;
                    uniform vec3 PoseY;
                    uniform vec4 Rect;
                    uniform float Padding;
                    out vec2 shapePos;
                    void main() {
                        vec2 corner = vec2(float(gl_VertexID & 1), float(gl_VertexID >> 1));
                        shapePos = corner * (Rect.zw + 2.0 * Padding) - Padding;
                        vec3 point = vec3(Rect.xy + shapePos, 1.0);
                        gl_Position = Projection * ModelView * HostPose * vec4(dot(PoseX, point), dot(PoseY, point), 0.0, 1.0);
                    }
                    """,
            "direct-shape.frag", """
                    uniform vec4 Rect;
                    uniform float Radius;
                    uniform float Detail;
                    uniform vec4 Tint;
                    uniform int Mode;
                    in vec2 shapePos;
                    out vec4 fragColor;
                    void main() {
                        if ((Mode & 4) != 0) fragColor = vec4(0.0, 0.0, 0.0, shadowAlpha(shapePos, Rect.zw, Radius, Detail));
                        else fragColor = shapeColor(shapePos, Rect.zw, Radius, Tint, (Mode & 1) != 0, (Mode & 2) != 0, Detail);
                    }
                    """,
            // blaze3d: width in Position.z, height and radius as float bits in UV2 and UV1, the mode
            // bits as the normal's components.
            "blaze-fill.vert", "#version 330\n" + BLOCKS + """
                    in vec3 Position;
                    in vec4 Color;
                    in vec2 UV0;
                    in ivec2 UV1;
                    in ivec2 UV2;
                    in vec3 Normal;
                    in float LineWidth;
                    """ + varyings(false, "out") + """
                    void main() {
                        gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, 1.0);
                        shapePos = UV0;
                        shapeSize = vec2(Position.z, unpack(UV2));
                        shapeRadius = unpack(UV1);
                        shapeDetail = LineWidth;
                        shapeTint = Color * ColorModulator;
                        shapeMode = int(round(Normal.x)) + 2 * int(round(Normal.y)) + 4 * int(round(Normal.z));
                    }
                    """,
            // pearl: the size in UV3 and the mode in UV2; stage interfaces carry explicit locations.
            "pearl-fill.vert", "#version 450\n" + BLOCKS + """
                    layout(location = 0) in vec3 Position;
                    layout(location = 1) in vec4 Color;
                    layout(location = 2) in vec2 UV0;
                    layout(location = 3) in ivec2 UV1;
                    layout(location = 4) in ivec2 UV2;
                    layout(location = 5) in vec2 UV3;
                    layout(location = 6) in float LineWidth;
                    """ + varyings(true, "out") + """
                    void main() {
                        gl_Position = ProjMat * ModelViewMat * vec4(Position.xy, 0.0, 1.0);
                        shapePos = UV0;
                        shapeSize = UV3;
                        shapeRadius = unpack(UV1);
                        shapeDetail = LineWidth;
                        shapeTint = Color * ColorModulator;
                        shapeMode = UV2.x;
                    }
                    """,
            "deferred-fill.frag", """
                    out vec4 fragColor;
                    void main() {
                        if ((shapeMode & 4) != 0) fragColor = vec4(0.0, 0.0, 0.0, shadowAlpha(shapePos, shapeSize, shapeRadius, shapeDetail));
                        else fragColor = shapeColor(shapePos, shapeSize, shapeRadius, shapeTint, (shapeMode & 1) != 0, (shapeMode & 2) != 0, shapeDetail);
                    }
                    """);

    private UiShaders() {
    }

    /** One stage by name; fragment mains come without their version line and shape functions. */
    public static String source(String name) {
        String source = SOURCES.get(name);
        if (source == null) throw new IllegalArgumentException("Unknown UI shader " + name);
        return source;
    }

    /** The legacy fill fragment stage: GLSL 1.20 with the shape functions. */
    public static String analyticFill(String name) {
        return "#version 120\n" + LIBRARY + source(name);
    }

    /** The legacy shadow fragment stage. */
    public static String analyticShadow() {
        return analyticFill("shadow.frag");
    }

    /** A GLSL 1.50 fragment stage with the shape functions. */
    public static String shapeProgram(String name) {
        return "#version 150\n" + LIBRARY + source(name);
    }

    /** The fragment stage matching the pearl or blaze3d vertex stage. */
    public static String deferredShapes(boolean pearl) {
        return (pearl ? "#version 450\n" : "#version 330\n") + LIBRARY + varyings(pearl, "in")
                + source("deferred-fill.frag");
    }

    private static String varyings(boolean pearl, String direction) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < VARYINGS.length; i++) {
            if (pearl) out.append("layout(location = ").append(i).append(") ");
            out.append(VARYINGS[i][0]).append(direction).append(' ').append(VARYINGS[i][1]).append(' ')
                    .append(VARYINGS[i][2]).append(";\n");
        }
        return out.toString();
    }
}

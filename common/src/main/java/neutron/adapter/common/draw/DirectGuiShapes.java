/*
 * Draws rounded fills, rings and blurred shadows directly through OpenGL. fill and shadow pack
 * their shape into one shared draw call, which builds a Device on first use. The Device loads the
 * host render-system and GL33C classes by reflection, then compiles and links the shape program.
 * Each draw reads the host's current projection and model-view matrices, saves GL state, issues a
 * four-vertex strip and restores that state. Any reflective or runtime failure disables the class
 * for good, and close frees the program and VAO so the next draw rebuilds them.
 */
package neutron.adapter.common.draw;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import neutron.core.render.UiFill;
import neutron.core.render.UiShaders;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;

/**
 * One GL33C immediate-renderer for every loader-neutral analytic GUI shape.
 *
 * Live Blaze3D and LWJGL methods are bound through reflection. Each
 * invocation saves and restores the current program, VAO, blend state,
 * depth, and cull around drawing with the extractor's affine transform.
 */
public final class DirectGuiShapes {
    private static final System.Logger LOG = System.getLogger(DirectGuiShapes.class.getName());

    /**
     * GL enum values for glCreateShader, glGetShaderi, glGetProgrami, glGetInteger and
     * glIsEnabled, passed as plain ints because the Gl proxy takes ints.
     */
    private static final int VERTEX_SHADER = 0x8B31;
    private static final int FRAGMENT_SHADER = 0x8B30;
    private static final int COMPILE_STATUS = 0x8B81;
    private static final int LINK_STATUS = 0x8B82;
    private static final int PROGRAM = 0x8B8D;
    private static final int VERTEX_ARRAY = 0x85B5;
    private static final int DEPTH = 0x0B71;
    private static final int CULL = 0x0B44;
    private static final int BLEND = 0x0BE2;
    private static final int SRC_RGB = 0x80C9;
    private static final int DST_RGB = 0x80C8;
    private static final int SRC_ALPHA = 0x80CB;
    private static final int DST_ALPHA = 0x80CA;
    private static final int EQUATION_RGB = 0x8009;
    private static final int EQUATION_ALPHA = 0x883D;
    private static final int ADD = 0x8006;
    private static final int SRC_OVER = 0x0302;
    private static final int ONE_MINUS_SRC_ALPHA = 0x0303;
    private static final int TRIANGLE_STRIP = 0x0005;

    /**
     * Sent as the HostPose uniform when draw receives no incoming matrix, so the host transform
     * has no effect in the shader.
     */
    private static final float[] IDENTITY = {
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f,
    };

    private final ClassLoader loader;
    /**
     * Scratch buffers refilled from the host matrices on every draw and shared across calls, so
     * draws must not overlap.
     */
    private final float[] projection = new float[16];
    private final float[] modelView = new float[16];
    private final float[] hostPose = new float[16];
    /**
     * Created by the first draw and cleared by close; null means the next draw builds a new
     * program and VAO.
     */
    private Device device;
    /**
     * Set by the first failure and never reset, not even by close, so later fill and shadow calls
     * return false without touching GL.
     */
    private boolean unavailable;

    public DirectGuiShapes(ClassLoader loader) { this.loader = loader; }

    /** Draw one shared shape description through its owned fragment form. */
    public boolean fill(
        UiSubmission.Pose pose, double scale, Object incoming, UiFill fill
    ) {
        // Mode bit 1 selects the hue form and bit 2 the ring form, so a hue ring sends mode 3 and
        // a plain fill sends 0. Padding is fixed at 1 and ringWidth travels in the detail slot.
        // Returns false when the pipeline is unavailable.
        return draw(
            pose, scale, incoming, fill.left, fill.top, fill.width, fill.height,
            1f, fill.radius, fill.ringWidth, fill.argb,
            (fill.hue ? 1 : 0) | (fill.ring ? 2 : 0)
        );
    }

    public boolean shadow(
        UiSubmission.Pose pose, double scale, Object incoming, UiShadow shadow
    ) {
        // Shadows use mode 4 with color 0, padding twice the blur, blur as the radius and alpha in
        // the detail slot; blur 3 sends Padding 6 and Radius 3.
        return draw(
            pose, scale, incoming, shadow.x, shadow.y, shadow.width, shadow.height,
            2f * shadow.blur, shadow.blur, shadow.alpha, 0, 4
        );
    }

    /**
     * Shared path for both shapes. It builds the Device on the first call, copies the host
     * projection and model-view into the scratch arrays, and converts incoming through the same
     * get(float[]) method when it is given.
     */
    private boolean draw(
        UiSubmission.Pose pose, double scale, Object incoming,
        float x, float y, float w, float h, float spread, float radius,
        float detail, int color, int mode
    ) {
        if (unavailable) return false;
        try {
            if (device == null) device = new Device(loader);
            device.matrix(device.projectionMatrix.invoke(null), projection);
            device.matrix(device.modelViewMatrix.invoke(null), modelView);
            if (incoming != null) device.matrix(incoming, hostPose);
            device.draw(
                pose, scale, projection, modelView,
                incoming == null ? IDENTITY : hostPose, x, y, w, h,
                spread, radius, detail, color, mode
            );
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure disables the renderer permanently, whether it comes from the Device
            // constructor or from a GL call through the proxy. Because later calls stop at the
            // flag check, the warning is logged once.
            unavailable = true;
            LOG.log(
                System.Logger.Level.WARNING,
                "Immediate analytic GUI pipeline unavailable",
                e
            );
            return false;
        }
    }

    /** GL context thread only; after this point the renderer may reselect. */
    public void close() {
        // Nothing to free if no Device was ever built; the unavailable flag is left unchanged.
        if (device == null) return;
        device.gl.glDeleteVertexArrays(device.vao);
        device.gl.glDeleteProgram(device.program);
        device = null;
    }

    /**
     * Each method must match a GL33C static method by name and exact parameter types, or the
     * Device constructor throws NoSuchMethodException.
     */
    private interface Gl {
        int glCreateShader(int type);
        void glShaderSource(int shader, CharSequence source);
        void glCompileShader(int shader);
        int glGetShaderi(int shader, int pname);
        String glGetShaderInfoLog(int shader);
        void glDeleteShader(int shader);
        int glCreateProgram();
        void glAttachShader(int program, int shader);
        void glLinkProgram(int program);
        int glGetProgrami(int program, int pname);
        String glGetProgramInfoLog(int program);
        void glDeleteProgram(int program);
        int glGenVertexArrays();
        void glBindVertexArray(int array);
        void glDeleteVertexArrays(int array);
        int glGetUniformLocation(int program, CharSequence name);
        void glUseProgram(int program);
        void glUniformMatrix4fv(
            int location, boolean transpose, float[] values
        );
        void glUniform3f(int location, float v0, float v1, float v2);
        void glUniform4f(
            int location, float v0, float v1, float v2, float v3
        );
        void glUniform1f(int location, float v0);
        void glUniform1i(int location, int v0);
        int glGetInteger(int pname);
        boolean glIsEnabled(int cap);
        void glDisable(int cap);
        void glEnable(int cap);
        void glBlendEquationSeparate(int modeRgb, int modeAlpha);
        void glBlendFuncSeparate(
            int srcRgb, int dstRgb, int srcAlpha, int dstAlpha
        );
        void glDrawArrays(int mode, int first, int count);
    }

    /**
     * Owns the linked program, a VAO with no buffers and the uniform locations, all resolved once
     * in the constructor on the GL context.
     */
    private static final class Device {
        private final Gl gl;
        private final int program;
        private final int vao;
        /**
         * Static render-system getters; getMatrix copies a matrix returned by either of them, or
         * the incoming one, into a float[16].
         */
        private final Method projectionMatrix;
        private final Method modelViewMatrix;
        private final Method getMatrix;
        /**
         * Uniform locations looked up by name after linking; a name the program does not use
         * yields -1, and GL ignores uniform calls at -1.
         */
        private final int proj;
        private final int view;
        private final int host;
        private final int poseX;
        private final int poseY;
        private final int rect;
        private final int padding;
        private final int shapeRadius;
        private final int shapeDetail;
        private final int tint;
        private final int mode;

        Device(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> renderSystem = loader.loadClass(
                "com.mojang.blaze3d.systems.RenderSystem"
            );
            projectionMatrix = renderSystem.getMethod("getProjectionMatrix");
            modelViewMatrix = renderSystem.getMethod("getModelViewMatrix");
            // getMatrix is resolved on the projection getter's return type only, yet it is invoked
            // on the model-view and incoming matrices too. All three must therefore share that
            // type, or invoke throws IllegalArgumentException.
            getMatrix = projectionMatrix.getReturnType()
                .getMethod("get", float[].class);
            HashMap<Method, Method> bindings = new HashMap<>();
            Class<?> glType = loader.loadClass("org.lwjgl.opengl.GL33C");
            // Every Gl method is resolved up front, so a missing GL33C method fails construction
            // rather than a later draw.
            for (Method method : Gl.class.getDeclaredMethods()) {
                bindings.put(
                    method,
                    glType.getMethod(
                        method.getName(), method.getParameterTypes()
                    )
                );
            }
            // Forwards each call to the matching static method with a null receiver; unwrapping
            // InvocationTargetException makes the logged cause the GL method's own exception.
            gl = (Gl) Proxy.newProxyInstance(
                Gl.class.getClassLoader(), new Class<?>[] {Gl.class},
                (proxy, invoked, args) -> {
                    try { return bindings.get(invoked).invoke(null, args); }
                    catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            );
            // Linking must come before the uniform lookups, which need the program id.
            program = link();
            vao = gl.glGenVertexArrays();
            proj = location("Projection");
            view = location("ModelView");
            host = location("HostPose");
            poseX = location("PoseX");
            poseY = location("PoseY");
            rect = location("Rect");
            padding = location("Padding");
            shapeRadius = location("Radius");
            shapeDetail = location("Detail");
            tint = location("Tint");
            mode = location("Mode");
        }

        private void matrix(Object value, float[] output)
            throws ReflectiveOperationException {
            getMatrix.invoke(value, new Object[] {output});
        }

        private int location(String name) {
            return gl.glGetUniformLocation(program, name);
        }

        /**
         * Returns the shader id when the compile status is nonzero; otherwise reads the info log,
         * deletes the shader and throws with that log.
         */
        private int compile(int stage, String source) {
            int shader = gl.glCreateShader(stage);
            gl.glShaderSource(shader, source);
            gl.glCompileShader(shader);
            if (gl.glGetShaderi(shader, COMPILE_STATUS) != 0) return shader;
            String log = gl.glGetShaderInfoLog(shader);
            gl.glDeleteShader(shader);
            throw new IllegalStateException(
                "GUI shader compilation failed: " + log
            );
        }

        private int link() {
            // The vertex stage is compiled before the try; if it throws, nothing has been created
            // yet to clean up.
            int vertex = compile(
                VERTEX_SHADER, UiShaders.source("direct-shape.vert")
            );
            // Zero marks a stage or program not yet created, so the cleanup below skips it.
            int fragment = 0;
            int linked = 0;
            try {
                fragment = compile(
                    FRAGMENT_SHADER,
                    UiShaders.shapeProgram("direct-shape.frag")
                );
                linked = gl.glCreateProgram();
                gl.glAttachShader(linked, vertex);
                gl.glAttachShader(linked, fragment);
                gl.glLinkProgram(linked);
                if (gl.glGetProgrami(linked, LINK_STATUS) == 0) {
                    throw new IllegalStateException(
                        "GUI shader link failed: "
                            + gl.glGetProgramInfoLog(linked)
                    );
                }
                return linked;
            } catch (RuntimeException | Error e) {
                // On a failed fragment compile or link, the partly built program is deleted before
                // the exception is rethrown.
                if (linked != 0) gl.glDeleteProgram(linked);
                throw e;
            } finally {
                // Both shaders are deleted whether or not linking succeeded; once attached, GL
                // keeps them alive until the program is deleted.
                if (fragment != 0) gl.glDeleteShader(fragment);
                gl.glDeleteShader(vertex);
            }
        }

        private void draw(
            UiSubmission.Pose pose, double scale, float[] projection,
            float[] modelView, float[] incoming, float x, float y,
            float w, float h, float spread, float radius, float detail,
            int color, int modeValue
        ) {
            // Snapshot of everything the draw overrides: program, VAO, depth, cull, blend enable,
            // blend factors and blend equations.
            int oldProgram = gl.glGetInteger(PROGRAM);
            int oldVao = gl.glGetInteger(VERTEX_ARRAY);
            boolean depth = gl.glIsEnabled(DEPTH);
            boolean cull = gl.glIsEnabled(CULL);
            boolean blend = gl.glIsEnabled(BLEND);
            int sr = gl.glGetInteger(SRC_RGB);
            int dr = gl.glGetInteger(DST_RGB);
            int sa = gl.glGetInteger(SRC_ALPHA);
            int da = gl.glGetInteger(DST_ALPHA);
            int eqRgb = gl.glGetInteger(EQUATION_RGB);
            int eqAlpha = gl.glGetInteger(EQUATION_ALPHA);

            try {
                // Depth and cull are turned off only if they were on, and blend on only if it was
                // off, so the finally undoes exactly the flags changed here.
                if (depth) gl.glDisable(DEPTH);
                if (cull) gl.glDisable(CULL);
                if (!blend) gl.glEnable(BLEND);
                gl.glBlendEquationSeparate(ADD, ADD);
                gl.glBlendFuncSeparate(
                    SRC_OVER, ONE_MINUS_SRC_ALPHA, 1, ONE_MINUS_SRC_ALPHA
                );

                // The VAO has no buffers attached, so the four-vertex strip drawn below carries no
                // vertex attributes.
                gl.glBindVertexArray(vao);
                gl.glUseProgram(program);
                gl.glUniformMatrix4fv(proj, false, projection);
                gl.glUniformMatrix4fv(view, false, modelView);
                gl.glUniformMatrix4fv(host, false, incoming);
                // Both affine rows of the GUI pose are divided by scale, so with scale 2 a
                // translation dx of 100 reaches the shader as 50.
                gl.glUniform3f(
                    poseX,
                    (float) (pose.xx() / scale),
                    (float) (pose.xy() / scale),
                    (float) (pose.dx() / scale)
                );
                gl.glUniform3f(
                    poseY,
                    (float) (pose.yx() / scale),
                    (float) (pose.yy() / scale),
                    (float) (pose.dy() / scale)
                );
                gl.glUniform4f(rect, x, y, w, h);
                gl.glUniform1f(padding, spread);
                gl.glUniform1f(shapeRadius, radius);
                gl.glUniform1f(shapeDetail, detail);
                // Unpacks argb into 0 to 1 channels in r, g, b, a order, so 0x80FF0000 gives (1,
                // 0, 0, about 0.5); the unsigned shift keeps alpha positive.
                gl.glUniform4f(
                    tint,
                    ((color >>> 16) & 0xff) / 255f,
                    ((color >>> 8) & 0xff) / 255f,
                    (color & 0xff) / 255f,
                    (color >>> 24) / 255f
                );
                gl.glUniform1i(mode, modeValue);
                gl.glDrawArrays(TRIANGLE_STRIP, 0, 4);
            } finally {
                // Runs even when a GL call above throws, putting back the program, VAO, blend
                // factors, equations and enable flags saved at the start.
                gl.glUseProgram(oldProgram);
                gl.glBindVertexArray(oldVao);
                gl.glBlendFuncSeparate(sr, dr, sa, da);
                gl.glBlendEquationSeparate(eqRgb, eqAlpha);
                if (!blend) gl.glDisable(BLEND);
                if (cull) gl.glEnable(CULL);
                if (depth) gl.glEnable(DEPTH);
            }
        }
    }
}

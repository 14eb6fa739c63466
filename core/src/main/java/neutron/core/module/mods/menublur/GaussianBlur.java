/*
 * Blurs the pixels inside the current viewport and blends the result back over them with a tint
 * and an opacity, in two separable passes. draw first checks that the bound framebuffer can be
 * copied from and saves GL state. It then copies the viewport into worldTexture and filters it
 * horizontally into horizontalTexture through a private framebuffer. Last, it filters that result
 * vertically while blending into the original framebuffer. The textures, framebuffer and program
 * are created on the first draw and kept until close, and kernel uniforms are re-sent only when
 * the radius changes.
 */
package neutron.core.module.mods.menublur;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLContext;

/** Renders a linearly filtered, full-screen Gaussian blur and tint into the currently bound framebuffer. */
final class GaussianBlur implements AutoCloseable {
    /**
     * The quad corners are already in clip space, so gl_Position takes the raw vertex, and uv maps
     * the range -1..1 onto 0..1 texture coordinates.
     */
    private static final String VERTEX_SOURCE =
        "#version 120\n" +
            "varying vec2 uv;\n" +
            "void main() {\n" +
            "    gl_Position = gl_Vertex;\n" +
            "    uv = gl_Vertex.xy * 0.5 + 0.5;\n" +
            "}\n";
    /**
     * Each pair holds a texel distance and a weight. Sampling at the fractional distance with
     * linear filtering blends two neighbouring texels in one fetch, and each tap is mirrored on
     * both sides of the centre. The loop bound stays the constant MAX_PAIRS and breaks at
     * pairCount. tint.a sets how far the blurred colour moves toward tint.rgb, and opacity becomes
     * the output alpha used by blending.
     */
    private static final String FRAGMENT_SOURCE =
        "#version 120\n" +
            "uniform sampler2D image;\n" +
            "uniform vec2 texelStep;\n" +
            "uniform float opacity;\n" +
            "uniform vec4 tint;\n" +
            "uniform float centerWeight;\n" +
            "uniform int pairCount;\n" +
            "uniform vec2 pairs[" + GaussianKernel.MAX_PAIRS + "];\n" +
            "varying vec2 uv;\n" +
            "void main() {\n" +
            "    vec3 rgb = texture2D(image, uv).rgb * centerWeight;\n" +
            "    for (int i = 0; i < " + GaussianKernel.MAX_PAIRS + "; ++i) {\n" +
            "        if (i >= pairCount) break;\n" +
            "        vec2 offset = texelStep * pairs[i].x;\n" +
            "        rgb += (texture2D(image, uv + offset).rgb\n" +
            "                + texture2D(image, uv - offset).rgb) * pairs[i].y;\n" +
            "    }\n" +
            "    gl_FragColor = vec4(mix(rgb, tint.rgb, tint.a), opacity);\n" +
            "}\n";

    /**
     * Sized 16 because LWJGL's glGetInteger buffer overload requires that capacity, although only
     * the four viewport values are read.
     */
    private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    /**
     * Holds at most MAX_PAIRS distance/weight pairs; a kernel with more pairs (radius above 20)
     * makes put throw BufferOverflowException.
     */
    private final FloatBuffer taps = BufferUtils.createFloatBuffer(2 * GaussianKernel.MAX_PAIRS);

    /**
     * True when neither OpenGL 3.0 nor ARB framebuffer objects exist, so every framebuffer call
     * uses the EXT entry points; recomputed at the start of each draw.
     */
    private boolean extFramebuffer;

    private int framebuffer;
    private int worldTexture;
    private int horizontalTexture;
    /**
     * Size both textures were last allocated at; zero before the first capture and after close,
     * which forces reallocation.
     */
    private int width;
    private int height;

    private int program;
    private int imageUniform;
    private int opacityUniform;
    private int tintUniform;
    private int stepUniform;
    private int centerUniform;
    private int pairsUniform;
    private int pairCountUniform;

    /**
     * Radius whose weights are currently stored in the program's uniforms, compared in useKernel
     * to skip re-uploading.
     */
    private int kernelRadius;

    /**
     * radius is passed to GaussianKernel, opacity is the alpha of the blurred layer, and tint is
     * packed ARGB. Silently returns without drawing when the bound framebuffer cannot be copied,
     * but throws when the context lacks the required features.
     */
    void draw(int radius, float opacity, int tint) {
        final ContextCapabilities caps = GLContext.getCapabilities();
        extFramebuffer = !caps.OpenGL30 && !caps.GL_ARB_framebuffer_object;

        if (!caps.OpenGL21 || extFramebuffer && !caps.GL_EXT_framebuffer_object)
            throw new IllegalStateException("Menu Blur requires OpenGL 2.1 and framebuffer objects");

        // Bindings are read before anything changes so they can be restored afterwards.
        final int previousFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        final int drawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        // Without EXT blit support the separate read binding can't be queried, so the check is skipped
        if ((!extFramebuffer || caps.GL_EXT_framebuffer_blit)
            && previousFramebuffer != GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING))
            return;
        // Pixels are copied from the read buffer and drawn to the draw buffer, so the pass runs
        // only when both name the same, existing buffer.
        if (drawBuffer == GL11.GL_NONE || drawBuffer != GL11.glGetInteger(GL11.GL_READ_BUFFER))
            return;
        // Multisampled framebuffer objects are skipped; the default framebuffer (0) is not tested.
        if (previousFramebuffer != 0 && GL11.glGetInteger(GL13.GL_SAMPLE_BUFFERS) != 0)
            return;

        // The blurred region is exactly the current viewport, with x and y as its lower-left
        // corner in window pixels.
        GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
        final int x = viewport.get(0);
        final int y = viewport.get(1);
        final int width = viewport.get(2);
        final int height = viewport.get(3);
        if (width <= 0 || height <= 0)
            return;

        // The program and sampler bindings are not on the attribute stack, so they are saved here
        // and restored by hand in finally.
        final int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousSampler = 0;
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // A sampler bound to unit 0 would override the textures' linear filtering and edge
            // clamping, so it is unbound for the draw and rebound afterwards.
            if (caps.OpenGL33 || caps.GL_ARB_sampler_objects) {
                previousSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                if (previousSampler != 0)
                    GL33.glBindSampler(0, 0);
            }

            // Order matters: prepareState resets pixel transfer before captureWorld copies, and
            // useKernel leaves the program bound before filter sets per-pass uniforms.
            prepareState(caps);
            captureWorld(x, y, width, height);
            useKernel(radius);

            // Horizontal pass: worldTexture is stepped one texel along x and written into
            // horizontalTexture without blending; opacity 1 and tint 0 leave colours unchanged.
            bindFramebuffer(framebuffer);
            GL11.glViewport(0, 0, this.width, this.height);
            GL11.glColorMask(true, true, true, true);
            GL11.glDisable(GL11.GL_BLEND);
            filter(worldTexture, 1.0F / this.width, 0.0F, 1.0F, 0);

            // Vertical pass: horizontalTexture is stepped along y and blended into the original
            // viewport by opacity; alpha writes are masked so the destination keeps its alpha.
            bindFramebuffer(previousFramebuffer);
            GL11.glViewport(x, y, this.width, this.height);
            GL11.glColorMask(true, true, true, false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            filter(horizontalTexture, 0.0F, 1.0F / this.height, opacity, tint);
        } finally {
            // Runs on success and on any exception, so the caller's framebuffer, sampler, program
            // and attribute state come back even if allocation or compilation throws.
            bindFramebuffer(previousFramebuffer);
            if (previousSampler != 0)
                GL33.glBindSampler(0, previousSampler);
            GL20.glUseProgram(previousProgram);
            GL11.glPopAttrib();
        }
    }

    /**
     * Disables tests and per-fragment effects that could reject, alter or dither the full-screen
     * quads. Also resets pixel-transfer scale, bias and colour mapping, which would otherwise
     * change the values glCopyTexImage2D copies. The glPopAttrib in draw undoes all of it.
     */
    private static void prepareState(ContextCapabilities caps) {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
        GL11.glDisable(GL11.GL_POLYGON_SMOOTH);
        GL11.glDisable(GL11.GL_POLYGON_STIPPLE);
        GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE);
        GL11.glDisable(GL13.GL_SAMPLE_ALPHA_TO_ONE);
        GL11.glDisable(GL13.GL_SAMPLE_COVERAGE);
        GL11.glDisable(GL11.GL_DITHER);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
        // GL_FRAMEBUFFER_SRGB exists only with OpenGL 3.0 or one of these extensions; disabling it
        // stops linear-to-sRGB conversion of the written colours.
        if (caps.OpenGL30 || caps.GL_ARB_framebuffer_sRGB || caps.GL_EXT_framebuffer_sRGB)
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);

        GL11.glPixelTransferi(GL11.GL_MAP_COLOR, GL11.GL_FALSE);
        GL11.glPixelTransferf(GL11.GL_RED_SCALE, 1.0F);
        GL11.glPixelTransferf(GL11.GL_GREEN_SCALE, 1.0F);
        GL11.glPixelTransferf(GL11.GL_BLUE_SCALE, 1.0F);
        GL11.glPixelTransferf(GL11.GL_RED_BIAS, 0.0F);
        GL11.glPixelTransferf(GL11.GL_GREEN_BIAS, 0.0F);
        GL11.glPixelTransferf(GL11.GL_BLUE_BIAS, 0.0F);
    }

    /**
     * When the size matches, only worldTexture is refreshed from the viewport. Otherwise both
     * textures are reallocated from the same pixels, horizontalTexture is attached and checked for
     * completeness, and only then is the size stored, so a failed allocation is retried on the
     * next draw. A resize from 1920x1080 to 1280x720 takes this path once; later frames take the
     * sub-image copy.
     */
    private void captureWorld(int x, int y, int width, int height) {
        if (worldTexture == 0) {
            worldTexture = createTexture();
            horizontalTexture = createTexture();
            framebuffer = extFramebuffer ? EXTFramebufferObject.glGenFramebuffersEXT() : GL30.glGenFramebuffers();
            if (framebuffer == 0)
                throw new IllegalStateException("Could not create the Menu Blur framebuffer");
        }

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, worldTexture);
        if (this.width == width && this.height == height) {
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, this.width, this.height);
            return;
        }

        copyTexture(x, y, width, height);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, horizontalTexture);
        copyTexture(x, y, width, height);

        // Saved and restored in finally so the caller's binding returns even when the completeness
        // check throws.
        final int previousFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        bindFramebuffer(framebuffer);
        try {
            if (extFramebuffer)
                EXTFramebufferObject.glFramebufferTexture2DEXT(GL30.GL_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, horizontalTexture, 0);
            else
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
                    GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, horizontalTexture, 0);

            final int status = extFramebuffer
                ? EXTFramebufferObject.glCheckFramebufferStatusEXT(GL30.GL_FRAMEBUFFER)
                : GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("Menu Blur framebuffer incomplete: " + status);
        } finally {
            bindFramebuffer(previousFramebuffer);
        }

        this.width = width;
        this.height = height;
    }

    private void bindFramebuffer(int framebuffer) {
        if (extFramebuffer)
            EXTFramebufferObject.glBindFramebufferEXT(GL30.GL_FRAMEBUFFER, framebuffer);
        else
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
    }

    /**
     * Linear filtering lets one shader tap average two texels, and edge clamping keeps taps near
     * the border from wrapping to the opposite side.
     */
    private static int createTexture() {
        final int texture = GL11.glGenTextures();
        if (texture == 0)
            throw new IllegalStateException("Could not create a Menu Blur texture");

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        return texture;
    }

    /**
     * Reads back the level size because a failed allocation inside glCopyTexImage2D does not
     * throw; a size mismatch is turned into an exception.
     */
    private static void copyTexture(int x, int y, int width, int height) {
        GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, x, y, width, height, 0);
        if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) != width
            || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) != height)
            throw new IllegalStateException("Could not allocate a Menu Blur texture");
    }

    /**
     * Uniform locations are looked up once with the program, and "pairs[0]" gives the base
     * location for the whole array. The uniforms persist in the program, so the kernel is rebuilt
     * and sent only when radius differs from kernelRadius.
     */
    private void useKernel(int radius) {
        if (program == 0) {
            program = createProgram();
            imageUniform = GL20.glGetUniformLocation(program, "image");
            opacityUniform = GL20.glGetUniformLocation(program, "opacity");
            tintUniform = GL20.glGetUniformLocation(program, "tint");
            stepUniform = GL20.glGetUniformLocation(program, "texelStep");
            centerUniform = GL20.glGetUniformLocation(program, "centerWeight");
            pairCountUniform = GL20.glGetUniformLocation(program, "pairCount");
            pairsUniform = GL20.glGetUniformLocation(program, "pairs[0]");
        }

        GL20.glUseProgram(program);
        if (kernelRadius == radius)
            return;

        final GaussianKernel kernel = new GaussianKernel(radius);
        // clear then flip leaves the limit at the kernel's float count, so glUniform2 sends
        // exactly that many vec2 entries and no stale values.
        taps.clear();
        taps.put(kernel.pairs);
        taps.flip();
        GL20.glUniform2(pairsUniform, taps);
        GL20.glUniform1i(pairCountUniform, kernel.pairs.length / 2);
        GL20.glUniform1f(centerUniform, kernel.center);
        // Points the sampler at texture unit 0, the unit draw makes active.
        GL20.glUniform1i(imageUniform, 0);
        kernelRadius = radius;
    }

    /**
     * Sets the per-pass uniforms, then draws a quad spanning clip space -1..1 so each viewport
     * pixel runs the shader once. tint is unpacked as ARGB, with >>> keeping alpha unsigned:
     * 0x80FF0000 gives rgb (1, 0, 0) mixed in by 128/255, about 0.5.
     */
    private void filter(int texture, float stepX, float stepY, float opacity, int tint) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL20.glUniform2f(stepUniform, stepX, stepY);
        GL20.glUniform1f(opacityUniform, opacity);
        GL20.glUniform4f(tintUniform,
            (tint >> 16 & 0xFF) / 255.0F,
            (tint >> 8 & 0xFF) / 255.0F,
            (tint & 0xFF) / 255.0F,
            (tint >>> 24) / 255.0F);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(-1.0F, -1.0F);
        GL11.glVertex2f(1.0F, -1.0F);
        GL11.glVertex2f(1.0F, 1.0F);
        GL11.glVertex2f(-1.0F, 1.0F);
        GL11.glEnd();
    }

    /**
     * Shader objects are deleted whatever happens, and the program too unless linking succeeded,
     * so a failure leaves no objects behind and the next draw tries again.
     */
    private static int createProgram() {
        final int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX_SOURCE);
        int fragment = 0;
        int program = 0;
        boolean success = false;
        try {
            fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT_SOURCE);
            program = GL20.glCreateProgram();
            if (program == 0)
                throw new IllegalStateException("Could not create the Menu Blur shader program");

            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
                throw new IllegalStateException("Menu Blur shader link failed: "
                    + GL20.glGetProgramInfoLog(program, 1024));
            GL20.glDetachShader(program, vertex);
            GL20.glDetachShader(program, fragment);
            success = true;
            return program;
        } finally {
            if (!success && program != 0)
                GL20.glDeleteProgram(program);
            if (fragment != 0)
                GL20.glDeleteShader(fragment);
            GL20.glDeleteShader(vertex);
        }
    }

    /**
     * Returns a compiled shader, or deletes it and throws with up to 1024 characters of the
     * compile log.
     */
    private static int compile(int type, String source) {
        final int shader = GL20.glCreateShader(type);
        if (shader == 0)
            throw new IllegalStateException("Could not create a Menu Blur shader");

        boolean success = false;
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
                throw new IllegalStateException("Menu Blur shader compile failed: "
                    + GL20.glGetShaderInfoLog(shader, 1024));
            success = true;
            return shader;
        } finally {
            if (!success)
                GL20.glDeleteShader(shader);
        }
    }

    /**
     * Chooses EXT or core deletion by extFramebuffer from the last draw, then zeroes every handle,
     * the size and kernelRadius, so a later draw recreates everything and re-uploads the kernel.
     */
    @Override
    public void close() {
        if (framebuffer != 0) {
            if (extFramebuffer)
                EXTFramebufferObject.glDeleteFramebuffersEXT(framebuffer);
            else
                GL30.glDeleteFramebuffers(framebuffer);
        }
        if (worldTexture != 0)
            GL11.glDeleteTextures(worldTexture);
        if (horizontalTexture != 0)
            GL11.glDeleteTextures(horizontalTexture);
        if (program != 0)
            GL20.glDeleteProgram(program);

        program = 0;
        horizontalTexture = 0;
        worldTexture = 0;
        framebuffer = 0;
        kernelRadius = 0;
        width = 0;
        height = 0;
    }
}

/*
 * Color-grades whatever is already drawn in the current viewport. draw copies the viewport's color
 * buffer into a texture, then redraws the viewport as one quad through a shader that adjusts
 * saturation, hue, contrast and brightness from that copy. The texture, its size and the shader
 * program are built lazily on the first draw, reused afterwards, and freed by release. Each draw
 * saves and restores the attribute stack and the current program, so the caller's GL state comes
 * back unchanged.
 */
package neutron.core.module.mods.colorsaturation;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GLContext;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;

final class WorldColorPass {

	/**
	 * Vertices go straight to clip space, so the -1..1 quad fills the viewport, and the 0.5 scale
	 * and 0.5 offset map those corners to 0..1 texture coordinates.
	 */
	private static final String VERTEX_SOURCE =
		"#version 120\n" +
		"varying vec2 uv;\n" +
		"void main() {\n" +
		"    gl_Position = gl_Vertex;\n" +
		"    uv = gl_Vertex.xy * 0.5 + 0.5;\n" +
		"}\n";

	/**
	 * Saturation mixes toward Rec. 709 luma, where 0 gives gray and 1 leaves the color unchanged.
	 * The hue step rotates each color about the gray axis, 1/√3 per channel, using the cos and sin
	 * it is given. Contrast then scales around 0.5 and brightness multiplies, so a channel of 0.7
	 * with contrast 2 and brightness 1 becomes 0.9.
	 */
	private static final String FRAGMENT_SOURCE =
		"#version 120\n" +
		"uniform sampler2D worldImage;\n" +
		"uniform vec3 adjustments;\n" +
		"uniform vec2 hueRotation;\n" +
		"varying vec2 uv;\n" +
		"void main() {\n" +
		"    vec3 rgb = texture2D(worldImage, uv).rgb;\n" +
		"    float luma = dot(rgb, vec3(0.2126, 0.7152, 0.0722));\n" +
		"    rgb = mix(vec3(luma), rgb, adjustments.x);\n" +
		"    vec3 axis = vec3(0.577350269);\n" +
		"    vec3 neutral = axis * dot(axis, rgb);\n" +
		"    rgb += (rgb - neutral) * (hueRotation.x - 1.0) + cross(axis, rgb) * hueRotation.y;\n" +
		"    rgb = ((rgb - 0.5) * adjustments.y + 0.5) * adjustments.z;\n" +
		"    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);\n" +
		"}\n";

	private IntBuffer viewport;
	private int texture;
	/**
	 * Stays 0 until the first capture, so the first capture always allocates storage.
	 */
	private int width;
	private int height;
	private int program;
	private int adjustmentsLocation;
	private int hueLocation;

	/**
	 * Returns without drawing when the viewport has a negative origin or no area, or when the
	 * color buffer cannot be copied.
	 */
	void draw(float saturation, float contrast, float brightness, float hueTurns) {
		ContextCapabilities caps = GLContext.getCapabilities();
		if (!caps.OpenGL21) {
			throw new IllegalStateException("Color Saturation requires OpenGL 2.1");
		}

		if (viewport == null) viewport = BufferUtils.createIntBuffer(16);
		glGetInteger(GL_VIEWPORT, viewport);

		int x = viewport.get(0), y = viewport.get(1);
		int frameWidth = viewport.get(2), frameHeight = viewport.get(3);
		if (x < 0 || y < 0 || frameWidth <= 0 || frameHeight <= 0 || !canCopyColorBuffer(caps)) return;

		// The program binding is not on the attribute stack, so it is saved here and restored in
		// finally.
		int previousProgram = glGetInteger(GL_CURRENT_PROGRAM);
		glPushAttrib(GL_ALL_ATTRIB_BITS);
		try {
			glActiveTexture(GL_TEXTURE0);
			if (program == 0) {
				program = createProgram();
				glUseProgram(program);
				// The sampler keeps unit 0, made active above, for the program's whole life, so it
				// is set only once.
				glUniform1i(glGetUniformLocation(program, "worldImage"), 0);
				adjustmentsLocation = glGetUniformLocation(program, "adjustments");
				hueLocation = glGetUniformLocation(program, "hueRotation");
			} else {
				glUseProgram(program);
			}

			// This must come before drawQuad, which overwrites the pixels being copied.
			capture(x, y, frameWidth, frameHeight);
			glUniform3f(adjustmentsLocation, saturation, contrast, brightness);
			// A hueTurns of 0.25 gives π/2, sent as cos 0 and sin 1.
			double radians = hueTurns * (Math.PI * 2.0D);
			glUniform2f(hueLocation, (float)Math.cos(radians), (float)Math.sin(radians));
			drawQuad();
		} finally {
			glUseProgram(previousProgram);
			glPopAttrib();
		}
	}

	private static boolean canCopyColorBuffer(ContextCapabilities caps) {
		int drawBuffer = glGetInteger(GL_DRAW_BUFFER);
		if (drawBuffer == GL_NONE || drawBuffer != glGetInteger(GL_READ_BUFFER)) return false;

		int framebuffer = 0;
		// Where read and draw framebuffers bind separately, they must match. With none of these
		// extensions, framebuffer stays 0, the default framebuffer.
		if (caps.OpenGL30 || caps.GL_ARB_framebuffer_object || caps.GL_EXT_framebuffer_blit) {
			framebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
			if (framebuffer != glGetInteger(GL_READ_FRAMEBUFFER_BINDING)) return false;
		} else if (caps.GL_EXT_framebuffer_object) {
			framebuffer = glGetInteger(EXTFramebufferObject.GL_FRAMEBUFFER_BINDING_EXT);
		}

		// A multisampled framebuffer cannot be copied into the texture.
		return framebuffer == 0 || glGetInteger(GL_SAMPLE_BUFFERS) == 0;
	}

	private void capture(int x, int y, int frameWidth, int frameHeight) {
		// The default min filter needs mipmaps, which this texture never gets.
		if (texture == 0) {
			texture = glGenTextures();
			if (texture == 0) throw new IllegalStateException("Could not create the Color Saturation capture texture");
			glBindTexture(GL_TEXTURE_2D, texture);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		} else {
			glBindTexture(GL_TEXTURE_2D, texture);
		}

		// Copies pass through the pixel transfer stage, so any leftover scale, bias or color map
		// would tint the capture.
		glPixelTransferi(GL_MAP_COLOR, GL_FALSE);
		glPixelTransferf(GL_RED_SCALE, 1.0F);
		glPixelTransferf(GL_GREEN_SCALE, 1.0F);
		glPixelTransferf(GL_BLUE_SCALE, 1.0F);
		glPixelTransferf(GL_RED_BIAS, 0.0F);
		glPixelTransferf(GL_GREEN_BIAS, 0.0F);
		glPixelTransferf(GL_BLUE_BIAS, 0.0F);

		boolean resized = width != frameWidth || height != frameHeight;
		if (!resized) {
			glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
			return;
		}

		// The new storage is checked by reading back its size. The cached size changes only after
		// that check passes, so a failure is retried on the next draw.
		glCopyTexImage2D(GL_TEXTURE_2D, 0, GL_RGB8, x, y, frameWidth, frameHeight, 0);
		if (glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH) != frameWidth
			|| glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT) != frameHeight) {
			throw new IllegalStateException("Could not capture the world framebuffer for Color Saturation");
		}
		width = frameWidth;
		height = frameHeight;
	}

	/**
	 * Disables everything that could drop or blend fragments, so each pixel is replaced by the
	 * shader output; alpha is left unwritten.
	 */
	private static void drawQuad() {
		glDisable(GL_DEPTH_TEST);
		glDepthMask(false);
		glDisable(GL_STENCIL_TEST);
		glDisable(GL_ALPHA_TEST);
		glDisable(GL_SCISSOR_TEST);
		glDisable(GL_CULL_FACE);
		glDisable(GL_BLEND);
		glDisable(GL_COLOR_LOGIC_OP);
		glDisable(GL_POLYGON_SMOOTH);
		glDisable(GL_POLYGON_STIPPLE);
		glDisable(GL_SAMPLE_ALPHA_TO_COVERAGE);
		glDisable(GL_SAMPLE_COVERAGE);
		glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
		glColorMask(true, true, true, false);
		glBegin(GL_QUADS);
		glVertex2f(-1.0F, -1.0F);
		glVertex2f(1.0F, -1.0F);
		glVertex2f(1.0F, 1.0F);
		glVertex2f(-1.0F, 1.0F);
		glEnd();
	}

	/**
	 * compile deletes its own shader on failure. The finally block always frees both shaders, and
	 * frees the program too unless it linked.
	 */
	private static int createProgram() {
		int vertex = compile(GL_VERTEX_SHADER, VERTEX_SOURCE);
		int fragment = 0, program = 0;
		boolean linked = false;
		try {
			fragment = compile(GL_FRAGMENT_SHADER, FRAGMENT_SOURCE);
			program = glCreateProgram();
			if (program == 0) throw new IllegalStateException("Could not create the Color Saturation shader program");
			glAttachShader(program, vertex);
			glAttachShader(program, fragment);
			glLinkProgram(program);
			if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
				throw new IllegalStateException("Color Saturation shader link failed: "
					+ glGetProgramInfoLog(program, 1024));
			}
			glDetachShader(program, vertex);
			glDetachShader(program, fragment);
			linked = true;
			return program;
		} finally {
			if (!linked && program != 0) glDeleteProgram(program);
			if (fragment != 0) glDeleteShader(fragment);
			glDeleteShader(vertex);
		}
	}

	private static int compile(int type, String source) {
		int shader = glCreateShader(type);
		if (shader == 0) throw new IllegalStateException("Could not create a Color Saturation shader");
		boolean compiled = false;
		try {
			glShaderSource(shader, source);
			glCompileShader(shader);
			if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
				throw new IllegalStateException("Color Saturation shader compile failed: "
					+ glGetShaderInfoLog(shader, 1024));
			}
			compiled = true;
			return shader;
		} finally {
			if (!compiled) glDeleteShader(shader);
		}
	}

	/**
	 * Zeroing the handles and the size makes the next draw rebuild both.
	 */
	void release() {
		if (texture != 0) {
			glDeleteTextures(texture);
			texture = 0;
			width = height = 0;
		}
		if (program != 0) {
			glDeleteProgram(program);
			program = 0;
		}
	}
}

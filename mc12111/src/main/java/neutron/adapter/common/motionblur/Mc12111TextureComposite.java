/*
 * Adds GL 4.5 indexed enable and disable calls and a texture parameter query, all found by public
 * lookup on the given loader, to a FrameGl and the FrameComposite built on it. The frame history
 * calls supportsTexture and canSwitchProgram before it calls allocate and frame.
 */
package neutron.adapter.common.motionblur;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import neutron.adapter.common.binding.MemberBindings;

/// Owns 1.21.11 temporal textures.
final class Mc12111TextureComposite {
	private static final int SCISSOR_TEST = 0xc11;
	private final FrameGl gl;
	private final FrameComposite composite;
	private final MethodHandle enableIndexed, disableIndexed, textureParameter;

	static Mc12111TextureComposite open(final ClassLoader loader) throws ReflectiveOperationException {
		final FrameGl gl = FrameGl.open(loader);
		// Returns null when FrameGl cannot be opened. The GL class is loaded without being
		// initialised.
		return gl == null
				? null
				: new Mc12111TextureComposite(
				gl,
				Class.forName("org.lwjgl.opengl.GL45C", false, loader)
		);
	}

	private Mc12111TextureComposite(final FrameGl gl, final Class<?> api) throws ReflectiveOperationException {
		this.gl = gl;
		composite = new FrameComposite(gl);
		// glEnablei and glDisablei take two ints and return void. glGetTextureParameteri reuses
		// those parameters with an int return.
		final var indexed = MethodType.methodType(void.class, int.class, int.class);
		final var lookup = MethodHandles.publicLookup();
		enableIndexed = lookup.findStatic(api, "glEnablei", indexed);
		disableIndexed = lookup.findStatic(api, "glDisablei", indexed);
		textureParameter = lookup.findStatic(api, "glGetTextureParameteri",
				indexed.changeReturnType(int.class));
	}

	FrameGl api() {return gl;}

	/// Accepts only a 2D RGBA8 texture whose level 0 matches the given size.
	boolean supportsTexture(final int id, final int width, final int height) {
		// Non-positive ids or sizes fail here before any GL query runs.
		return id > 0
				&& width > 0
				&& height > 0
				&& (int) MemberBindings.call(textureParameter, id, 0x1006) == 0xde1
				&& gl.glGetTextureLevelParameteri(id, 0, 0x1003) == 0x8058
				&& gl.glGetTextureLevelParameteri(id, 0, 0x1000) == width
				&& gl.glGetTextureLevelParameteri(id, 0, 0x1001) == height;
	}

	boolean canSwitchProgram() {
		final int program = gl.glGetInteger(0x8b8d);
		// Both values read from GL state must be zero. A current program of 0 skips the
		// per-program query.
		return gl.glGetInteger(0x8e24) == 0
				&& (program == 0 || gl.glGetProgrami(program, 0x8b80) == 0);
	}

	void allocate(final int texture, final int width, final int height) {
		composite.allocate(texture, width, height);
	}

	void clear() {composite.clear();}

	void frame(final float weight) {
		// Scissor test at index 0 is turned off during the composite and turned back on in
		// finally, even if frame throws. It is re-enabled only if it was enabled before.
		final boolean scissor = gl.glIsEnabledi(SCISSOR_TEST, 0);
		if (scissor) MemberBindings.call(disableIndexed, SCISSOR_TEST, 0);
		try {
			composite.frame(weight);
		} finally {
			if (scissor) MemberBindings.call(enableIndexed, SCISSOR_TEST, 0);
		}
	}
}

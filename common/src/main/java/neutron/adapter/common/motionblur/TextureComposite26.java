/*
 * Wraps FrameComposite for a color texture with a fixed id, and adds checks that a texture and the
 * current GL state suit it. open returns null when FrameGl cannot be opened. frame switches off
 * indexed scissor test 0 around the blend, turning it back on afterwards only if it was on before.
 */
package neutron.adapter.common.motionblur;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import neutron.adapter.common.binding.MemberBindings;

/** Frame composite for a fixed color texture, disabling the indexed scissor test while blending. */
final class TextureComposite26 {
  private static final int SCISSOR_TEST = 0x0C11;
  private final FrameGl gl;
  private final FrameComposite composite;
  private final MethodHandle enableIndexed;
  private final MethodHandle disableIndexed;
  private final MethodHandle textureParameter;

  /**
   * Loads the GL45C class from the given loader without initializing it; lookup failures propagate
   * as ReflectiveOperationException.
   */
  static TextureComposite26 open(ClassLoader loader) throws ReflectiveOperationException {
    FrameGl gl = FrameGl.open(loader);
    return gl == null ? null : new TextureComposite26(gl,
        Class.forName("org.lwjgl.opengl.GL45C", false, loader));
  }

  private TextureComposite26(FrameGl gl, Class<?> api)
      throws ReflectiveOperationException {
    this.gl = gl;
    composite = new FrameComposite(gl);
    var indexed = MethodType.methodType(void.class, int.class, int.class);
    var lookup = MethodHandles.publicLookup();
    enableIndexed = lookup.findStatic(api, "glEnablei", indexed);
    disableIndexed = lookup.findStatic(api, "glDisablei", indexed);
    textureParameter = lookup.findStatic(api, "glGetTextureParameteri",
        indexed.changeReturnType(int.class));
  }

  FrameGl api() {
    return gl;
  }

  boolean supportsTexture(int id, int width, int height) {
    // Non-positive ids or sizes short-circuit before any GL query. Otherwise one texture parameter
    // and three level 0 parameters must match fixed values, the last two being width and height.
    return id > 0 && width > 0 && height > 0
        && (int) MemberBindings.call(textureParameter, id, 0x1006) == 0x0DE1
        && gl.glGetTextureLevelParameteri(id, 0, 0x1003) == 0x8058
        && gl.glGetTextureLevelParameteri(id, 0, 0x1000) == width
        && gl.glGetTextureLevelParameteri(id, 0, 0x1001) == height;
  }

  /**
   * True only when one queried integer is zero and either no program is current or the current
   * program reports zero for the queried parameter.
   */
  boolean canSwitchProgram() {
    int program = gl.glGetInteger(0x8B8D);
    return gl.glGetInteger(0x8E24) == 0
        && (program == 0 || gl.glGetProgrami(program, 0x8B80) == 0);
  }

  void allocate(int texture, int width, int height) {
    composite.allocate(texture, width, height);
  }

  void frame(float weight) {
    // The finally block re-enables scissor only if it was enabled before, so an exception from
    // composite.frame still leaves the caller's scissor state as found.
    boolean scissor = gl.glIsEnabledi(SCISSOR_TEST, 0);
    if (scissor) MemberBindings.call(disableIndexed, SCISSOR_TEST, 0);
    try {
      composite.frame(weight);
    } finally {
      if (scissor) MemberBindings.call(enableIndexed, SCISSOR_TEST, 0);
    }
  }

  void clear() {
    composite.clear();
  }
}

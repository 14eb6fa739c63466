/*
 * Applies a full-screen color adjustment to a world color texture in place, using an OpenGL
 * compute shader. frame copies the target into a scratch texture, uploads six vec4 uniforms
 * written by the WorldPostState frame settings, and binds scratch as the read image and the target
 * as the write image. It then dispatches the shader and restores the caller's image bindings and
 * program. The program and the scratch texture are created lazily and freed by clear, and any
 * failure marks the effect failed for good, frees both and logs it.
 */
package neutron.adapter.common.motionblur;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import neutron.adapter.common.posteffects.WorldPostShader;
import neutron.adapter.common.posteffects.WorldPostState;
import neutron.spi.Host;

/** Compute-shader color effect applied in place to the world color texture. */
public final class GlWorldPostEffect {
  private static final int RGBA8 = 0x8058;
  private static final int TEXTURE_2D = 0x0DE1;
  private static final int COMPUTE_SHADER = 0x91B9;
  private static final int LINK_STATUS = 0x8B82;
  private static final int CURRENT_PROGRAM = 0x8B8D;
  private static final int READ_ONLY = 0x88B8;
  private static final int WRITE_ONLY = 0x88B9;
  private static final int BARRIERS = 0x0528;
  /**
   * Each invocation writes one pixel. The color is first pulled toward its luma by Effect.y, then
   * multiplied as (rgb, 1) by the 3x4 matrix in Row0 to Row2 and clamped. It is then mixed toward
   * Overlay.rgb by Overlay.a, scaled by a radial edge falloff only when Effect.z is positive. When
   * Effect.x is positive, adjusted neighbors are blurred with weights 4 for the center, 2 for four
   * cross taps, 1 for four diagonals and 0.5 for four outer taps, which sum to 18, and taps clamp
   * at the image border. For Effect.x 4, the inner taps sit 2 pixels away and the outer taps 4.
   * Effect.w mixes from the sharp color to the blurred one, and alpha stays the original's. The
   * color math is WorldPostShader's, over the read image.
   */
  private static final String COMPUTE = """
      #version 430 core
      layout(local_size_x=16, local_size_y=16) in;
      layout(rgba8, binding=0) uniform readonly image2D WorldSource;
      layout(rgba8, binding=1) uniform writeonly image2D WorldTarget;
      layout(location=0) uniform vec4 Effect;
      layout(location=1) uniform vec4 Row0;
      layout(location=2) uniform vec4 Row1;
      layout(location=3) uniform vec4 Row2;
      layout(location=4) uniform vec4 Overlay;
      layout(location=5) uniform vec4 Background;
      vec4 scene(ivec2 p) { return imageLoad(WorldSource, p); }
      """ + WorldPostShader.MATH + """
      void main() {
          ivec2 p = ivec2(gl_GlobalInvocationID.xy), size = imageSize(WorldTarget);
          if (any(greaterThanEqual(p, size))) return;
          imageStore(WorldTarget, p, worldColor(p, size));
      }
      """;
  private final FrameGl gl;
  private final Host host;
  private final WorldPostState state = new WorldPostState();
  /**
   * Holds the six vec4 uniforms for locations 0 to 5 as 24 native-order floats, 16 bytes per
   * vector, and is reused every frame.
   */
  private final ByteBuffer bytes = ByteBuffer.allocateDirect(6 * 16).order(ByteOrder.nativeOrder());
  /**
   * Zero means not created, and both clear and the lazy creation in frame rely on that value.
   */
  private int program;
  private int scratch;
  /**
   * Size the scratch texture was allocated with, compared each frame to decide whether the texture
   * must be recreated.
   */
  private int width;
  private int height;
  /**
   * Set on any failure and never cleared, so available stays false for the life of this object.
   */
  private boolean failed;

  GlWorldPostEffect(Host host, FrameGl gl) {
    this.host = host;
    this.gl = gl;
  }

  public WorldPostState controls() {
    return state;
  }

  public boolean available() {
    return !failed;
  }

  boolean active() {
    return !failed && state.frame().active();
  }

  /** Copies {@code target} into scratch and writes the adjusted color back into {@code target}. */
  void frame(int target, int w, int h) {
    WorldPostState.Frame settings = state.frame();
    if (failed) return;
    // An inactive frame frees the GPU objects, so nothing stays allocated while the effect is off.
    if (!settings.active()) {
      clear();
      return;
    }
    try {
      if (program == 0) {
        program = gl.glCreateShaderProgramv(COMPUTE_SHADER, COMPUTE);
        // A program id of 0 gives a message with no info log; a linked-but-failed program keeps
        // its id, and the catch below deletes it through clear.
        if (program == 0 || gl.glGetProgrami(program, LINK_STATUS) == 0)
          throw new IllegalStateException("World post-effect shader failed: "
              + (program == 0 ? "" : gl.glGetProgramInfoLog(program)));
      }
      // Storage made by glTextureStorage2D cannot be resized, so a size change deletes scratch and
      // creates it again.
      if (scratch == 0 || width != w || height != h) {
        if (scratch != 0) gl.glDeleteTextures(scratch);
        scratch = gl.glCreateTextures(TEXTURE_2D);
        gl.glTextureStorage2D(scratch, 1, RGBA8, w, h);
        width = w;
        height = h;
      }
      // The shader reads neighbor pixels, so it samples this unchanged copy; reading the target
      // while writing it would mix already adjusted pixels into the blur.
      gl.glCopyImageSubData(target, TEXTURE_2D, 0, 0, 0, 0, scratch, TEXTURE_2D,
          0, 0, 0, 0, w, h, 1);
      settings.write(bytes);
      // The current program and both image units are captured before binding, so the finally block
      // can restore the caller's state even if a call throws.
      int previous = gl.glGetInteger(CURRENT_PROGRAM);
      FrameComposite.ImageBinding source = FrameComposite.ImageBinding.read(gl, 0);
      FrameComposite.ImageBinding destination = FrameComposite.ImageBinding.read(gl, 1);
      try {
        gl.glUseProgram(program);
        // Relative getFloat calls advance the buffer, consuming 24 floats in location order from
        // the position settings.write left.
        for (int slot = 0; slot < 6; slot++)
          gl.glProgramUniform4f(program, slot, bytes.getFloat(), bytes.getFloat(),
              bytes.getFloat(), bytes.getFloat());
        gl.glBindImageTexture(0, scratch, 0, false, 0, READ_ONLY, RGBA8);
        gl.glBindImageTexture(1, target, 0, false, 0, WRITE_ONLY, RGBA8);
        // Rounds up to whole 16 by 16 groups: a width of 1921 gives 121 groups covering 1936
        // columns, and the shader's bounds check skips the extra ones.
        gl.glDispatchCompute((w + 15) / 16, (h + 15) / 16, 1);
        gl.glMemoryBarrier(BARRIERS);
      } finally {
        // Bindings are restored in reverse order of capture.
        destination.restore(gl, 1);
        source.restore(gl, 0);
        gl.glUseProgram(previous);
      }
    } catch (RuntimeException | LinkageError failure) {
      failed = true;
      clear();
      host.log("OpenGL world post effects stopped", failure);
    }
  }

  /**
   * Deletes whichever objects exist and zeroes the ids, so the next active frame recreates them; a
   * second call does nothing because zero ids are skipped.
   */
  void clear() {
    if (scratch != 0) gl.glDeleteTextures(scratch);
    if (program != 0) gl.glDeleteProgram(program);
    program = 0;
    scratch = 0;
  }

  /**
   * Lets the owner free GPU objects once the effect turns inactive.
   */
  boolean allocated() {
    return scratch != 0 || program != 0;
  }
}

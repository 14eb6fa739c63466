/*
 * Blends each new frame of a framebuffer's color texture with the previous one to leave a motion
 * trail, using an OpenGL 4.5 compute shader reached through FrameGl. supports checks the live GL
 * state and the target attachment before anything is created. allocate then compiles the shader
 * and builds a view framebuffer over the target texture plus two private history textures. frame
 * runs once per rendered frame, and clear deletes everything. The two history slots alternate:
 * each frame copies the target into the slot not used last time, blends it with the other slot,
 * and writes the result back to the target.
 */
package neutron.adapter.common.motionblur;

final class FrameComposite {
  private static final int COLOR = 0x8CE0;
  private static final int RGBA8 = 0x8058;
  private static final int FRAMEBUFFER = 0x8D40, CURRENT_PROGRAM = 0x8B8D, DELETE_STATUS = 0x8B80,
      LINK_STATUS = 0x8B82, COMPUTE_SHADER = 0x91B9, TRANSFORM_FEEDBACK_ACTIVE = 0x8E24,
      DRAW_BUFFER0 = 0x8825, DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
  private static final int ATTACHMENT_TYPE = 0x8CD0, ATTACHMENT_NAME = 0x8CD1;
  private static final int TEXTURE = 0x1702, TEXTURE_2D = 0x0DE1,
      TEXTURE_WIDTH = 0x1000, TEXTURE_HEIGHT = 0x1001,
      TEXTURE_INTERNAL_FORMAT = 0x1003, RGBA = 0x1908,
      SAMPLES = 0x80A9, SCISSOR_TEST = 0x0C11,
      FRAMEBUFFER_COMPLETE = 0x8CD5;
  private static final int READ_ONLY = 0x88B8, READ_WRITE = 0x88BA;
  private static final int FRAMEBUFFER_BARRIER_BIT = 0x00000400, IMAGE_BARRIER_BIT = 0x00000020;
  private static final int IMAGE_NAME = 0x8F3A, IMAGE_LEVEL = 0x8F3B,
      IMAGE_LAYERED = 0x8F3C, IMAGE_LAYER = 0x8F3D,
      IMAGE_ACCESS = 0x8F3E, IMAGE_FORMAT = 0x906E;
  private static final int COLOR_BUFFER_BIT = 0x4000, NEAREST = 0x2600;
  /**
   * Each 16x16 work group covers one tile, and invocations past the image edge return early, so
   * the dispatch can round sizes up. The color is mix(current, previous, weight): weight 0 keeps
   * the current frame, weight 1 copies the previous one, and the current frame's alpha is always
   * kept.
   */
  private static final String SOURCE =
      """
      #version 430 core
      layout(local_size_x=16, local_size_y=16) in;
      layout(rgba8, binding=0) uniform readonly image2D previous;
      layout(rgba8, binding=1) uniform image2D current;
      layout(location=0) uniform float weight;
      void main() {
          ivec2 p = ivec2(gl_GlobalInvocationID.xy);
          if (any(greaterThanEqual(p, imageSize(current)))) return;
          vec4 c = imageLoad(current, p);
          imageStore(current, p, vec4(mix(c.rgb, imageLoad(previous, p).rgb, weight), c.a));
      }
      """;
  private final FrameGl gl;
  /**
   * Indices 0 and 1 are the two history slots, and buffers[i] is a framebuffer whose only color
   * attachment is textures[i].
   */
  private final int[] textures = new int[2], buffers = new int[2];
  /**
   * view wraps the caller's texture; previous is the slot holding last frame's blended result and
   * flips between 0 and 1 each frame.
   */
  private int view, program, previous, width, height;

  FrameComposite(FrameGl gl) {
    this.gl = gl;
  }

  /**
   * True only when the blend can run without disturbing caller state: no deleted program is bound,
   * transform feedback is off, and drawing goes to the first color attachment of this framebuffer.
   * That attachment must be texture, at the given size and in an RGBA format, with no
   * multisampling and no scissor on index 0.
   */
  boolean supports(int framebuffer, int texture, int width, int height) {
    int active = gl.glGetInteger(CURRENT_PROGRAM);
    if (active != 0 && gl.glGetProgrami(active, DELETE_STATUS) != 0) return false;
    return gl.glGetInteger(TRANSFORM_FEEDBACK_ACTIVE) == 0
        && gl.glGetInteger(DRAW_BUFFER0) == COLOR
        && framebuffer > 0
        && texture > 0
        && framebuffer == gl.glGetInteger(DRAW_FRAMEBUFFER_BINDING)
        && gl.glGetNamedFramebufferAttachmentParameteri(framebuffer, COLOR, ATTACHMENT_TYPE)
            == TEXTURE
        && gl.glGetNamedFramebufferAttachmentParameteri(framebuffer, COLOR, ATTACHMENT_NAME)
            == texture
        && gl.glGetTextureLevelParameteri(texture, 0, TEXTURE_WIDTH) == width
        && gl.glGetTextureLevelParameteri(texture, 0, TEXTURE_HEIGHT) == height
        && linearRgba(gl.glGetTextureLevelParameteri(texture, 0, TEXTURE_INTERNAL_FORMAT))
        && gl.glGetInteger(SAMPLES) == 0
        && !gl.glIsEnabledi(SCISSOR_TEST, 0);
  }

  private static boolean linearRgba(int format) {
    return format == RGBA8 || format == RGBA;
  }

  /**
   * Meant to follow a passing supports and to run before frame. A failed link or a missing object
   * throws, and any objects already created are left for clear to delete.
   */
  void allocate(int texture, int width, int height) {
    this.width = width;
    this.height = height;
    program = gl.glCreateShaderProgramv(COMPUTE_SHADER, SOURCE);
    // The info log is read only from a non-zero program.
    if (program == 0 || gl.glGetProgrami(program, LINK_STATUS) == 0) {
      throw new IllegalStateException(
          "Motion Blur compute shader failed: "
              + (program == 0 ? "" : gl.glGetProgramInfoLog(program)));
    }
    view = gl.glCreateFramebuffers();
    attach(view, texture);
    for (int i = 0; i < 2; i++) {
      textures[i] = gl.glCreateTextures(TEXTURE_2D);
      gl.glTextureStorage2D(textures[i], 1, RGBA8, width, height);
      buffers[i] = gl.glCreateFramebuffers();
      attach(buffers[i], textures[i]);
    }
  }

  private void attach(int buffer, int texture) {
    if (buffer == 0 || texture == 0)
      throw new IllegalStateException("Missing history framebuffer or texture");
    gl.glNamedFramebufferTexture(buffer, COLOR, texture, 0);
    if (gl.glCheckNamedFramebufferStatus(buffer, FRAMEBUFFER) != FRAMEBUFFER_COMPLETE)
      throw new IllegalStateException("Incomplete Motion Blur framebuffer");
  }

  /**
   * Example: with previous 0, current is 1, so the target is copied into slot 1, blended in place
   * with slot 0, copied back, and previous becomes 1. When weight is 0 or less only the first copy
   * runs, so the history still follows the target.
   */
  void frame(float weight) {
    int current = 1 - previous;
    copy(view, buffers[current]);
    if (weight > 0) {
      // The caller's program and image units 0 and 1 are saved first, so the finally block puts
      // them back even if a GL call throws.
      int original = gl.glGetInteger(CURRENT_PROGRAM);
      ImageBinding first = ImageBinding.read(gl, 0);
      ImageBinding second = ImageBinding.read(gl, 1);
      try {
        gl.glUseProgram(program);
        gl.glProgramUniform1f(program, 0, weight);
        gl.glBindImageTexture(0, textures[previous], 0, false, 0, READ_ONLY, RGBA8);
        gl.glBindImageTexture(1, textures[current], 0, false, 0, READ_WRITE, RGBA8);
        // Sizes are rounded up: a 1920x1080 target gives 120x68 groups, and the shader's bounds
        // check skips the extra rows.
        gl.glDispatchCompute((width + 15) / 16, (height + 15) / 16, 1);
        // Makes the shader's image writes visible to the blit that reads them next.
        gl.glMemoryBarrier(FRAMEBUFFER_BARRIER_BIT | IMAGE_BARRIER_BIT);
        copy(buffers[current], view);
      } finally {
        second.restore(gl, 1);
        first.restore(gl, 0);
        gl.glUseProgram(original);
      }
    }
    previous = current;
  }

  record ImageBinding(
      int name, int level, boolean layered, int layer, int access, int format) {
    static ImageBinding read(FrameGl gl, int unit) {
      return new ImageBinding(
          gl.glGetIntegeri(IMAGE_NAME, unit),
          gl.glGetIntegeri(IMAGE_LEVEL, unit),
          gl.glGetIntegeri(IMAGE_LAYERED, unit) != 0,
          gl.glGetIntegeri(IMAGE_LAYER, unit),
          gl.glGetIntegeri(IMAGE_ACCESS, unit),
          gl.glGetIntegeri(IMAGE_FORMAT, unit));
    }

    void restore(FrameGl gl, int unit) {
      gl.glBindImageTexture(unit, name, level, layered, layer, access, format);
    }
  }

  /**
   * Same-size nearest blit of the color buffer only; both framebuffers are assumed to be width by
   * height as set in allocate.
   */
  private void copy(int src, int dst) {
    gl.glBlitNamedFramebuffer(
        src,
        dst,
        0,
        0,
        width,
        height,
        0,
        0,
        width,
        height,
        COLOR_BUFFER_BIT,
        NEAREST);
  }

  /**
   * Zero names are skipped and every name is reset to zero, so a second call deletes nothing.
   */
  void clear() {
    for (int i = 0; i < 2; i++) {
      if (buffers[i] != 0) gl.glDeleteFramebuffers(buffers[i]);
      if (textures[i] != 0) gl.glDeleteTextures(textures[i]);
      textures[i] = buffers[i] = 0;
    }
    if (view != 0) gl.glDeleteFramebuffers(view);
    if (program != 0) gl.glDeleteProgram(program);
    view = program = 0;
  }
}

/*
 * Gives a motion-blur effect by keeping a copy of the last frame in a texture. On each frame it
 * blends that copy over the newly rendered frame and then copies the blended result back into the
 * texture. MotionBlurHistory supplies the blend weight and is reset whenever the frame size, draw
 * target or state is unsuitable, so stale frames are never blended. The stored framebuffer and
 * draw-buffer values are compared on the next call to detect target changes. frame must run on the
 * thread owning the current GL context, and close frees the texture and program.
 */
package neutron.core.ui.render;

import java.nio.IntBuffer;

import neutron.core.render.MotionBlurHistory;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

public final class OpenGlMotionBlur implements AutoCloseable {
   private static final String VERTEX_SOURCE = """
      #version 120
      varying vec2 uv;
      void main() { gl_Position = gl_Vertex; uv = gl_MultiTexCoord0.xy; }
      """;
   private static final String FRAGMENT_SOURCE = """
      #version 120
      uniform sampler2D history;
      varying vec2 uv;
      void main() { gl_FragColor = texture2D(history, uv); }
      """;
   private final MotionBlurHistory history = new MotionBlurHistory();
   private IntBuffer viewport;
   private int texture;
   private int program;
   private int width;
   private int height;
   private int framebuffer;
   private int colorBuffer;

   public boolean hasHistory() {
      // This is only true once a texture has been allocated. It stays true after a skipped frame
      // until close.
      return this.texture != 0;
   }

   /**
    * A null world resets the history and skips all GL work. The first frame, or any frame after a
    * size change, only captures and does not blend.
    */
   public void frame(Object world, long now, double strength) {
      if (world == null) {
         this.history.reset();
         return;
      }
      ContextCapabilities caps = GLContext.getCapabilities();
      if (!caps.OpenGL21) {
         throw new IllegalStateException("Motion Blur requires OpenGL 2.1");
      }
      if (this.viewport == null) {
         // The buffer is allocated once and reused on every frame, so the query does not allocate
         // each time.
         this.viewport = BufferUtils.createIntBuffer(16);
      }
      GL11.glGetInteger(2978, this.viewport);
      int frameWidth = this.viewport.get(2);
      int frameHeight = this.viewport.get(3);
      int drawFramebuffer = drawFramebuffer(caps);
      int drawBuffer = GL11.glGetInteger(3073);
      // If any of these checks fails, the history is reset and the frame is neither blended nor
      // captured. The checks are: a non-zero viewport origin, an empty size, mismatched
      // framebuffers (reported as -1), a zero draw buffer or one that differs from the second
      // buffer query, and a non-default framebuffer whose extra query is non-zero.
      if (this.viewport.get(0) != 0
         || this.viewport.get(1) != 0
         || frameWidth <= 0
         || frameHeight <= 0
         || drawFramebuffer < 0
         || drawBuffer == 0
         || drawBuffer != GL11.glGetInteger(3074)
         || drawFramebuffer != 0 && GL11.glGetInteger(32936) != 0) {
         this.history.reset();
         return;
      }
      boolean allocate = this.texture == 0 || this.width != frameWidth || this.height != frameHeight;
      // The history is reset before nextWeight is called, so a resized or retargeted frame gets
      // the weight of a fresh history.
      if (allocate || this.framebuffer != drawFramebuffer || this.colorBuffer != drawBuffer) {
         this.history.reset();
      }
      float weight = this.history.nextWeight(world, now, strength);
      // The program is saved separately and restored in finally, next to the attribute pop that
      // undoes every other state change below.
      int previousProgram = GL11.glGetInteger(35725);
      GL11.glPushAttrib(1048575);
      try {
         GL13.glActiveTexture(33984);
         if (allocate) {
            this.allocateTexture(frameWidth, frameHeight);
         } else {
            GL11.glBindTexture(3553, this.texture);
            // Blending happens before the copy, so the texture holds the blended frame, and each
            // later frame blends over an accumulated trail.
            if (weight > 0.0F) {
               this.blendHistory(weight);
            }
            prepareCopy();
            GL11.glCopyTexSubImage2D(3553, 0, 0, 0, 0, 0, this.width, this.height);
         }
         this.framebuffer = drawFramebuffer;
         this.colorBuffer = drawBuffer;
      } finally {
         GL20.glUseProgram(previousProgram);
         GL11.glPopAttrib();
      }
   }

   private static int drawFramebuffer(ContextCapabilities caps) {
      if (caps.OpenGL30 || caps.GL_ARB_framebuffer_object || caps.GL_EXT_framebuffer_blit) {
         int draw = GL11.glGetInteger(36006);
         // The shared framebuffer is returned only when both queries agree. Otherwise -1 makes
         // frame skip capturing.
         return draw == GL11.glGetInteger(36010) ? draw : -1;
      } else {
         // With neither extension set, 0 is returned and treated as the default framebuffer.
         return caps.GL_EXT_framebuffer_object ? GL11.glGetInteger(36006) : 0;
      }
   }

   private void allocateTexture(int frameWidth, int frameHeight) {
      if (this.texture != 0) {
         GL11.glDeleteTextures(this.texture);
      }
      this.texture = GL11.glGenTextures();
      if (this.texture == 0) {
         throw new IllegalStateException("Could not create the Motion Blur history texture");
      }
      GL11.glBindTexture(3553, this.texture);
      GL11.glTexParameteri(3553, 10241, 9728);
      GL11.glTexParameteri(3553, 10240, 9728);
      prepareCopy();
      // The copy takes the whole frame starting at (0, 0), which matches the zero-origin check in
      // frame.
      GL11.glCopyTexImage2D(3553, 0, 32849, 0, 0, frameWidth, frameHeight, 0);
      // width and height are recorded only when the texture reports the requested size, so later
      // sub-copies never exceed its bounds.
      if (GL11.glGetTexLevelParameteri(3553, 0, 4096) == frameWidth && GL11.glGetTexLevelParameteri(3553, 0, 4097) == frameHeight) {
         this.width = frameWidth;
         this.height = frameHeight;
      } else {
         throw new IllegalStateException("Could not capture the world framebuffer for Motion Blur");
      }
   }

   private static void prepareCopy() {
      // These transfer parameters are pinned to fixed values before each copy, so the captured
      // pixels do not depend on state left by other code. The attribute push in frame restores
      // them afterwards.
      GL11.glPixelTransferi(3344, 0);
      GL11.glPixelTransferf(3348, 1.0F);
      GL11.glPixelTransferf(3352, 1.0F);
      GL11.glPixelTransferf(3354, 1.0F);
      GL11.glPixelTransferf(3349, 0.0F);
      GL11.glPixelTransferf(3353, 0.0F);
      GL11.glPixelTransferf(3355, 0.0F);
   }

   private void blendHistory(float weight) {
      if (this.program == 0) {
         // The program is linked lazily on the first blend and then kept until close.
         this.program = OpenGlPrograms.link(VERTEX_SOURCE, FRAGMENT_SOURCE);
      }
      GL20.glUseProgram(this.program);
      GL11.glDisable(2929);
      GL11.glDepthMask(false);
      GL11.glDisable(2960);
      GL11.glDisable(3008);
      GL11.glDisable(3089);
      GL11.glDisable(2884);
      GL11.glDisable(3058);
      GL11.glDisable(2881);
      GL11.glDisable(2882);
      // Colour writes leave the alpha channel untouched, and weight is passed as the blend
      // colour's alpha.
      GL11.glPolygonMode(1032, 6914);
      GL11.glColorMask(true, true, true, false);
      GL11.glEnable(3042);
      GL14.glBlendEquation(32774);
      GL14.glBlendColor(0.0F, 0.0F, 0.0F, weight);
      GL11.glBlendFunc(32771, 32772);
      // The vertex shader passes positions through unchanged, so the quad from -1 to 1 covers the
      // whole viewport whatever the matrices are. Texture coordinates 0 to 1 span the whole
      // history texture.
      GL11.glBegin(7);
      GL11.glTexCoord2f(0.0F, 0.0F);
      GL11.glVertex2f(-1.0F, -1.0F);
      GL11.glTexCoord2f(1.0F, 0.0F);
      GL11.glVertex2f(1.0F, -1.0F);
      GL11.glTexCoord2f(1.0F, 1.0F);
      GL11.glVertex2f(1.0F, 1.0F);
      GL11.glTexCoord2f(0.0F, 1.0F);
      GL11.glVertex2f(-1.0F, 1.0F);
      GL11.glEnd();
   }

   @Override
   public void close() {
      // After close, the next frame with a world allocates a new texture and starts a fresh
      // history.
      this.history.reset();
      if (this.texture != 0) {
         GL11.glDeleteTextures(this.texture);
         this.texture = 0;
      }
      if (this.program != 0) {
         GL20.glDeleteProgram(this.program);
         this.program = 0;
      }
   }
}

/*
 * Keeps a square RGBA texture of size by size texels that is filled in tileSize by tileSize tiles.
 * update sets the unpack state, lazily allocates or binds the texture, and then runs the caller's
 * Runnable. That Runnable is where tile calls belong, because tile uploads into whatever texture
 * is bound. One upload buffer is reused for every tile.
 */
package neutron.core.ui.render;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

public final class OpenGlTileTexture implements AutoCloseable {
   private final int size;
   private final int tileSize;
   private final ByteBuffer upload;
   private int texture;

   public OpenGlTileTexture(int size, int tileSize) {
      this.size = size;
      this.tileSize = tileSize;
      // The buffer holds one tile at 4 bytes per texel.
      this.upload = BufferUtils.createByteBuffer(tileSize * tileSize * 4);
   }

   public void update(Runnable tiles) {
      ContextCapabilities caps = GLContext.getCapabilities();
      boolean supportsBuffer = caps.OpenGL21 || caps.GL_ARB_pixel_buffer_object || caps.GL_EXT_pixel_buffer_object;
      // The attribute push around the upload restores texture state changed during the update.
      GL11.glPushAttrib(262144);

      try {
         OpenGlPixelUpload.unpack(4, supportsBuffer, () -> {
            if (this.texture == 0) {
               this.allocate();
            } else {
               this.bind();
            }

            tiles.run();
         });
      } finally {
         GL11.glPopAttrib();
      }
   }

   private void allocate() {
      int created = GL11.glGenTextures();
      if (created == 0) {
         throw new IllegalStateException("Could not create a tile texture");
      } else {
         try {
            GL11.glBindTexture(3553, created);
            GL11.glTexParameteri(3553, 10241, 9728);
            GL11.glTexParameteri(3553, 10240, 9728);
            GL11.glTexParameteri(3553, 10242, 10497);
            GL11.glTexParameteri(3553, 10243, 10497);
            // The texture starts from a zero-filled buffer, so tiles that are never uploaded stay
            // zero.
            ByteBuffer empty = BufferUtils.createByteBuffer(this.size * this.size * 4);
            GL11.glTexImage2D(3553, 0, 32856, this.size, this.size, 0, 6408, 5121, empty);
            if (GL11.glGetTexLevelParameteri(3553, 0, 4096) == this.size) {
               this.texture = created;
               return;
            }

            throw new IllegalStateException("Could not allocate a tile texture");
         } finally {
            // created is deleted whenever it was not assigned, covering both the size check
            // failing and any GL call throwing.
            if (this.texture == 0) {
               GL11.glDeleteTextures(created);
            }
         }
      }
   }

   /**
    * x and z are texel offsets into the texture, and pixels needs at least tileSize * tileSize
    * entries. A null array uploads a fully zero tile.
    */
   public void tile(int x, int z, int[] pixels) {
      this.upload.clear();

      // ARGB pixels are repacked as RGBA bytes for the upload
      for (int i = 0; i < this.tileSize * this.tileSize; i++) {
         int argb = pixels == null ? 0 : pixels[i];
         // For example, 0x80FF0000 becomes the bytes FF, 00, 00, 80.
         this.upload.put((byte)(argb >> 16)).put((byte)(argb >> 8)).put((byte)argb).put((byte)(argb >>> 24));
      }

      this.upload.flip();
      GL11.glTexSubImage2D(3553, 0, x, z, this.tileSize, this.tileSize, 6408, 5121, this.upload);
   }

   public void bind() {
      GL11.glBindTexture(3553, this.texture);
   }

   @Override
   public void close() {
      if (this.texture != 0) {
         GL11.glDeleteTextures(this.texture);
         this.texture = 0;
      }
   }
}

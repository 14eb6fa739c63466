/*
 * Uploads AWT images as GL textures and draws them as textured quads for ImageTextures. upload
 * converts the pixels to RGBA bytes, saves the texture binding, unpack buffer and pixel-store
 * state, creates and checks the texture, and puts that state back whatever happens. The returned
 * handle belongs to the caller, who later passes it to delete.
 */
package neutron.adapter.legacy189.drawing;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import neutron.core.ui.theme.Theme;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

final class GlImageTextures implements ImageTextures.Textures {
    @Override
    public int upload(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        // Images over the driver's size limit on either side are rejected before any buffer is
        // allocated.
        int max = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (width > max || height > max)
            throw new IllegalArgumentException("Canvas image exceeds GL limits");
        // multiplyExact throws ArithmeticException instead of allocating a wrapped size when width
        // times height times 4 overflows int.
        ByteBuffer pixels = ByteBuffer.allocateDirect(Math.multiplyExact(
                Math.multiplyExact(width, height), 4));
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // Reads one row at a time, so only width ints are held at once; getRGB returns packed
            // ARGB ints.
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int argb : row) {
                // Reorders ARGB into the R, G, B, A byte order that GL_RGBA with GL_UNSIGNED_BYTE
                // expects: 0x80FF0000 becomes FF, 00, 00, 80.
                pixels.put((byte) (argb >>> 16)).put((byte) (argb >>> 8))
                        .put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        // flip sets the limit to the bytes written and the position to zero so the upload reads
        // the whole buffer.
        pixels.flip();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // Pushing the client pixel-store attributes lets glPopClientAttrib in finally undo the
        // glPixelStorei calls below.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        int texture = 0;
        try {
            // Reset every client-side upload setting this path depends on.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            texture = GL11.glGenTextures();
            if (texture == 0) throw new IllegalStateException("Could not allocate canvas texture");
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height,
                    0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // A level-0 width other than the requested one counts as a failed upload, and finally
            // then deletes the texture.
            if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                    GL11.GL_TEXTURE_WIDTH) != width)
                throw new IllegalStateException("Canvas texture upload failed");
            int handle = texture;
            texture = 0; // the caller owns the handle now, so the finally block keeps it
            return handle;
        } finally {
            if (texture != 0) delete(texture);
            // Bindings and pixel-store state are restored on success and failure alike, in the
            // reverse order of saving.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
            GL11.glPopClientAttrib();
        }
    }

    @Override
    public void draw(int texture, float x, float y, float w, float h, int tint) {
        // Texturing is on only for this quad and the colour is reset to opaque white afterwards;
        // texture coordinate (0,0) maps to x, y and (1,1) to x + w, y + h.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glColor4f(Theme.r(tint), Theme.g(tint), Theme.b(tint), Theme.a(tint));
        GL11.glBegin(GL11.GL_QUADS);
        vertex(0, 0, x, y); vertex(1, 0, x + w, y);
        vertex(1, 1, x + w, y + h); vertex(0, 1, x, y + h);
        GL11.glEnd();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1, 1, 1, 1);
    }
    private static void vertex(float u, float v, float x, float y) {
        GL11.glTexCoord2f(u, v); GL11.glVertex2f(x, y);
    }
    @Override public void delete(int texture) { GL11.glDeleteTextures(texture); }
}

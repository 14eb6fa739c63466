/*
 * Draws a pack image as a textured quad. The image is resampled to 32×32 RGBA and uploaded once
 * into a GL texture that lives until clear. The image passed to draw is read only on the first
 * draw after construction or clear, so showing a new image needs clear first.
 */
package neutron.core.module.mods.packdisplay;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/**
 * Draws a pack thumbnail from a 32×32 texture uploaded on first use. Changed
 * GL state is restored through the attribute stacks.
 */
final class PackIcon {
    private static final int SIZE = 32;

    /**
     * Zero means nothing is uploaded.
     */
    private int texture;

    void draw(BufferedImage image, float x, float y, float size) {
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_TEXTURE_BIT);
        try {
            // The binding that upload changes is put back when the texture attributes are popped.
            if (texture == 0) upload(image);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glColor4f(1F, 1F, 1F, 1F);

            // Only the position is rounded to whole pixels; size is used as given.
            float left = Math.round(x);
            float top = Math.round(y);
            GL11.glBegin(GL11.GL_QUADS);
            // Texture row 0 holds the image's top row, so t = 0 at the top edge keeps the image
            // upright.
            GL11.glTexCoord2f(0F, 0F); GL11.glVertex2f(left, top);
            GL11.glTexCoord2f(1F, 0F); GL11.glVertex2f(left + size, top);
            GL11.glTexCoord2f(1F, 1F); GL11.glVertex2f(left + size, top + size);
            GL11.glTexCoord2f(0F, 1F); GL11.glVertex2f(left, top + size);
            GL11.glEnd();
        } finally {
            GL11.glPopAttrib();
        }
    }

    private void upload(BufferedImage image) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        for (int y = 0; y < SIZE; y += 1) {
            for (int x = 0; x < SIZE; x += 1) {
                // Nearest-neighbour resampling: for a 64-pixel-wide image, column 5 reads source
                // column 10.
                int argb = image.getRGB(x * image.getWidth() / SIZE, y * image.getHeight() / SIZE);
                pixels.put((byte) (argb >>> 16));
                pixels.put((byte) (argb >>> 8));
                pixels.put((byte) argb);
                pixels.put((byte) (argb >>> 24));
            }
        }
        pixels.flip();

        // With a pixel unpack buffer bound, glTexImage2D would read from that buffer instead of
        // this client buffer, so the binding is cleared here and put back afterwards.
        int unpackBinding = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Reset so the 128-byte rows are read tightly packed from the start of the buffer.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, SIZE, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        } catch (RuntimeException failure) {
            // Deleting any partly made texture sets the handle to zero, so the next draw tries the
            // upload again.
            clear();
            throw failure;
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBinding);
            GL11.glPopClientAttrib();
        }
    }

    void clear() {
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
            texture = 0;
        }
    }
}

/*
 * Draws one 8×8 badge icon from a 32×16 classpath atlas, picking the column from the kind and the
 * row from the style. The texture is uploaded on first draw and cached with the GL context it
 * belongs to. A new context forces a fresh upload, and release() deletes the texture only in that
 * context.
 */
package neutron.core.module.mods.badges;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import neutron.core.ui.render.GlStateGuard;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GLContext;

/** Private texture-backed badge atlas drawing for 3D heads and HUD rows. */
public final class BadgeArt {
    /**
     * The atlas must be exactly WIDTH×HEIGHT, which is four columns by two rows of SIZE-pixel
     * cells; only three of the columns are used.
     */
    private static final int SIZE = 8, WIDTH = 32, HEIGHT = 16;
    private static ContextCapabilities context;
    /**
     * 0 means not uploaded yet, -1 means the upload failed and is not retried until the context
     * changes or release() runs, and a positive value is a live texture name.
     */
    private static int texture;
    private BadgeArt() {}

    public static void draw(final String kind, final String style, final float x, final float y) {
        // Unknown kinds or styles return before any GL state is touched.
        final int column = "user".equals(kind) ? 0 : "dev".equals(kind) ? 1
                : "supporter".equals(kind) ? 2 : -1;
        if (column < 0) return;
        final int row = "Classic".equals(style) ? 0 : "Monochrome".equals(style) ? 1 : -1;
        if (row < 0) return;

        final ContextCapabilities current = GLContext.getCapabilities();
        final int state = GlStateGuard.beginUntextured();
        try {
        if (current != context) { context = current; texture = 0; }
        if (texture == 0) texture = upload(current);
        if (texture < 0) return;

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        // With blending off, the alpha test alone cuts out the icon's transparent texels,
        // discarding any with alpha at or below one half.
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.5f);

        // For dev in Monochrome, column 1 and row 1 give u 0.25, v 0.5, uMax 0.5 and vMax 1.0.
        float u = column * SIZE / (float) WIDTH, v = row * SIZE / (float) HEIGHT;
        float uMax = u + (float) SIZE / WIDTH, vMax = v + (float) SIZE / HEIGHT;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(u, v); GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(uMax, v); GL11.glVertex2f(x + SIZE, y);
        GL11.glTexCoord2f(uMax, vMax); GL11.glVertex2f(x + SIZE, y + SIZE);
        GL11.glTexCoord2f(u, vMax); GL11.glVertex2f(x, y + SIZE);
        GL11.glEnd();
        } finally { GlStateGuard.end(state); }
    }

    public static void release() {
        // In another context the same name could belong to an unrelated texture, so there it is
        // only forgotten.
        if (texture > 0 && context == GLContext.getCapabilities()) GL11.glDeleteTextures(texture);
        texture = 0; context = null;
    }

    private static int upload(final ContextCapabilities capabilities) {
        final ByteBuffer pixels = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        try (InputStream in = BadgeArt.class.getResourceAsStream("/neutron/badges/atlas.png")) {
            if (in == null) return -1;
            BufferedImage atlas = ImageIO.read(in);
            if (atlas == null || atlas.getWidth() != WIDTH || atlas.getHeight() != HEIGHT) return -1;
            for (int y = 0; y < HEIGHT; y++) for (int x = 0; x < WIDTH; x++) {
                final int argb = atlas.getRGB(x, y);
                // ImageIO yields packed ARGB, which is reordered here into R, G, B, A bytes to
                // match GL_RGBA.
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb)
                        .put((byte) (argb >>> 24));
            }
            pixels.flip();
        } catch (final IOException exception) { return -1; }

        final boolean pixelBuffers = capabilities.OpenGL21
                || capabilities.GL_ARB_pixel_buffer_object
                || capabilities.GL_EXT_pixel_buffer_object;
        // The binding is queried only where pixel buffer objects exist. A bound unpack buffer
        // would make glTexImage2D read the pixels as an offset into that buffer, so it is unbound
        // for the upload and restored afterwards.
        final int previousBuffer = pixelBuffers
                ? GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) : 0;
        final int id = GL11.glGenTextures();
        if (id == 0) return -1;
        boolean success = false;
        // Saving the client pixel-store state keeps the tight unpacking set below from leaking
        // into later uploads.
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        try {
            if (previousBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, WIDTH, HEIGHT,
                    0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // Reading back the width confirms that storage was allocated; otherwise the name is
            // deleted and -1 is returned.
            success = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                    GL11.GL_TEXTURE_WIDTH) == WIDTH;
        } finally {
            if (!success) GL11.glDeleteTextures(id);
            if (previousBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousBuffer);
            GL11.glPopClientAttrib();
        }
        return success ? id : -1;
    }
}

/*
 * Turns cosmetic ids into bound GL textures and keeps them in a least-recently-used cache limited
 * to 128 entries and 128 MiB. The constructor registers the cache as the frame's texture source.
 * bind then resolves "custom" ids and animated items, and bindImage loads, checks and uploads the
 * image on a cache miss. Failed loads are cached as MISSING so they are not retried on every
 * frame. A CosmeticAssets.Pending is not cached, so the next bind tries again. Every method issues
 * GL calls, so all of them need the thread that owns the GL context.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/** Uploads only PNGs that survive structural checks. */
public final class TextureCache implements Frame.Texture {
    /**
     * One uploaded texture with its frame count and its size in bytes (width*height*4). A texture
     * name of 0 means no GL object exists, so delete skips it.
     */
    private static final class Entry {
        final int texture, frames, bytes;
        Entry(int texture, int frames, int bytes) { this.texture = texture; this.frames = frames; this.bytes = bytes; }
        void delete() { if (texture != 0) GL11.glDeleteTextures(texture); }
    }
    /**
     * Shared failure marker, compared by identity. Its 0 bytes never count toward residentBytes.
     */
    private static final Entry MISSING = new Entry(0, 1, 0);
    private static final int MAX_TEXTURE_BYTES = 128 << 20;
    /**
     * Access order is on, so each get moves the entry to the end. Iterating from the start
     * therefore reaches the least recently used entry first.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>(128, .75f, true);
    private int residentBytes;
    /**
     * Staging buffer reused between uploads. It only grows, up to the largest image uploaded so
     * far.
     */
    private ByteBuffer pixels;
    private final Frame frame;
    private final File mcDataDir;
    private final CosmeticsModule module;
    /**
     * The file whose image is currently cached under "custom". bind compares it with the module's
     * current choice each time.
     */
    private String customFilename;

    public TextureCache(Frame frame, File mcDataDir, CosmeticsModule module) {
        this.frame = frame; this.mcDataDir = mcDataDir; this.module = module; frame.texture = this;
    }

    @Override
    public boolean bind(String id) { return bind(frame, id); }

    /** Binds the texture for id and stores its frame count in frame. */
    boolean bind(Frame frame, String id) {
        // Reset first so every early false return leaves a single frame.
        frame.frames = 1;
        boolean custom = "custom".equals(id);
        if (custom) {
            String filename = module == null ? null : module.customFile();
            // A null-aware comparison, so switching between no file and a file also drops the old
            // texture. The old GL texture is deleted and its bytes are subtracted.
            if (!Objects.equals(filename, customFilename)) {
                Entry old = entries.remove(id);
                if (old != null) { residentBytes -= old.bytes; old.delete(); }
                customFilename = filename;
            }
        }
        AnimatedItem item = AnimatedItem.ITEMS.get(id);
        // The per-time texture id chosen here becomes the cache key, so each animation step is
        // cached separately.
        if (item != null) id = item.texture(frame.time);
        int expectedFrames = custom || item != null ? 1 : AssetManifest.frames(id);
        return bindImage(frame, id, expectedFrames, custom);
    }

    private boolean bindImage(Frame frame, String id, int expectedFrames, boolean custom) {
        Entry entry = entries.get(id);
        if (entry == null) {
            // A frame count of zero or less means there is no asset. It returns without caching,
            // which also keeps readAsset from computing height % 0.
            if (expectedFrames <= 0) return false;
            try {
                BufferedImage image = custom ? CustomCape.load(mcDataDir, customFilename)
                        : readAsset(id, expectedFrames);
                int animationFrames = custom ? CustomCape.frames(image) : expectedFrames;
                entry = animationFrames == 0 ? MISSING : upload(image, animationFrames);
            } catch (CosmeticAssets.Pending pending) { return false; }
            catch (IOException | RuntimeException failed) { entry = MISSING; }
            entries.put(id, entry); residentBytes += entry.bytes;
            Iterator<Entry> oldest = entries.values().iterator();
            // Evicts from the least recently used end until both limits hold. MISSING entries cost
            // no bytes and delete nothing.
            while (residentBytes > MAX_TEXTURE_BYTES || entries.size() > 128) {
                Entry evicted = oldest.next(); oldest.remove(); residentBytes -= evicted.bytes; evicted.delete();
            }
        }
        if (entry == MISSING) return false;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, entry.texture);
        frame.frames = entry.frames;
        return true;
    }

    private static BufferedImage readAsset(String id, int expectedFrames) throws IOException {
        try (InputStream stream = CosmeticAssets.open("/cosmetics/" + id + ".png")) {
            if (stream == null) throw new IOException("Missing texture " + id);
            try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(stream)) {
                ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("PNG").next();
                try {
                    reader.setInput(input, true, true);
                    // The header size is read before any pixels, so oversized images are rejected
                    // without decoding. For example, 64x512 with 8 frames passes: 512 % 8 == 0 and
                    // 32768 pixels is under 2^22 (4,194,304).
                    int width = reader.getWidth(0), height = reader.getHeight(0);
                    if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                            || (long)width * height > (1L << 22) || height % expectedFrames != 0) {
                        throw new IOException("Invalid texture dimensions for " + id);
                    }
                    return reader.read(0);
                } finally { reader.dispose(); }
            }
        }
    }

    /**
     * Converts each ARGB int to RGBA bytes. For example, 0x80FF2010 becomes FF 20 10 80.
     */
    private Entry upload(BufferedImage image, int frames) {
        int width = image.getWidth(), height = image.getHeight();
        int maxSize = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        if (Math.max(width, height) > maxSize) return MISSING;
        int bytes = width * height * 4;
        if (pixels == null || pixels.capacity() < bytes) pixels = BufferUtils.createByteBuffer(bytes);
        pixels.clear();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int argb : row) {
                pixels.put((byte)(argb >>> 16)).put((byte)(argb >>> 8)).put((byte)argb).put((byte)(argb >>> 24));
            }
        }
        // flip sets the limit to the bytes just written, so a larger reused buffer is not read
        // past the image.
        pixels.flip();
        // The caller's texture and unpack-buffer bindings are saved here and put back in the
        // finally block.
        int target = GL11.GL_TEXTURE_2D, previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        int texture = 0;
        try {
            // While a pixel unpack buffer is bound, glTexImage2D would read the data argument as
            // an offset into it. Unbinding it makes GL read client memory.
            if (previousUnpack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // Rows are packed tightly at 4*width bytes with no skips. glPushClientAttrib restores
            // the caller's pixel-store values.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1); GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0); GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            texture = GL11.glGenTextures();
            if (texture == 0) return MISSING;
            GL11.glBindTexture(target, texture);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(target, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, pixels);
            // A level width different from the requested width means the image was not stored. The
            // finally block then deletes the texture.
            if (GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_WIDTH) != width) return MISSING;
            Entry entry = new Entry(texture, frames, bytes);
            // Clearing texture hands ownership to the entry, so the finally block does not delete
            // it.
            texture = 0;
            return entry;
        } finally {
            if (texture != 0) GL11.glDeleteTextures(texture);
            GL11.glBindTexture(target, previousTexture);
            if (previousUnpack != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpack);
            GL11.glPopClientAttrib();
        }
    }

    /**
     * Deletes every GL texture and clears all state. The cache stays usable, and later binds
     * reload from scratch.
     */
    public void release() {
        for (Entry entry : entries.values()) entry.delete();
        entries.clear(); residentBytes = 0; pixels = null; customFilename = null; frame.frames = 1;
    }
}

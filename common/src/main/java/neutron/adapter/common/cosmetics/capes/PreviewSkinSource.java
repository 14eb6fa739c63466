/*
 * Reads the local player's current skin image through late-bound game members so the software
 * preview can draw it. The constructor picks member descriptors by release id and binds them once.
 * get walks from player to skin record, texture key and texture manager, and turns a pixel buffer,
 * a resource stream or a downloaded file into a 64x32 or 64x64 ARGB image. Results are cached
 * against the identity of the texture source and the slim flag, and clear drops that cache.
 */
package neutron.adapter.common.cosmetics.capes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.cosmetics.PreviewSkin;
import neutron.spi.Host;

/** Resolves the current player's skin for the software preview. */
public final class PreviewSkinSource implements PreviewSkin.Source {
    private static final String MC = "net/minecraft/client/Minecraft#";
    private static final String ACTOR = "net/minecraft/client/player/AbstractClientPlayer#";
    private final Object client;
    private final MethodHandle player, skin, model, body, path, manager, texture, pixels, width, height, colors;
    private final MethodHandle resources, open, file;
    private final Class<?> dynamic, http;
    private final boolean abgr;
    private Object revision;
    private boolean cachedSlim;
    private PreviewSkin cached;

    PreviewSkinSource(Host host, MemberBindings b, Object client) {
        this.client = client;
        // The two named release ids get their own descriptors. Every other id uses the newest
        // naming, whose location type is Identifier.
        boolean old = host.releaseId().equals("1.20.1"), middle = host.releaseId().equals("1.21.4");
        String location = old || middle ? "Lnet/minecraft/resources/ResourceLocation;" : "Lnet/minecraft/resources/Identifier;";
        // With abgr set, get swaps the lowest and third bytes of each pixel int; this happens only
        // for the first release id.
        abgr = old;
        player = b.bind(MC + "player", MemberBindings.Kind.GET);
        String type = (middle ? "net/minecraft/client/resources" : "net/minecraft/world/entity/player") + "/PlayerSkin";
        skin = b.bind(ACTOR + (old ? "getSkinTextureLocation()" + location : "getSkin()L" + type + ";"), MemberBindings.Kind.VIRTUAL);
        model = b.bind(old ? ACTOR + "getModelName()Ljava/lang/String;"
                : type + "#model()L" + (middle ? type + "$Model" : "net/minecraft/world/entity/player/PlayerModelType") + ";",
                MemberBindings.Kind.VIRTUAL);
        // body and path stay null where a release has no such step, and get uses those nulls to
        // choose how it reaches the model and the texture key.
        body = old || middle ? null : b.bind(type + "#body()Lnet/minecraft/core/ClientAsset$Texture;", MemberBindings.Kind.VIRTUAL);
        path = old ? null : b.bind(middle ? type + "#texture()" + location
                : "net/minecraft/core/ClientAsset$Texture#texturePath()" + location, MemberBindings.Kind.VIRTUAL);
        manager = b.bind("net/minecraft/client/Minecraft#getTextureManager()Lnet/minecraft/client/renderer/texture/TextureManager;", MemberBindings.Kind.VIRTUAL);
        texture = b.bind("net/minecraft/client/renderer/texture/TextureManager#getTexture(" + location + ")Lnet/minecraft/client/renderer/texture/AbstractTexture;", MemberBindings.Kind.VIRTUAL);
        dynamic = b.type("net/minecraft/client/renderer/texture/DynamicTexture");
        pixels = b.bind("net/minecraft/client/renderer/texture/DynamicTexture#getPixels()Lcom/mojang/blaze3d/platform/NativeImage;", MemberBindings.Kind.VIRTUAL);
        width = b.bind("com/mojang/blaze3d/platform/NativeImage#getWidth()I", MemberBindings.Kind.VIRTUAL);
        height = b.bind("com/mojang/blaze3d/platform/NativeImage#getHeight()I", MemberBindings.Kind.VIRTUAL);
        colors = b.bind("com/mojang/blaze3d/platform/NativeImage#" + (old ? "getPixelsRGBA" : "getPixels") + "()[I", MemberBindings.Kind.VIRTUAL);
        resources = b.bind(MC + "getResourceManager()Lnet/minecraft/server/packs/resources/ResourceManager;", MemberBindings.Kind.VIRTUAL);
        open = b.bind("net/minecraft/server/packs/resources/ResourceProvider#open(" + location + ")Ljava/io/InputStream;", MemberBindings.Kind.VIRTUAL);
        http = old ? b.type("net/minecraft/client/renderer/texture/HttpTexture") : null;
        file = old ? b.bind("net/minecraft/client/renderer/texture/HttpTexture#file", MemberBindings.Kind.GET) : null;
    }

    public static PreviewSkin.Source bind(Host host, MemberBindings bindings, Object client) {
        // Binding failures are logged and replaced by a source that always returns null, so
        // outfits fall back to the mannequin.
        try { return new PreviewSkinSource(host, bindings, client); }
        catch (RuntimeException | LinkageError failure) { host.log("Unable to bind preview skin source", failure); return () -> null; }
    }

    @Override public PreviewSkin get() {
        try {
            Object self = MemberBindings.call(player, client);
            if (self == null) return null;
            Object value = MemberBindings.call(skin, self);
            if (value == null) return null;
            Object modelValue = MemberBindings.call(model, path == null ? self : value);
            // Slim is true for an enum constant named SLIM, or for a value whose string form is
            // slim, ignoring case.
            boolean slim = modelValue instanceof Enum<?> e ? e.name().equalsIgnoreCase("SLIM") : "slim".equalsIgnoreCase(String.valueOf(modelValue));
            // The key is the skin value itself, its texture path, or the texture path of its body,
            // depending on which members were bound.
            Object key = path == null ? value : MemberBindings.call(path, body == null ? value : MemberBindings.call(body, value));
            if (key == null) return null;
            Object tex = MemberBindings.call(texture, MemberBindings.call(manager, client), key);
            if (tex == null) return null;
            Object nativeImage = dynamic.isInstance(tex) ? MemberBindings.call(pixels, tex) : null;
            Object current = nativeImage == null ? tex : nativeImage;
            // Hits compare by identity, so the same buffer with a different slim flag still
            // rebuilds, and a new buffer always does.
            if (current == revision && cachedSlim == slim) return cached;
            BufferedImage image;
            if (nativeImage != null) {
                int w = (Integer) MemberBindings.call(width, nativeImage), h = (Integer) MemberBindings.call(height, nativeImage);
                if (w != 64 || h != 32 && h != 64) return null;
                int[] rgba = (int[]) MemberBindings.call(colors, nativeImage), argb = new int[rgba.length];
                for (int i = 0; i < rgba.length; i++) {
                    int c = rgba[i];
                    // The bytes at bits 0-7 and 16-23 trade places while green and alpha stay, so
                    // 0xff0000ff becomes 0xffff0000.
                    argb[i] = abgr ? (c & 0xff00ff00) | ((c & 255) << 16) | ((c >>> 16) & 255) : c;
                }
                image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); image.setRGB(0, 0, w, h, argb, 0, w);
            } else {
                File download = http != null && http.isInstance(tex) ? (File) MemberBindings.call(file, tex) : null;
                // A download texture whose file is null or not a regular file gives no skin,
                // rather than falling through to the resource manager.
                if (http != null && http.isInstance(tex) && (download == null || !download.isFile())) return null;
                try (InputStream in = download == null ? (InputStream) MemberBindings.call(open, MemberBindings.call(resources, client), key)
                        : Files.newInputStream(download.toPath())) { image = ImageIO.read(in); if (download != null) image = legacyAlpha(image); }
            }
            if (image == null || image.getWidth() != 64 || image.getHeight() != 32 && image.getHeight() != 64) return null;
            // The cache changes only after full success. Any exception or linkage failure returns
            // null and leaves the cache untouched.
            revision = current; cachedSlim = slim; cached = new PreviewSkin(image, slim); return cached;
        } catch (Exception | LinkageError unavailable) { return null; }
    }

    /**
     * Returns a 64-wide ARGB copy with alpha forced in fixed regions; null and other sizes pass
     * through unchanged.
     */
    static BufferedImage legacyAlpha(BufferedImage image) {
        if (image == null || image.getWidth() != 64 || image.getHeight() != 32 && image.getHeight() != 64) return image;
        int height = image.getHeight();
        BufferedImage copy = new BufferedImage(64, height, BufferedImage.TYPE_INT_ARGB);
        copy.setRGB(0, 0, 64, height, image.getRGB(0, 0, 64, height, null, 0, 64), 0, 64);
        boolean opaqueHat = true;
        // opaqueHat stays true only if every pixel in x 32-63, y 0-31 has alpha of at least 128.
        // Only 64x32 images act on it, and then that whole region becomes fully transparent.
        for (int y = 0; y < 32; y++) for (int x = 32; x < 64; x++) if (copy.getRGB(x, y) >>> 24 < 128) opaqueHat = false;
        if (height == 32 && opaqueHat) for (int y = 0; y < 32; y++) for (int x = 32; x < 64; x++)
            copy.setRGB(x, y, copy.getRGB(x, y) & 0x00ffffff);
        // Rows 0-15 are made opaque for x 0-31, and rows 16-31 across the full width, whatever
        // alpha they stored.
        for (int y = 0; y < 32; y++) for (int x = 0; x < (y < 16 ? 32 : 64); x++)
            copy.setRGB(x, y, copy.getRGB(x, y) | 0xff000000);
        // 64-tall images also get x 16-47 of rows 48-63 forced opaque.
        if (height == 64) for (int y = 48; y < 64; y++) for (int x = 16; x < 48; x++) copy.setRGB(x, y, copy.getRGB(x, y) | 0xff000000);
        return copy;
    }

    /**
     * The compared source is never null, so resetting revision makes the next get rebuild.
     */
    @Override public void clear() { revision = null; cached = null; }
}

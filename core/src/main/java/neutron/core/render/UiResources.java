/*
 * Fonts, glyph atlases and images shared by the canvases of one renderer. Each canvas face maps to
 * a bundled font file, a base size and line height, and a role. textFamily decides what stands in
 * for the bundled faces in the text roles: "Neutron" keeps them, "Minecraft" hands the roles to the
 * game font, and any other name selects that installed family. Atlases (one per font and raster
 * size) and images are uploaded through the TextureStore on first use and retired by clear.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import neutron.core.ui.theme.Theme;

public final class UiResources {
    /** Receives one line's glyphs together with the atlas texture and its size. */
    public interface GlyphSink {
        void draw(Object texture, int width, int height, GlyphBatch batch);
    }

    /** An uploaded image asset and its size in pixels. */
    public record Image(Object handle, int width, int height) {
    }

    /** Bundled file, base size and line height; role is null for faces no family replaces. */
    private record Face(String file, float size, float line, String role, Float weight) {
    }

    private static final Map<String, Face> FACES = Map.of(
            "regular", new Face("Figtree-Regular", 13, 20, "regular", TextAttribute.WEIGHT_REGULAR),
            "medium", new Face("Figtree-Medium", 14, 21, "medium", TextAttribute.WEIGHT_MEDIUM),
            "bold", new Face("Figtree-ExtraBold", 14, 21, "bold", TextAttribute.WEIGHT_BOLD),
            "tile-name", new Face("Figtree-SemiBold", 16, 22, "tile-name", TextAttribute.WEIGHT_SEMIBOLD),
            "key", new Face("JetBrainsMono-Regular", 11, 16, "key", TextAttribute.WEIGHT_REGULAR),
            "hud-mono", new Face("JetBrainsMono-Regular", 12, 18, "hud-mono", TextAttribute.WEIGHT_REGULAR),
            "mono", new Face("JetBrainsMono-Regular", 12, 18, null, null),
            "icons", new Face("fa-solid-900", 42, 50, null, null));
    /** Atlases kept at once; the least recently used one beyond this is retired. */
    private static final int ATLASES = 24;

    private final ClassLoader assets;
    private final TextureStore textures;
    private String family = "Neutron";
    private final Map<String, Font> bundled = new HashMap<>();
    /** Selected system fonts by role and size; a null value records that the family has none. */
    private final Map<String, Font> system = new HashMap<>();
    private final Map<Font, FontAtlas> atlases = new LinkedHashMap<Font, FontAtlas>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Font, FontAtlas> eldest) {
            if (size() <= ATLASES) return false;
            eldest.getValue().retire(textures);
            return true;
        }
    };
    private final Map<String, Image> images = new HashMap<>();

    public UiResources(ClassLoader assets, TextureStore textures) {
        this.assets = assets;
        this.textures = textures;
    }

    public String textFamily() {
        return family;
    }

    public void textFamily(String family) {
        if (!this.family.equals(family)) system.clear();
        this.family = family;
    }

    /** True when the family is "Minecraft" and the role is a text role. */
    public boolean usesGameFont(String role) {
        return "Minecraft".equals(family) && textRole(role);
    }

    /** The installed family's font for the role at the pixel size, or null to keep the bundled face. */
    public Font selectedFont(String role, float pixels) {
        if ("Neutron".equals(family) || "Minecraft".equals(family) || !textRole(role)) return null;
        String key = role + '@' + pixels;
        if (system.containsKey(key)) return system.get(key);
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.FAMILY, family);
        attributes.put(TextAttribute.WEIGHT, FACES.get(role).weight());
        attributes.put(TextAttribute.SIZE, pixels);
        attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        Font font = new Font(attributes);
        // Java2D answers an unknown family with its default font; that counts as no selection.
        if (!font.getFamily(Locale.ROOT).equalsIgnoreCase(family)) font = null;
        system.put(key, font);
        return font;
    }

    private static boolean textRole(String role) {
        Face face = FACES.get(role);
        return face != null && face.role() != null;
    }

    /** The font a canvas face draws with at the size: the selected system font or the bundled face. */
    public Font font(String face, float size) {
        Font selected = selectedFont(face, size);
        if (selected != null) return selected;
        Face bundledFace = face(face);
        Font base = bundled.get(bundledFace.file());
        if (base == null) {
            try {
                base = FontAtlas.load(assets, bundledFace.file());
            } catch (IOException | FontFormatException e) {
                throw new IllegalStateException("Could not load " + bundledFace.file(), e);
            }
            bundled.put(bundledFace.file(), base);
        }
        return base.deriveFont(size).deriveFont(Map.of(TextAttribute.KERNING, TextAttribute.KERNING_ON));
    }

    /** Line height of the face, scaled from its base size. */
    public float lineHeight(String face, float size) {
        Face metrics = face(face);
        return metrics.line() * size / metrics.size();
    }

    private static Face face(String face) {
        Face found = FACES.get(face);
        if (found == null) throw new IllegalArgumentException("Unknown canvas font " + face);
        return found;
    }

    /** Distance from the top of a line to its baseline, centring ascent and descent in the line. */
    public float baseline(Font font, float lineHeight) {
        LineMetrics metrics = font.getLineMetrics("Ag", FontAtlas.CONTEXT);
        return (lineHeight + metrics.getAscent() - metrics.getDescent()) / 2.0F;
    }

    public float inkCenter(Font font, FontAtlas.InkSample sample) {
        return FontAtlas.inkCenter(font, FontAtlas.CONTEXT, sample);
    }

    public float textWidth(Font font, String text) {
        return text.isEmpty() ? 0.0F : FontAtlas.width(atlas(font, 1.0F).line(text));
    }

    /**
     * Draws a line with its pen starting at x on baselineY, rasterized at scale times the font size
     * and placed back at 1/scale, so scaled drawing stays sharp; the scale is quantized to steps of
     * 1/20 so nearby scales share an atlas. Colours run from color to gradientEnd along the pen, and
     * snap rounds the glyph positions to whole units.
     */
    public void drawText(GlyphSink sink, Font font, String text, float x, float baselineY, float scale,
                         int color, int gradientEnd, boolean snap) {
        if (text.isEmpty()) return;
        scale = Math.max(1, Math.round(scale * 20.0F)) / 20.0F;
        FontAtlas atlas = atlas(font, scale);
        GlyphVector line = atlas.line(text);
        float total = color == gradientEnd ? 0.0F : FontAtlas.width(line);
        // Every glyph is placed in the atlas before any slot is read, so the upload below has them all.
        FontAtlas.Glyph[] placed = new FontAtlas.Glyph[line.getNumGlyphs()];
        for (int i = 0; i < placed.length; i++) placed[i] = atlas.slot(line.getGlyphCode(i));
        GlyphBatch batch = new GlyphBatch();
        for (int i = 0; i < placed.length; i++) {
            FontAtlas.Glyph glyph = placed[i];
            if (glyph == null) continue;
            float pen = (float) line.getGlyphPosition(i).getX();
            float gx = x + (Math.round(pen) + glyph.ink.x) / scale;
            float gy = baselineY + glyph.ink.y / scale;
            if (snap) {
                gx = Math.round(gx);
                gy = Math.round(gy);
            }
            int argb = total > 0.0F ? Theme.mix(color, gradientEnd, pen / total) : color;
            batch.add(gx, gy, glyph.ink.width / scale, glyph.ink.height / scale,
                    glyph.u, glyph.v, glyph.ink.width, glyph.ink.height, argb);
        }
        if (!batch.isEmpty()) sink.draw(atlas.texture(textures), atlas.size(), atlas.size(), batch);
    }

    private FontAtlas atlas(Font font, float scale) {
        Font sized = scale == 1.0F ? font : font.deriveFont(font.getSize2D() * scale);
        FontAtlas atlas = atlases.get(sized);
        if (atlas == null) {
            atlas = new FontAtlas(sized);
            atlases.put(sized, atlas);
        }
        return atlas;
    }

    /** The image asset at the loader path, read and uploaded on first use. */
    public Image image(String asset) {
        String path = asset.startsWith("/") ? asset.substring(1) : asset;
        Image image = images.get(path);
        if (image == null) {
            BufferedImage pixels;
            try (InputStream in = assets.getResourceAsStream(path)) {
                if (in == null) throw new IllegalArgumentException("Missing canvas image " + path);
                pixels = ImageIO.read(in);
                if (pixels == null) throw new IllegalArgumentException("Invalid canvas image " + path);
            } catch (IOException e) {
                throw new IllegalArgumentException("Could not read canvas image " + path, e);
            }
            image = new Image(textures.upload(pixels), pixels.getWidth(), pixels.getHeight());
            images.put(path, image);
        }
        return image;
    }

    /** Retires every atlas and image texture; fonts stay loaded and the family stays selected. */
    public void clear() {
        for (FontAtlas atlas : atlases.values()) atlas.retire(textures);
        atlases.clear();
        for (Image image : images.values()) textures.retire(image.handle());
        images.clear();
    }
}

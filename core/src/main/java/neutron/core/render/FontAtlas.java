/*
 * The Java2D side of UI text. The static helpers load bundled faces, lay out and measure lines and
 * find the vertical ink centre of sample text. An instance keeps one font's glyphs rasterized in
 * white into an atlas image: the printable Latin-1 glyphs are drawn when it is made and any other
 * glyph on first use, the image doubles its edge when full, and each change is uploaded through a
 * TextureStore the next time texture is asked for, retiring the previous upload.
 */
package neutron.core.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FontAtlas {
    /** Sample text whose ink centre stands for a kind of text. */
    public enum InkSample {
        LABEL("Hx"), NUMBER("0123456789");

        private final String text;

        InkSample(String text) {
            this.text = text;
        }
    }

    /** Antialiased with fractional metrics, the same context the atlas draws with. */
    static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    private static final int FIRST_EDGE = 256;
    private static final int MAX_EDGE = 4096;

    /** Glyph placed in the atlas: ink bounds relative to the pen on the baseline, slot at u, v. */
    static final class Glyph {
        final Rectangle ink;
        final int u;
        final int v;

        Glyph(Rectangle ink, int u, int v) {
            this.ink = ink;
            this.u = u;
            this.v = v;
        }
    }

    /** Marks glyph codes whose ink is empty, so they are measured once and never drawn. */
    private static final Glyph EMPTY = new Glyph(new Rectangle(), 0, 0);

    private final Font font;
    private final Map<Integer, Glyph> glyphs = new HashMap<>();
    // Most recently used line layouts, capped at 128 entries.
    private final Map<String, GlyphVector> layouts = new LinkedHashMap<String, GlyphVector>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, GlyphVector> eldest) {
            return size() > 128;
        }
    };
    private BufferedImage image;
    private GlyphPacking packing;
    private Object texture;
    private boolean dirty = true;

    FontAtlas(Font font) {
        this.font = font;
        image = new BufferedImage(FIRST_EDGE, FIRST_EDGE, BufferedImage.TYPE_INT_ARGB);
        packing = new GlyphPacking(FIRST_EDGE, FIRST_EDGE);
        StringBuilder latin = new StringBuilder();
        for (char ch = 0x20; ch <= 0xff; ch++) {
            if (!Character.isISOControl(ch) && font.canDisplay(ch)) latin.append(ch);
        }
        GlyphVector all = font.createGlyphVector(CONTEXT, latin.toString());
        for (int code : all.getGlyphCodes(0, all.getNumGlyphs(), null)) slot(code);
    }

    /** Reads neutron/fonts/<face>.ttf through the loader. */
    public static Font load(ClassLoader loader, String face) throws IOException, FontFormatException {
        try (InputStream in = loader.getResourceAsStream("neutron/fonts/" + face + ".ttf")) {
            if (in == null) throw new IOException("Missing font " + face);
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    /** Antialiased shapes and text with fractional metrics, matching CONTEXT. */
    public static void antialiased(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** Left-to-right layout of the characters, with the font's kerning. */
    public static GlyphVector layout(Font font, FontRenderContext context, char[] chars) {
        return font.layoutGlyphVector(context, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);
    }

    /** A single glyph by code. */
    public static GlyphVector glyph(Font font, FontRenderContext context, int code) {
        return font.createGlyphVector(context, new int[] {code});
    }

    /** Advance of the whole line: the pen position after its last glyph. */
    public static float width(GlyphVector line) {
        return (float) line.getGlyphPosition(line.getNumGlyphs()).getX();
    }

    /**
     * Vertical centre of the sample's ink relative to the baseline, negative above it; the
     * baseline of text centred on y is y minus this value.
     */
    public static float inkCenter(Font font, FontRenderContext context, InkSample sample) {
        return (float) font.createGlyphVector(context, sample.text).getVisualBounds().getCenterY();
    }

    /** Layout of the text in this atlas's font, characters the font lacks drawn as '?'. */
    GlyphVector line(String text) {
        GlyphVector line = layouts.get(text);
        if (line == null) {
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (!font.canDisplay(chars[i])) chars[i] = '?';
            }
            line = layout(font, CONTEXT, chars);
            layouts.put(text, line);
        }
        return line;
    }

    /** The glyph's slot, drawing it first if needed; null when its ink is empty. */
    Glyph slot(int code) {
        Glyph glyph = glyphs.get(code);
        if (glyph == null) {
            GlyphVector shape = glyph(font, CONTEXT, code);
            Rectangle ink = shape.getGlyphPixelBounds(0, CONTEXT, 0.0F, 0.0F);
            if (ink.isEmpty()) {
                glyph = EMPTY;
            } else {
                // One spare texel right and below keeps neighbouring glyphs from sharing a texel.
                Point at = packing.place(ink.width + 1, ink.height + 1);
                while (at == null) {
                    grow();
                    at = packing.place(ink.width + 1, ink.height + 1);
                }
                Graphics2D g = image.createGraphics();
                try {
                    antialiased(g);
                    g.setColor(Color.WHITE);
                    g.drawGlyphVector(shape, at.x - ink.x, at.y - ink.y);
                } finally {
                    g.dispose();
                }
                glyph = new Glyph(ink, at.x, at.y);
                dirty = true;
            }
            glyphs.put(code, glyph);
        }
        return glyph == EMPTY ? null : glyph;
    }

    /** Doubles the edge, keeping every slot where it is. */
    private void grow() {
        int edge = image.getWidth() * 2;
        if (edge > MAX_EDGE) throw new IllegalStateException("Font atlas full for " + font.getName());
        BufferedImage larger = new BufferedImage(edge, edge, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = larger.createGraphics();
        try {
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        image = larger;
        packing.grow(edge, edge);
    }

    /** Edge length of the atlas image in texels. */
    int size() {
        return image.getWidth();
    }

    /** The uploaded atlas, uploaded again after glyphs were added. */
    Object texture(TextureStore store) {
        if (dirty) {
            Object uploaded = store.upload(image);
            if (texture != null) store.retire(texture);
            texture = uploaded;
            dirty = false;
        }
        return texture;
    }

    void retire(TextureStore store) {
        if (texture != null) store.retire(texture);
        texture = null;
        dirty = true;
    }
}

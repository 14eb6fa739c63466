/*
 * Renders UI text through one of three paths, chosen again on every measure and draw: a game-owned
 * text pipeline, a system font held by UiResources, or a bundled font rasterized once into an
 * alpha-only OpenGL atlas. The constructor packs every glyph of the repertoire into the smallest
 * atlas edge that fits, records the baseline and ink-center offsets, and uploads the coverage
 * texture. Family selection is lazy: updateFamily asks the followed GameAccess before each width
 * or draw and, through selectFont, swaps the system font and its metrics. Under a uniformly
 * scaling modelview matrix, bundled text comes from a cached variant rasterized at the quantized
 * scale instead of a stretched base atlas. A slot built over a CanvasUiBackend holds no atlas and
 * measures and draws as that canvas face, on the canvas a modern game lends for the frame.
 */
package neutron.core.ui.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.render.FontAtlas;
import neutron.core.render.GlyphBatch;
import neutron.core.render.GlyphPacking;
import neutron.core.render.TextureStore;
import neutron.core.render.UiResources;
import neutron.core.ui.theme.Theme;
import neutron.spi.GameText;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** UI text renderer with game fonts, system fonts and a Java2D atlas fallback. */
public final class FontRenderer {
    /**
     * Atlas edge lengths tried in order; the constructor keeps the first one in which the whole
     * repertoire packs and throws if even the last one overflows.
     */
    private static final int[] ATLAS_SIZES = {512, 1024, 2048, 4096};
    private static final String SYMBOLS = "\u2026\u2019\u2013\u2014\u2039\u203a";
    /**
     * Scales are quantized to multiples of this step, so a scale of 1.5 becomes 30 steps and
     * nearby scales that round to the same step share one variant.
     */
    private static final float SCALE_STEP = 1.0F / 20.0F;
    /**
     * Above this modelview scale no variant is built, and the base atlas is drawn stretched by the
     * matrix.
     */
    private static final float MAX_SCALE = 4.0F;
    /**
     * Cap on the texel bytes held by cached variants; atlases cost one byte per texel, so one 2048
     * atlas fills it alone while four 1024 atlases fit.
     */
    private static final int VARIANT_BUDGET_BYTES = 4 << 20;
    /**
     * Shared scratch for the modelview matrix; drawBundled reads its translation entries right
     * after currentScale fills it, so no other matrix query may run between the two.
     */
    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);

    private final Font baseFont;
    private final String repertoire;
    private final float pixels;
    private final float lineHeight;
    private final String face;
    /**
     * Variant renderers keyed by scale steps, in access order, so iteration starts at the least
     * recently used entry, which eviction in variant removes first.
     */
    private final Map<Integer, FontRenderer> variants = new LinkedHashMap<Integer, FontRenderer>(8, 0.75F, true);
    /**
     * Sum of atlasSize squared over the entries in variants, updated on every put and eviction and
     * reset in dispose.
     */
    private int variantBytes;
    /**
     * True for renderers built by variant; they always draw from their own atlas and never create
     * further variants.
     */
    private final boolean variant;
    private final Font font;
    private final int atlasSize;
    private final FontRenderContext context;
    private final int baseline;
    private final float labelInkCenter;
    private final float numberInkCenter;
    private final int texture;
    /**
     * Glyph code to packed atlas entry; glyphs with empty ink have no entry and are skipped when
     * drawing, while their advance still comes from the layout.
     */
    private final Map<Integer, Glyph> glyphs = new HashMap<Integer, Glyph>();
    // Most recently used line layouts, capped at 128 entries.
    private final Map<String, GlyphVector> layouts =
            new LinkedHashMap<String, GlyphVector>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, GlyphVector> eldest) {
                    return size() > 128;
                }
            };
    /**
     * Line height rounded to whole pixels, exposed for callers laying out rows.
     */
    public final int drawHeight;
    /**
     * Resources chosen by the last selectFont; together with systemFont they decide whether the
     * system path is used.
     */
    private UiResources systemResources;
    /**
     * Null means width and draw fall through to the bundled atlas.
     */
    private Font systemFont;
    private int systemBaseline;
    private float systemLabelCenter;
    private float systemNumberCenter;
    /**
     * Passes system-font glyph batches to the OpenGL backend, unboxing the texture name that
     * UiResources holds as an Object.
     */
    private static final UiResources.GlyphSink SYSTEM_GLYPHS =
            (texture, width, height, batch) -> OpenGlUiBackend.glyphs((Integer) texture, width, height, batch);
    /**
     * Non-null only when the selected resources route this renderer's role to the game font; width
     * and draw then use it before any other path.
     */
    private GameText gameText;
    /**
     * Set by follow; while it is null, updateFamily does nothing and the last selectFont result
     * stays in effect.
     */
    private GameAccess familyOwner;
    private String familyRole;
    /**
     * Family last applied by selectFont; null until the first selection, so the first comparison
     * against it never matches.
     */
    private String appliedFamily;
    /**
     * Resources created here on the first non-default family and cleared in dispose; resources
     * passed in through inheritFamily or selectFont are not cleared here.
     */
    private UiResources ownedResources;
    /** The backend whose canvas a canvas slot draws on; null for an atlas slot. */
    private final CanvasUiBackend canvas;

    /**
     * Loads the face through the class loader with the default repertoire; an OpenGL context must
     * be current because the atlas is uploaded during construction.
     */
    public FontRenderer(String face, int pixels, int lineHeight) {
        this(face, pixels, lineHeight, textRepertoire());
    }

    FontRenderer(String face, int pixels, int lineHeight, String repertoire) {
        this(face, load(face), pixels, lineHeight, repertoire, false);
    }

    /**
     * Variants reuse the already loaded base font and repertoire and differ only in pixel size and
     * line height.
     */
    private FontRenderer(
            String face, Font base, float pixels, float lineHeight, String repertoire, boolean variant) {
        this.face = face;
        this.repertoire = repertoire;
        canvas = null;
        baseFont = base;
        this.pixels = pixels;
        this.lineHeight = lineHeight;
        this.variant = variant;
        font = base.deriveFont(pixels).deriveFont(
                Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));
        drawHeight = Math.round(lineHeight);

        BufferedImage image = null;
        int size = 0;
        int ascent = 0;
        int descent = 0;
        FontRenderContext ctx = null;
        // Each attempt starts on a new blank image, so glyphs drawn into a smaller atlas that
        // overflowed never reach the uploaded one.
        for (int candidate : ATLAS_SIZES) {
            // A smaller atlas that ran out of room must not leave stale glyph coordinates.
            glyphs.clear();
            image = new BufferedImage(candidate, candidate, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                FontAtlas.antialiased(g);
                g.setFont(font);
                g.setColor(Color.WHITE);
                ctx = g.getFontRenderContext();
                ascent = g.getFontMetrics().getAscent();
                descent = g.getFontMetrics().getDescent();
                if (rasterize(g, ctx, candidate)) {
                    size = candidate;
                    break;
                }
            } finally {
                g.dispose();
            }
        }
        // Size stays zero only when every candidate, 4096 included, ran out of room.
        if (size == 0) {
            throw new IllegalStateException("Font atlas full for " + face + " at " + pixels + "px");
        }
        context = ctx;
        atlasSize = size;
        // Centers the ascent-descent box within the line: with lineHeight 20, ascent 15 and
        // descent 4, round(31 / 2) puts the baseline 16 pixels below the top.
        baseline = Math.round((lineHeight + ascent - descent) / 2.0F);
        labelInkCenter = FontAtlas.inkCenter(font, context, FontAtlas.InkSample.LABEL);
        numberInkCenter = FontAtlas.inkCenter(font, context, FontAtlas.InkSample.NUMBER);
        // The image still holds the successful candidate, because the loop broke before allocating
        // another.
        texture = upload(image, size, size);
    }

    /** A slot that measures and draws as the canvas face of that name and size; it holds no atlas. */
    FontRenderer(CanvasUiBackend canvas, String face, int pixels, int lineHeight) {
        this.canvas = canvas;
        this.face = face;
        this.pixels = pixels;
        this.lineHeight = lineHeight;
        drawHeight = lineHeight;
        repertoire = null;
        baseFont = font = null;
        variant = false;
        atlasSize = baseline = texture = 0;
        context = null;
        labelInkCenter = numberInkCenter = 0.0F;
    }

    /**
     * Character.isISOControl also excludes 0x7f to 0x9f, so the repertoire has SYMBOLS followed by
     * 0x20 to 0x7e and 0xa0 to 0xff.
     */
    private static String textRepertoire() {
        // Typographic symbols first, then the printable Latin-1 characters.
        StringBuilder repertoire = new StringBuilder(SYMBOLS);
        for (char ch = 0x20; ch <= 0xff; ch++) {
            if (!Character.isISOControl(ch)) {
                repertoire.append(ch);
            }
        }
        return repertoire.toString();
    }

    /**
     * Packs each distinct glyph of the repertoire into a fresh packing of the given edge and draws
     * it in white onto g; it returns false at the first glyph that no longer fits, leaving glyphs
     * partly filled for the caller to clear.
     */
    private boolean rasterize(Graphics2D g, FontRenderContext ctx, int atlas) {
        GlyphVector all = font.createGlyphVector(ctx, repertoire);
        GlyphPacking packing = new GlyphPacking(atlas, atlas);
        for (int id : all.getGlyphCodes(0, all.getNumGlyphs(), (int[]) null)) {
            if (glyphs.containsKey(id)) {
                continue;
            }
            GlyphVector g1 = FontAtlas.glyph(font, ctx, id);
            // Bounds are relative to the pen origin on the baseline, so y is negative for ink
            // above the baseline.
            Rectangle b = g1.getGlyphPixelBounds(0, ctx, 0.0F, 0.0F);
            if (b.isEmpty()) {
                continue;
            }
            // Each slot is one pixel wider and taller than the ink, so neighbouring glyphs never
            // share a texel.
            Point at = packing.place(b.width + 1, b.height + 1);
            if (at == null) {
                return false;
            }
            // Subtracting the bounds' origin puts the ink's top-left corner exactly at the slot
            // corner stored as u and v.
            g.drawGlyphVector(g1, at.x - b.x, at.y - b.y);
            glyphs.put(id, new Glyph(b, at.x, at.y));
        }
        return true;
    }

    /**
     * Turns loading failures into an unchecked exception, so a missing or malformed face fails
     * construction.
     */
    private static Font load(String face) {
        try {
            return FontAtlas.load(FontRenderer.class.getClassLoader(), face);
        } catch (IOException | FontFormatException e) {
            throw new IllegalStateException("Could not load " + face, e);
        }
    }

    /**
     * Keeps only alpha, one byte per texel, as a GL_ALPHA8 texture with nearest filtering so glyph
     * rectangles map texel for texel; width and height must match the image.
     */
    static int upload(BufferedImage image, int width, int height) {
        ByteBuffer coverage = ByteBuffer.allocateDirect(width * height);
        for (int p : image.getRGB(0, 0, width, height, null, 0, width)) {
            // The top byte of an ARGB pixel is its alpha, which is the glyph coverage because
            // everything was drawn in white.
            coverage.put((byte) (p >>> 24));
        }
        coverage.flip();
        int texture = GL11.glGenTextures();
        try {
            int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            try {
                OpenGlPixelUpload.unpack(1, true, () -> {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_ALPHA8, width, height, 0,
                            GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, coverage);
                });
            } finally {
                // Restoring the earlier binding keeps the caller's bound texture intact whether or
                // not the upload succeeded.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            }
            return texture;
        } catch (RuntimeException | Error failure) {
            // Deletes the freshly generated name before rethrowing, so a failed upload leaves no
            // texture behind.
            GL11.glDeleteTextures(texture);
            throw failure;
        }
    }

    /**
     * Frees variants recursively before this atlas, then clears owned resources; the variant byte
     * count is reset to match the emptied map.
     */
    public void dispose() {
        for (FontRenderer sized : variants.values()) {
            sized.dispose();
        }
        variants.clear();
        variantBytes = 0;
        if (canvas == null) GL11.glDeleteTextures(texture);
        if (ownedResources != null) {
            ownedResources.clear();
        }
    }

    /**
     * The modelview matrix is column-major, so entries 0 and 5 are the x and y scales and 1, 2, 4
     * and 6 are the rotation and shear terms; a plain scale of 2 returns 2, while sx 2 with sy 1.5
     * returns 1.
     */
    private static float currentScale() {
        MATRIX.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MATRIX);
        float sx = MATRIX.get(0);
        float sy = MATRIX.get(5);
        // Rotated, sheared or non-uniform matrices are treated as unscaled.
        if (Math.abs(MATRIX.get(1)) > 0.0001F || Math.abs(MATRIX.get(4)) > 0.0001F
                || Math.abs(MATRIX.get(2)) > 0.0001F || Math.abs(MATRIX.get(6)) > 0.0001F
                || sx <= 0.0F || Math.abs(sx - sy) > 0.001F * sx) {
            return 1.0F;
        }
        return sx;
    }

    /**
     * Returns the cached renderer for steps, or builds one at steps times SCALE_STEP of this size
     * and evicts least recently used variants to make room under the budget.
     */
    private FontRenderer variant(int steps) {
        FontRenderer sized = variants.get(steps);
        if (sized == null) {
            float scale = steps * SCALE_STEP;
            sized = new FontRenderer(face, baseFont, pixels * scale, lineHeight * scale, repertoire, true);
            int bytes = sized.atlasSize * sized.atlasSize;
            Iterator<FontRenderer> oldest = variants.values().iterator();
            // Eviction stops once one older variant is left, so the total may exceed the budget,
            // for example a new 4096 atlas kept alongside one 2048 atlas.
            while (variantBytes + bytes > VARIANT_BUDGET_BYTES && variants.size() > 1) {
                // Removing through the iterator keeps it valid while the map shrinks.
                FontRenderer evicted = oldest.next();
                oldest.remove();
                variantBytes -= evicted.atlasSize * evicted.atlasSize;
                evicted.dispose();
            }
            variants.put(steps, sized);
            variantBytes += bytes;
        }
        return sized;
    }

    /**
     * Caches by the original text, so repeated strings skip both the substitution and the glyph
     * layout.
     */
    private GlyphVector layout(String text) {
        GlyphVector line = layouts.get(text);
        if (line == null) {
            // Characters outside the repertoire are drawn as '?'.
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                if (repertoire.indexOf(ch) < 0) {
                // The question mark lies within the repertoire, so substituted characters still
                // have atlas glyphs.
                chars[i] = '?';
                }
            }
            line = FontAtlas.layout(font, context, chars);
            layouts.put(text, line);
        }
        return line;
    }

    /** UI resources whose textures are uploaded and deleted by this renderer. */
    static UiResources legacyResources() {
        // Every texture the resources create goes through the same alpha-only upload, and retiring
        // one deletes its GL texture name.
        return new UiResources(FontRenderer.class.getClassLoader(), new TextureStore() {
            @Override
            public Object upload(BufferedImage image) {
                return FontRenderer.upload(image, image.getWidth(), image.getHeight());
            }

            @Override
            public void retire(Object handle) {
                GL11.glDeleteTextures((Integer) handle);
            }
        });
    }

    /** Make this renderer follow the game's selected text family for the given role. */
    public FontRenderer follow(GameAccess game, String role) {
        familyOwner = game;
        familyRole = role;
        return this;
    }

    private void updateFamily() {
        if (familyOwner == null) {
            return;
        }
        String family = familyOwner.textFamily();
        // The default family keeps the bundled atlas path until another family has been applied.
        if ("Neutron".equals(family) && ownedResources == null) {
            return;
        }
        // Repeated calls with an unchanged family return here, so resources are created and fonts
        // selected only when the family changes.
        if (family.equals(appliedFamily)) {
            return;
        }
        if (ownedResources == null) {
            ownedResources = legacyResources();
        }
        ownedResources.textFamily(family);
        selectFont(ownedResources, familyRole, familyOwner.gameText());
    }

    /** Follow the family currently resolved by another renderer. */
    public void inheritFamily(FontRenderer source, String role) {
        // Copies the other renderer's resources and game text once; a later family change there
        // needs another call to reach this renderer.
        selectFont(source.systemResources, role, source.gameText);
    }

    /**
     * Null resources select the bundled atlas: the family reads as "Neutron" and both gameText and
     * systemFont become null.
     */
    void selectFont(UiResources resources, String role, GameText nativeFont) {
        String family = resources == null ? "Neutron" : resources.textFamily();
        // Skips reselection only when both the resources object and its family are unchanged.
        if (systemResources == resources && family.equals(appliedFamily)) {
            return;
        }
        appliedFamily = family;
        // Only roles the resources route to the game font use the game-owned pipeline.
        gameText = resources != null && resources.usesGameFont(role) ? nativeFont : null;
        systemResources = resources;
        systemFont = resources == null ? null : resources.selectedFont(role, pixels);
        // When no system font is selected for the role, drawing uses the bundled atlas and the
        // system metrics below are left as they were.
        if (systemFont == null) {
            return;
        }
        LineMetrics metrics = systemFont.getLineMetrics("Ag", context);
        // Same centering as the bundled baseline, but from the system font's line metrics under
        // this renderer's render context.
        systemBaseline = Math.round((lineHeight + metrics.getAscent() - metrics.getDescent()) / 2.0F);
        systemLabelCenter = resources.inkCenter(systemFont, FontAtlas.InkSample.LABEL);
        systemNumberCenter = resources.inkCenter(systemFont, FontAtlas.InkSample.NUMBER);
    }

    /**
     * Measures with the same path that draw would take right now, so width and drawing agree after
     * a family change.
     */
    public float width(String text) {
        if (text.isEmpty()) {
            return 0.0F;
        }
        if (canvas != null) {
            return canvas.textWidth(face, pixels, text);
        }
        updateFamily();
        if (gameText != null) {
            // Game text widths are in its own units and are multiplied by the same factor that
            // draw applies through glScalef.
            return gameText.width(text) * GameText.scale(pixels);
        }
        // Without a selected system font, measure with the bundled atlas.
        return systemFont == null ? bundledWidth(text) : systemResources.textWidth(systemFont, text);
    }

    /** Width of the text in the bundled-font atlas. */
    public float bundledWidth(String text) {
        // Measures the cached layout, including the question-mark substitution, so the width
        // matches what drawAtlas places.
        return text.isEmpty() ? 0.0F : canvas != null ? width(text) : FontAtlas.width(layout(text));
    }

    /** Draw with the bundled-font atlas. */
    public void drawBundled(String text, float x, float y, int color, int gradientEnd) {
        if (!text.isEmpty()) {
            drawBundled(text, x, y, color, gradientEnd, null);
        }
    }

    /** Center with the bundled-font label sample, never the Java2D family's own metrics. */
    public void drawBundledCenteredY(String text, float x, float centerY, int color) {
        if (!text.isEmpty()) {
            drawBundled(text, x, centerY, color, 0, FontAtlas.InkSample.LABEL);
        }
    }

    public void draw(String text, float x, float y, int color, int gradientEnd) {
        draw(text, x, y, color, gradientEnd, null, true);
    }

    /** Draw vertically centered on the label ink sample. */
    public void drawCenteredY(String text, float x, float centerY, int color) {
        draw(text, x, centerY, color, 0, FontAtlas.InkSample.LABEL, true);
    }

    /** Draw vertically centered on the number ink sample, independent of the drawn characters. */
    public void drawCenteredNumberY(String text, float x, float centerY, int color) {
        draw(text, x, centerY, color, 0, FontAtlas.InkSample.NUMBER, true);
    }

    /** Draw with explicit control of the game font's shadow. */
    public void draw(String text, float x, float y, int color, int gradientEnd, boolean nativeShadow) {
        draw(text, x, y, color, gradientEnd, null, nativeShadow);
    }

    /** Number-centered drawing with explicit control of the game font's shadow. */
    public void drawCenteredNumberY(String text, float x, float centerY, int color, boolean nativeShadow) {
        draw(text, x, centerY, color, 0, FontAtlas.InkSample.NUMBER, nativeShadow);
    }

    /** True when text currently goes through the game font. */
    public boolean usesGameText() {
        if (canvas != null) {
            return canvas.usesGameFont(face);
        }
        updateFamily();
        return gameText != null;
    }

    /**
     * Paths are tried in a fixed order: game text, then the system font, then the bundled atlas;
     * with center null, y is the top of the line box, otherwise it is the vertical center and the
     * matching ink-center offset is subtracted.
     */
    private void draw(
            String text, float x, float y, int color, int gradientEnd, FontAtlas.InkSample center,
            boolean nativeShadow) {
        if (text.isEmpty()) {
            return;
        }
        if (canvas != null) {
            canvas.text(face, pixels, text, x, y, color, gradientEnd, center, nativeShadow);
            return;
        }
        updateFamily();
        if (gameText != null) {
            float scale = GameText.scale(pixels);
            float top = center == null
                    ? y + (lineHeight - 9.0F * scale) / 2.0F
                    : y - 4.0F * scale;
            GL11.glPushMatrix();
            try {
                GL11.glTranslatef(x, top, 0.0F);
                GL11.glScalef(scale, scale, 1.0F);
                gameText.draw(null, text, color, nativeShadow);
            } finally {
                GL11.glPopMatrix();
            }
            return;
        }
        if (systemFont != null) {
            // Rounding y before adding the baseline keeps the baseline on a whole pixel.
            float baselineY = center == null
                    ? (float) (Math.round(y) + systemBaseline)
                    : Math.round(y - (center == FontAtlas.InkSample.LABEL
                            ? systemLabelCenter : systemNumberCenter));
            // Uniform scales are rasterized at that scale; other transforms use the unscaled raster.
            float scale = currentScale();
            systemResources.drawText(
                    SYSTEM_GLYPHS, systemFont, text, Math.round(x), baselineY, scale, color,
                    gradientEnd == 0 ? color : gradientEnd, scale == 1.0F);
            return;
        }
        drawBundled(text, x, y, color, gradientEnd, center);
    }

    private void drawBundled(String text, float x, float y, int color, int gradientEnd, FontAtlas.InkSample center) {
        if (canvas != null) {
            canvas.text(face, pixels, text, x, y, color, gradientEnd, center, false);
            return;
        }
        if (!variant) {
            float scale = currentScale();
            // Scales near 1 or above MAX_SCALE use the base atlas under the current matrix; steps
            // is at least 1, so a scale of 0.01 still builds a 0.05 variant, while 1.5 gives 30
            // steps.
            if (Math.abs(scale - 1.0F) >= 0.049000002F && scale <= MAX_SCALE) {
                int steps = Math.max(1, Math.round(scale / SCALE_STEP));
                float quantized = steps * SCALE_STEP;
                // Round the origin in window coordinates so scaled glyph rectangles stay on physical pixels.
                float originX = MATRIX.get(12) + x * scale;
                float originY = MATRIX.get(13) + y * scale;
                // Mapping the rounded window position back through the scale puts the origin on a
                // whole window pixel: translation 0.3, x 10 and scale 1.5 give 15.3, rounded to
                // 15, so localX is 9.8.
                float localX = (Math.round(originX) - MATRIX.get(12)) / scale;
                float localY = (Math.round(originY) - MATRIX.get(13)) / scale;
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(localX, localY, 0.0F);
                    // Undoing the quantized scale lets the variant's pixel-sized glyphs land
                    // roughly one to one on window pixels; for 1.53, quantized to 1.55, a small
                    // residual scale remains.
                    GL11.glScalef(1.0F / quantized, 1.0F / quantized, 1.0F);
                    variant(steps).drawAtlas(text, 0.0F, 0.0F, color, gradientEnd, center);
                } finally {
                    GL11.glPopMatrix();
                }
                return;
            }
        }
        drawAtlas(text, x, y, color, gradientEnd, center);
    }

    /**
     * Emits one textured quad per glyph with ink, placed at the layout's pen x plus the glyph's
     * ink offset and sampled texel for texel from its atlas slot.
     */
    private void drawAtlas(
            String text, float x, float y, int color, int gradientEnd, FontAtlas.InkSample center) {
        GlyphVector line = layout(text);
        int left = Math.round(x);
        int top = center == null
                ? Math.round(y) + baseline
                : Math.round(y - (center == FontAtlas.InkSample.NUMBER ? numberInkCenter : labelInkCenter));
        // Measured only when a gradient is requested; a zero width also turns mixing off below.
        float totalWidth = gradientEnd == 0 ? 0.0F : FontAtlas.width(line);
        GlyphBatch batch = new GlyphBatch();
        for (int i = 0; i < line.getNumGlyphs(); i++) {
            Glyph glyph = glyphs.get(line.getGlyphCode(i));
            if (glyph != null) {
                float pen = (float) line.getGlyphPosition(i).getX();
                int gx = left + Math.round(pen) + glyph.ink.x;
                int gy = top + glyph.ink.y;
                // Color follows the pen position along the line: with a total width of 100, a
                // glyph at pen 25 gets a quarter of the way from color to gradientEnd.
                int argb = totalWidth > 0.0F ? Theme.mix(color, gradientEnd, pen / totalWidth) : color;
                batch.add(gx, gy, glyph.ink.width, glyph.ink.height,
                        glyph.u, glyph.v, glyph.ink.width, glyph.ink.height, argb);
            }
        }
        // The whole line is submitted as one batch against this renderer's atlas texture.
        OpenGlUiBackend.glyphs(texture, atlasSize, batch);
    }

    /**
     * Returns text unchanged when it fits, an empty string when even the suffix character alone
     * does not fit, and otherwise the longest prefix that still fits with that suffix appended.
     */
    public String ellipsis(String text, float maxWidth) {
        if (width(text) <= maxWidth) {
            return text;
        }
        if (width("\u2026") > maxWidth) {
            return "";
        }
        // Binary search over prefix lengths 0 to length minus one, since the full text is known
        // not to fit; for six characters where three fit, mid 3 fits, mid 4 fails, and the search
        // ends at 3.
        int low = 0;
        int high = text.length() - 1;
        while (low < high) {
            // Rounding mid up makes low always advance when a prefix fits, so the loop cannot
            // stall.
            int mid = (low + high + 1) / 2;
            if (width(text.substring(0, mid) + "\u2026") <= maxWidth) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return text.substring(0, low) + "\u2026";
    }

    /**
     * Atlas entry: ink holds the glyph's pixel bounds relative to its pen origin, and u and v the
     * top-left of its slot in the atlas.
     */
    private static final class Glyph {
        final Rectangle ink;
        final int u;
        final int v;

        Glyph(Rectangle ink, int u, int v) {
            this.ink = ink;
            this.u = u;
            this.v = v;
        }
    }
}

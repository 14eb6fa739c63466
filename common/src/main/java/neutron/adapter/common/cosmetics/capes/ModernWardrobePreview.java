/*
 * Renders wardrobe previews by building a small software-rasterized scene and painting it onto a
 * canvas. Both outfit and item funnel into draw, which sizes a PreviewRaster, adds the player's
 * skin mesh or a box mannequin for outfits, places each model by its slot, and hands the finished
 * image to a Surface. Textures come from a lookup function, by default one that is also given the
 * custom cape image loaded by customCape. Skins come from a PreviewSkin.Source, and release drops
 * every cached image.
 */
package neutron.adapter.common.cosmetics.capes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.cosmetics.CustomCape;
import neutron.core.cosmetics.PreviewSkin;
import neutron.core.cosmetics.PreviewSkinMesh;
import neutron.spi.Canvas;
import neutron.spi.Host;
import neutron.spi.port.WardrobePreview;

/** Software-rasterized wardrobe preview drawn onto a canvas. */
public final class ModernWardrobePreview implements WardrobePreview {
    public interface Surface {
        void draw(Canvas canvas, BufferedImage image, float x, float y, float size);
        default void release() { }
    }
    private final Function<String, BufferedImage> textures;
    private final Surface surface;
    private PreviewSkin.Source skins = () -> null;
    private final File gameDirectory;
    private BufferedImage custom;
    private String filename;

    public static ModernWardrobePreview bind(Host host, MemberBindings bindings, Object client) {
        File directory = null;
        // Any Error is rethrown, while other failures are logged and leave the directory null,
        // which turns off custom cape loading rather than failing the bind.
        try { directory = (File) bindings.bind("net/minecraft/client/Minecraft#gameDirectory", MemberBindings.Kind.GET).invoke(client); }
        catch (Throwable failure) { if (failure instanceof Error error) throw error; host.log("Custom cape directory unavailable", failure); }
        ModernWardrobePreview preview = new ModernWardrobePreview(directory);
        preview.skins = PreviewSkinSource.bind(host, bindings, client);
        return preview;
    }

    ModernWardrobePreview(File directory) {
        gameDirectory = directory;
        textures = new PreviewTextures(ModernWardrobePreview.class.getClassLoader(), () -> custom);
        surface = ModernWardrobePreview::drawRows;
    }

    public int customCape(String name) {
        // Reloads only when the name differs from the last one. A change first clears the old
        // image, and a null name, a missing directory or an IOException leaves it null.
        if (!Objects.equals(name, filename)) { filename = name; custom = null; if (name != null && gameDirectory != null) try { custom = CustomCape.load(gameDirectory, name); } catch (IOException ignored) { } }
        return CustomCape.frames(custom);
    }

    public ModernWardrobePreview(Function<String, BufferedImage> textures) { this(textures, ModernWardrobePreview::drawRows); }

    public ModernWardrobePreview(Function<String, BufferedImage> textures, Surface surface) { this(textures, surface, () -> null); }

    ModernWardrobePreview(Function<String, BufferedImage> textures, Surface surface, PreviewSkin.Source skins) {
        this.gameDirectory = null;
        this.skins = Objects.requireNonNull(skins);
        this.textures = Objects.requireNonNull(textures);
        this.surface = Objects.requireNonNull(surface);
    }

    public void release() { filename = null; custom = null; if (textures instanceof PreviewTextures cache) cache.clear(); surface.release(); skins.clear(); }

    @Override
    public void outfit(Canvas canvas, List<? extends Model> models, float cx, float cy, float scale, float yaw) {
        draw(canvas, models, true, cx, cy, scale, yaw);
    }

    @Override
    public void item(Canvas canvas, Model model, float cx, float cy, float scale, float yaw) {
        if (model != null) draw(canvas, List.of(model), false, cx, cy, scale, yaw);
    }

    @Override
    public boolean card(Canvas canvas, String key, float x, float y, float size, float opacity) {
        return false;
    }

    private void draw(Canvas canvas, List<? extends Model> models, boolean outfit, float cx, float cy, float scale, float yaw) {
        // Here 56 model units map to size canvas units. A zero, negative or non-finite scale, or a
        // non-finite yaw, draws nothing.
        float size = 56 * scale; if (size <= 0 || !Float.isFinite(size) || !Float.isFinite(yaw)) return;
        // Raster resolution is ceil(size) clamped to 1..256. Scale 2 gives a 112-pixel raster,
        // while scale 10 (size 560) gives 256 pixels that drawRows stretches by 560/256 each.
        PreviewRaster scene = new PreviewRaster(Math.max(1, Math.min(256, (int) Math.ceil(size))), yaw);
        if (outfit) {
            PreviewSkin skin = skins.get();
            // The mannequin is used when there is no skin or the mesh emitter reports false. The
            // skin mesh sits at y -8, the same baseline that outfit models use.
            if (skin == null || !PreviewSkinMesh.emit(skin, scene.quads(0, -8, 0, false, skin.image)::vertex)) mannequin(scene);
        }
        for (Model model : models) {
            String key = model.texture(); BufferedImage texture = model.localImage(); if (texture == null && key != null) texture = textures.apply(key);
            // A model that names a texture the lookup cannot supply is skipped. One with no key is
            // drawn with its own image or, if that is null, untextured.
            if (key != null && texture == null) continue;
            float x = 0, y = outfit ? -8 : 0, z = 0; boolean reverse = false;
            switch (model.slot()) {
                // Alone, capes and wings are turned half round by reverse, which negates x and z,
                // and raised 8 or 3 units; in outfits they are pushed 2.5 units along z.
                case CAPE, WINGS -> { if (outfit) z = 2.5f; else { y = model.slot() == Slot.CAPE ? -8 : -3; reverse = true; } }
                case PET -> { if (outfit) x = 6; else y = 2.5f; }
                case HEAD -> { if (!outfit) y = 7; }
                case FACE -> { if (!outfit) y = 3.5f; }
                // A shield on the back lands at y -2 and z 3.5. Otherwise it is reversed, and in
                // an outfit it is moved 6 units to the side chosen by rightArm, to y 0 and z -3.
                case SHIELD -> { if (outfit && model.onBack()) { y += 6; z = 3.5f; } else { reverse = true; if (outfit) { x = model.rightArm() ? -6 : 6; y += 8; z = -3; } } }
                default -> { }
            }
            model.emit(scene.quads(x, y, z, reverse, texture));
        }
        surface.draw(canvas, scene.finish(), cx - size / 2, cy - size / 2, size);
    }

    /**
     * Builds a flat-coloured box figure spanning y -16 to 16. The boxes lying 0.06 units outside
     * the head put their faces in front of the head's own, so they win the depth test.
     */
    private static void mannequin(PreviewRaster scene) {
        scene.box(-4, -16, -4, 8, 8, 8, 0xc79372);
        scene.box(-4.06f, -16.06f, -4.06f, 8.12f, 2.25f, 8.12f, 0x4c3934);
        scene.box(-2.55f, -12.65f, -4.06f, 1.25f, .68f, .10f, 0x40333a);
        scene.box(1.30f, -12.65f, -4.06f, 1.25f, .68f, .10f, 0x40333a);
        scene.box(-4, -8, -2, 8, 12, 4, 0x365968);
        for (int side : new int[] { -1, 1 }) {
            int arm = side < 0 ? -8 : 4;
            int leg = side < 0 ? -4 : 0;
            scene.box(arm, -8, -2, 4, 8.5f, 4, 0x365968);
            scene.box(arm + .1f, .5f, -1.9f, 3.8f, 3.5f, 3.8f, 0xc79372);
            scene.box(leg, 4, -2, 3.96f, 10, 4, 0x303e50);
            scene.box(leg, 14, -2.2f, 3.96f, 2, 4.2f, 0x26303b);
        }
    }

    /**
     * Paints one rect per horizontal run of equal ARGB, so a row A A A B becomes rects 3*step and
     * 1*step wide. Fully transparent runs are skipped, and the width sets both axes, so the image
     * must be square.
     */
    private static void drawRows(Canvas canvas, BufferedImage image, float x, float y, float size) {
        int n = image.getWidth();
        float step = size / n;
        for (int row = 0; row < n; row++) {
            for (int start = 0; start < n;) {
                int argb = image.getRGB(start, row);
                int end = start + 1;
                while (end < n && image.getRGB(end, row) == argb) end++;
                if (argb >>> 24 != 0) canvas.rect(x + start * step, y + row * step, (end - start) * step, step, argb);
                start = end;
            }
        }
    }
}

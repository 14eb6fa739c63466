/*
 * The wardrobe's source for the adapter's PlayerWearables on the modern releases. The local
 * player wears the Cosmetics module's outfit, other players the selection the badges report for
 * them, each in its own tint. The hats and facewear, which are built from Mesh boxes, are captured
 * into head geometry for the adapter to draw; the capes, wings, pets, shields and bandanas draw
 * with the game's fixed-function GL and give no geometry here. The outfit is shared with the
 * badges module, as CosmeticsRuntime shares it on 1.8.9.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import neutron.core.features.cosmetics.CosmeticsPolicy;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.PlayerWearables;

/** Wardrobe outfits as wearable geometry. */
public final class WardrobeWearables implements PlayerWearables.Source {
    private final CosmeticsModule wardrobe;

    /**
     * Becomes the source of wearables, which the wardrobe ticks; badges, when given, receives the
     * outfit now and on every change.
     */
    public WardrobeWearables(CosmeticsModule wardrobe, NeutronBadgesModule badges, PlayerWearables wearables) {
        this.wardrobe = wardrobe;
        if (badges != null) wardrobe.shareWith(badges::setCosmetics);
        wardrobe.bindWearables(wearables);
        wearables.setSource(this);
    }

    @Override
    public List<CosmeticGeometry> local(long generation, PlayerWearables.Pose pose) {
        if (!wardrobe.isEnabled()) return Collections.emptyList();
        Frame frame = new Frame();
        wardrobe.configure(frame);
        return head(wardrobe.item(Slot.HEAD), wardrobe.item(Slot.FACE), frame, true);
    }

    @Override
    public List<CosmeticGeometry> remote(long generation, UUID id, Map<String, String> selection,
            PlayerWearables.Pose pose) {
        Frame frame = new Frame();
        OutfitAppearance.configure(frame, selection);
        return head(selection.get(Slot.HEAD.key), selection.get(Slot.FACE.key), frame, false);
    }

    /** The hat, unless it is a bandana or an animated item, and the facewear. */
    private static List<CosmeticGeometry> head(String hat, String face, Frame frame, boolean local) {
        List<CosmeticGeometry> meshes = new ArrayList<CosmeticGeometry>();
        hat = CosmeticsPolicy.item(Slot.HEAD, hat, local);
        face = CosmeticsPolicy.item(Slot.FACE, face, local);
        if (hat != null && !AnimatedItem.ITEMS.containsKey(hat) && !"bandana".equals(hat) && !"chevron".equals(hat)
                && !"nomad".equals(hat) && !"drift".equals(hat)) {
            String item = hat;
            add(meshes, () -> Hats.draw(item, frame));
        }
        if (face != null) {
            String item = face;
            add(meshes, () -> Facewear.draw(item, frame));
        }
        return meshes;
    }

    private static void add(List<CosmeticGeometry> meshes, Runnable draw) {
        Boxes boxes = new Boxes();
        Mesh.capture(boxes, draw);
        if (boxes.vertices() > 0) meshes.add(boxes);
    }

    @Override
    public CosmeticGeometry cape(long generation, UUID id, Map<String, String> selection,
            PlayerWearables.Pose pose, int frames) {
        return null;
    }

    @Override
    public boolean preferNeutronCape() {
        return wardrobe.preferNeutron();
    }

    @Override
    public Map<String, BufferedImage> localImages() {
        return Collections.emptyMap();
    }

    @Override
    public String customCapeFile() {
        return wardrobe.customFile();
    }

    @Override
    public Map<String, String> sharedEquipment() {
        return wardrobe.outfit();
    }

    @Override
    public void reset() {
    }

    /** Captured boxes on the head, untextured, replayed as they came. */
    private static final class Boxes implements CosmeticGeometry, CosmeticGeometry.VertexSink {
        private final List<float[]> corners = new ArrayList<float[]>();
        private final List<Integer> colors = new ArrayList<Integer>();

        @Override
        public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v,
                int argb, boolean textured) {
            corners.add(new float[] {x, y, z, nx, ny, nz});
            colors.add(argb);
        }

        @Override public Part part() { return Part.HEAD; }
        @Override public float offsetX() { return 0f; }
        @Override public float offsetY() { return 0f; }
        @Override public float offsetZ() { return 0f; }
        @Override public float yawDegrees() { return 0f; }
        @Override public String texture() { return null; }
        @Override public BufferedImage localImage() { return null; }
        @Override public int vertices() { return corners.size(); }

        @Override
        public void emit(VertexSink sink) {
            for (int i = 0; i < corners.size(); i++) {
                float[] c = corners.get(i);
                sink.vertex(c[0], c[1], c[2], c[3], c[4], c[5], 0f, 0f, colors.get(i), false);
            }
        }
    }
}

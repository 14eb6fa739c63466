/*
 * The wardrobe's player preview on the modern releases, where no OpenGL may run: the outfit, or one
 * item, is handed to the adapter's WardrobePreview as models whose faces are the slot geometry the
 * wearables send (WardrobeWearables.faces), and the adapter paints them on the menu's canvas. It
 * draws what PlayerPreview draws on 1.8.9, in the same frame and with the same scale and yaw, the
 * outfit and the single items each on a clock of its own; in the outfit an item imported into the
 * wardrobe's store stands in for the slot's, with its own image, as the wearables draw it.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.spi.Canvas;
import neutron.spi.port.WardrobePreview;

/** The wardrobe preview drawn through the adapter's port. */
public final class WardrobeCanvasPreview {
    private final WardrobePreview port;
    private final WardrobeWearables wearables;
    /** The outfit's and the single items' frames, each on its own clock as PlayerPreview's scenes. */
    private final Frame outfit = new Frame(), thumbnail = new Frame();

    WardrobeCanvasPreview(WardrobePreview port, WardrobeWearables wearables) {
        this.port = port;
        this.wearables = wearables;
    }

    /** The equipped outfit on the player, as PlayerPreview.draw. */
    public void draw(Canvas canvas, CosmeticsModule module, float centerX, float centerY, float scale, float yaw) {
        Frame frame = frame(outfit, module);
        List<WardrobePreview.Model> models = new ArrayList<WardrobePreview.Model>();
        for (Slot slot : Slot.values()) {
            LocalCosmeticStore.Asset asset = wearables.imported(slot);
            if (asset != null || !"none".equals(module.item(slot)))
                models.add(new Model(slot, module.item(slot), frame, asset, wearables.image(slot)));
        }
        port.outfit(canvas, models, centerX, centerY, scale, yaw);
    }

    /** One item alone, as PlayerPreview.item; "none" draws nothing. */
    public void item(Canvas canvas, Slot slot, String id, CosmeticsModule module, float centerX, float centerY,
            float scale, float yaw) {
        if (slot == null || id == null || "none".equals(id)) return;
        port.item(canvas, new Model(slot, id, frame(thumbnail, module), null, null), centerX, centerY, scale, yaw);
    }

    /** The wardrobe's appearance on the preview's clock; a shield not on the back is held up. */
    private static Frame frame(Frame frame, CosmeticsModule module) {
        double now = System.nanoTime() * 1.0e-9;
        frame.dt = frame.time == 0 ? 0 : now - frame.time;
        frame.time = now;
        frame.preview = true;
        module.configure(frame);
        frame.blocking = !frame.shieldOnBack;
        return frame;
    }

    /** One slot's item with the wardrobe's appearance, or its import (asset) with the import's image. */
    private static final class Model implements WardrobePreview.Model {
        private final Slot slot;
        private final String id;
        private final Frame frame;
        private final LocalCosmeticStore.Asset asset;
        private final BufferedImage image;

        Model(Slot slot, String id, Frame frame, LocalCosmeticStore.Asset asset, BufferedImage image) {
            this.slot = slot;
            this.id = id;
            this.frame = frame;
            this.asset = asset;
            this.image = image;
        }

        @Override public WardrobePreview.Slot slot() { return WardrobePreview.Slot.valueOf(slot.name()); }
        @Override public String texture() { return asset == null ? WardrobeWearables.texture(slot, id, frame) : null; }
        @Override public BufferedImage localImage() { return image; }
        @Override public boolean onBack() { return frame.shieldOnBack; }
        @Override public boolean rightArm() { return false; }

        @Override
        public void emit(WardrobePreview.Vertex sink) {
            if (asset == null) WardrobeWearables.faces(slot, id, frame, sink);
            else WardrobeWearables.faces(asset, image, frame, sink);
        }
    }
}

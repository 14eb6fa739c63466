/*
 * Draws wardrobe previews onto a canvas: a whole outfit on the player, or one item alone, turned
 * by yaw. card draws a stored preview card by key and reports whether it did.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;
import java.util.List;

import neutron.spi.Canvas;

public interface WardrobePreview {
    void outfit(Canvas canvas, List<? extends Model> models, float cx, float cy, float scale,
            float yaw);

    void item(Canvas canvas, Model model, float cx, float cy, float scale, float yaw);

    boolean card(Canvas canvas, String key, float x, float y, float size, float opacity);

    enum Slot {
        CAPE, WINGS, HEAD, FACE, PET, SHIELD
    }

    /** One cosmetic to preview. */
    interface Model {
        Slot slot();

        /** Texture id, or null when the model is untextured or brings its own image. */
        String texture();

        BufferedImage localImage();

        /** For a shield: worn on the back. */
        boolean onBack();

        /** For a shield held in hand: in the right hand. */
        boolean rightArm();

        void emit(Vertex sink);
    }

    interface Vertex extends CosmeticGeometry.VertexSink {
    }
}

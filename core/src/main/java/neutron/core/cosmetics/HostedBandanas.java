/*
 * Draws the bandana from a loaded model asset. It binds the item's texture, waits for the model to
 * finish loading and draws it flipped into model space. reload replaces the asset holder, so a
 * later draw loads the model again.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/** Bandana drawn from the hosted {@code bandana.obj} model. */
final class HostedBandanas {
    private HostedBandanas() {}

    static ModelAsset<BandanaGeometry> bandana = bandanaAsset();
    private static ModelAsset<BandanaGeometry> bandanaAsset() {
        return new ModelAsset<BandanaGeometry>("bandana.obj",
            input -> new BandanaGeometry(ObjModel.load(input)));
    }

    static void reload() {
        bandana = bandanaAsset();
    }

    /** Draws the hosted bandana once its texture is bound and the model has loaded. */
    static void drawBandana(String item, Frame frame) {
        // Without a bound texture the model is not fetched at all.
        if (!frame.texture.bind(item)) return;
        try {
            BandanaGeometry model = bandana.get();
            if (model == null) return;
            GL11.glTranslatef(0f, -6f, 0f);
            // Scaling by -1 in y and z mirrors the loaded model's axes into this renderer's space.
            GL11.glScalef(1f, -1f, -1f);
            model.draw(IndexedMeshRenderer::draw);
        } catch (CosmeticAssets.Pending missing) {
            // The model is still loading; draw nothing this frame.
            return;
        }
    }
}

/*
 * The hosted bandana model as the indexed triangle lists IndexedMeshRenderer draws, triangulated
 * once when the model is loaded.
 */
package neutron.core.cosmetics;

/** Triangle-list geometry of the bandana model. */
final class BandanaGeometry {
    /** Draws flat position, UV and normal arrays by triangle indices. */
    interface Renderer {
        void draw(float[] positions, float[] texCoords, float[] normals, int[] triangleIndices);
    }

    private final ObjModel model;
    private final int[] triangles;

    BandanaGeometry(ObjModel model) {
        this.model = model;
        this.triangles = model.triangles();
    }

    void draw(Renderer renderer) {
        renderer.draw(model.positions, model.texCoords, model.normals, triangles);
    }
}

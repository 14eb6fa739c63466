/*
 * Retextures block faces as terrain is meshed. Each owner binds one rule; rules are asked in
 * binding order and the first replacement wins. Binding a rule re-meshes the loaded terrain.
 */
package neutron.spi.port;

import java.io.IOException;
import java.io.InputStream;

public interface TerrainQuadAccess {
    /** A null rule unbinds the owner. */
    void bind(String owner, Rule rule);

    /** Changes identity whenever the block atlas is rebuilt. */
    Object atlasGeneration();

    /** Opens a resource by path; null when no pack provides it. */
    InputStream open(String resource) throws IOException;

    /** Whether the resource comes from the game's own pack. */
    boolean vanilla(String resource);

    interface Rule {
        /** The replacement for this face, or null to leave it to later rules. */
        Replacement select(Face face);
    }

    /** One full block face being meshed. */
    interface Face {
        /** The sprite name the face has now. */
        String texture();

        /** Face direction, 0 to 5. */
        int side();

        int x();

        int y();

        int z();

        /** The block name at the given offset from this face's block. */
        String block(int dx, int dy, int dz);
    }

    /** A sprite name (null keeps the face's own) and an orientation to give the face. */
    final class Replacement {
        public final String texture;
        public final int orientation;

        public Replacement(String texture, int orientation) {
            this.texture = texture;
            this.orientation = orientation;
        }
    }
}

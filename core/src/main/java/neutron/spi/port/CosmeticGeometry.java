/*
 * One cosmetic mesh mounted on a body part: its offset and yaw from the part, its texture and the
 * vertices it streams into a sink.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;

public interface CosmeticGeometry {
    Part part();

    float offsetX();

    float offsetY();

    float offsetZ();

    float yawDegrees();

    /** Texture id, or null when the mesh is untextured. */
    String texture();

    /** The texture image when it comes from a local file, or null. */
    BufferedImage localImage();

    int vertices();

    void emit(VertexSink sink);

    enum Part { HEAD, BODY, LEFT_ARM, RIGHT_ARM }

    interface VertexSink {
        void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v,
                int argb, boolean textured);
    }
}

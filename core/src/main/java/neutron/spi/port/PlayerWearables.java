/*
 * Draws cosmetic wearables and capes on the local player and on remote players with badge outfits.
 * The core's Source gives the geometry for each player and pose; generation rises whenever the
 * local player object changes.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import neutron.spi.HookInstaller;

public interface PlayerWearables {
    /** Whether the hooks the wearables need are installed. */
    boolean available(HookInstaller hooks);

    /** Null stops drawing. */
    void setSource(Source source);

    /** Called once per client tick. */
    void tick();

    /** The local player's selection per slot, empty without a source. */
    Map<String, String> sharedEquipment();

    /** Drops cached geometry and textures and resets the source. */
    void invalidate();

    void close();

    /**
     * The player's motion at draw time. forward, sideways and vertical are the cape's lag behind
     * the body, in pixels.
     */
    record Pose(boolean crouching, boolean blocking, boolean leftArm, boolean wings, double time, float speed,
            float forward, float sideways, float vertical) {
    }

    interface Source {
        List<CosmeticGeometry> local(long generation, Pose pose);

        List<CosmeticGeometry> remote(long generation, UUID id, Map<String, String> selection, Pose pose);

        /** The cape mesh; id is null for the local player. Null for no cape. */
        CosmeticGeometry cape(long generation, UUID id, Map<String, String> selection, Pose pose, int frames);

        /** Whether the cosmetic cape wins over the game's own. */
        boolean preferNeutronCape();

        /** Local texture images by texture id. */
        Map<String, BufferedImage> localImages();

        /** File name of the custom cape in the game directory, or null. */
        String customCapeFile();

        Map<String, String> sharedEquipment();

        void reset();
    }
}

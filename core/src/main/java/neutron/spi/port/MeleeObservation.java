/*
 * The local player's melee hits with the geometry of each hit, and live views of hit targets.
 */
package neutron.spi.port;

import java.util.UUID;

public interface MeleeObservation {
    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** A view of the living entity with this id, or null when there is none or it is the player. */
    Target resolve(UUID targetId);

    interface Listener {
        /** The attacker's eye position and the target's bounding box at the hit. */
        void attacked(UUID target, double x, double y, double z, double minX, double minY, double minZ,
                double maxX, double maxY, double maxZ);
    }

    /** Reads the live entity on every call. */
    interface Target {
        boolean visible();

        String name();

        float health();

        float maxHealth();

        float distance();

        boolean rendersArmor();

        /** Slot 0 to 3 is feet, legs, chest, head; null for an empty slot. */
        String armorName(int slot);
    }
}

/*
 * Item rendering ports: Held moves first-person held items and maps, Physics tilts dropped items
 * and Sprite draws dropped items as flat sprites facing the camera. The transforms the core sets
 * work on a Pose wrapping the game's matrix stack.
 */
package neutron.spi.port;

public interface ItemRenderAccess {
    interface Held {
        /** Null leaves held items in their vanilla pose. */
        void setTransform(HeldTransform transform);
    }

    interface Physics {
        /** Null leaves dropped items in their vanilla pose. */
        void setPitch(Pitch pitch);
    }

    interface Sprite {
        /** Sprite width in blocks; 0 turns sprites off. */
        void setWidth(float width);
    }

    /** Moves held items before the game draws them. */
    interface HeldTransform {
        /** Before the arm and item are placed; shield tells whether the held item is a shield. */
        void offset(Pose pose, boolean shield);

        /** Before the item model or a map is drawn. */
        void model(Pose pose, boolean map, boolean totem);

        default void model(Pose pose, boolean map) {
            model(pose, map, false);
        }
    }

    /** Tilt of a dropped item in degrees, from whether it lies on the ground and its age in ticks. */
    interface Pitch {
        float degrees(boolean grounded, float age);
    }

    /** The current matrix of one item draw. */
    interface Pose {
        void translate(float x, float y, float z);

        void scale(float value);

        void rotateX(float degrees);

        void rotateY(float degrees);

        void rotateZ(float degrees);
    }
}

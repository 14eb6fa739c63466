/*
 * Hands the field of view to a policy: each tick it gets the movement factors the game's FOV
 * comes from, and each frame it gives the angle. A null policy keeps the game's FOV.
 */
package neutron.spi.port;

public interface WorldFovAccess {
    void setPolicy(Policy policy);

    interface Policy {
        /**
         * One tick's sample. player is null, with unit factors and no bonuses, when the camera is
         * not a player or the player is scoping. Speed factors are relative to walking speed;
         * drawTicks counts how long a bow is drawn.
         */
        void sample(Object player, float delta, float prior, double speed, double baseSpeed,
                double sprintBonus, double speedBonus, double slowBonus, boolean flying,
                int drawTicks);

        /** The angle in degrees from the game's angle and its FOV option. */
        double degrees(Object player, float original, int base, float partial);
    }
}

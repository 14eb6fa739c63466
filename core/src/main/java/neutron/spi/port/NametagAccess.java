/*
 * Name tags above entities as the core wants them. The policy is asked for each value the game's
 * name tag code reads (shown or not, colour, size, background, text shadow, score line) and gets the
 * vanilla value to keep or replace.
 */
package neutron.spi.port;

public interface NametagAccess {
    /** Null restores vanilla name tags. */
    void policy(Policy policy);

    interface Policy {
        /** own tells the local player's tag. */
        boolean visible(boolean own, boolean vanilla);

        /** RGB of the name; vanilla is the name's own colour, white when it has none. */
        int color(int vanilla);

        float scale(float vanilla);

        /** Background opacity, 0 to 1. */
        float background(float vanilla);

        boolean shadow(boolean vanilla);

        /** Whether the score line below the name is shown. */
        boolean score(boolean vanilla);
    }
}

/*
 * Restyles the title and subtitle lines: colour, size, vertical offset and shadow. A null policy
 * gives the game's titles back.
 */
package neutron.spi.port;

public interface TitleStyleAccess {
    void policy(Policy policy);

    interface Policy {
        /** ARGB for the line from the game's colour; an alpha below 4 hides the line. */
        int color(boolean subtitle, int vanilla);

        float scale();

        float offsetPixels();

        boolean shadow();
    }
}

/*
 * Restyles the tab list: scale, header and footer, player heads, background colour and the ping
 * column. A null policy gives the game's tab list back.
 */
package neutron.spi.port;

import java.util.function.ToIntFunction;

public interface TabStyleAccess {
    void policy(Policy policy);

    interface Policy {
        boolean header();

        boolean footer();

        boolean allowHeads();

        int background(int vanilla);

        /** 1 draws the list unscaled. */
        float scale();

        /** The width to lay the list out at when scaled, from the game's width. */
        int layoutWidth(int original);

        /** The ping column's width from the rows' latencies, measuring text with width. */
        int pingWidth(int vanilla, int[] latencies, ToIntFunction<String> width);

        /** Whether the ping is drawn with the client's own font. */
        boolean neutronFont();

        /** The ping text for a latency; null leaves the game's icon, empty draws nothing. */
        String latency(int ms);

        int latencyColor(int ms);

        boolean shadow();
    }
}

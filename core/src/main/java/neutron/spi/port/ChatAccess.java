/*
 * Changes how the chat box looks and behaves. The presentation is asked for each value the game's
 * chat code reads and gets the vanilla value to keep or replace; a null presentation gives the
 * game's chat back.
 */
package neutron.spi.port;

public interface ChatAccess {
    void presentation(Presentation presentation);

    interface Presentation {
        double scale(double vanilla);

        /** Lines shown and messages kept; vanilla is 100. */
        int limit(int vanilla);

        /** Upward offset of the chat box, from the time since the newest message arrived. */
        float slide(long elapsedNanos);

        /** ARGB behind a chat line. */
        int background(int vanilla);

        boolean shadow(boolean vanilla);

        /** Whether this mouse edge on a chat line copies its message to the clipboard. */
        boolean copy(int button, boolean press);
    }
}

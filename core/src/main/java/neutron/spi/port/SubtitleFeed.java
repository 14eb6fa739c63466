/*
 * Reports the game's subtitle events to a listener. A null listener stops the reports.
 */
package neutron.spi.port;

public interface SubtitleFeed {
    void setListener(Listener listener);

    /** Set by the subtitles module; its members are the ones the implementing backend calls. */
    interface Listener {
        /** A sound with a subtitle started at the given world position. */
        void played(String subtitle, double x, double y, double z);
    }
}

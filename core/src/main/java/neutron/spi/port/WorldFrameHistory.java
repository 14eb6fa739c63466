/*
 * Blends each world frame with the frames before it (motion blur). A null blend turns it off.
 */
package neutron.spi.port;

public interface WorldFrameHistory {
    void onWorldFrame(Blend blend);

    interface Blend {
        /**
         * Weight of the history in this frame, 0 for none. token changes whenever the history
         * restarts.
         */
        float weight(Object token, long nanoTime);
    }
}

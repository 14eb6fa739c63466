/*
 * Captures the client-bound packet frames of one connection for a replay recording. The sink gets
 * the login, then the frames of each protocol phase in order, and the registry data the client
 * received; it borrows the decoder's input buffers, which are only valid during the call.
 */
package neutron.spi.port;

public interface ReplayPacketTap {
    /** Closing the result ends the capture. */
    AutoCloseable subscribe(Sink sink);

    enum Phase { CONFIGURATION, PLAY }

    /** The bytes of one frame. */
    interface FrameBytes {
        int readableBytes();

        /** Copies readableBytes() bytes into the start of target. */
        void copyTo(byte[] target);

        /** Frame bytes held in an array. */
        static FrameBytes encoded(byte[] bytes) {
            return new FrameBytes() {
                @Override
                public int readableBytes() {
                    return bytes.length;
                }

                @Override
                public void copyTo(byte[] target) {
                    System.arraycopy(bytes, 0, target, 0, bytes.length);
                }
            };
        }
    }

    interface Sink {
        /** Wraps a decoder input buffer for the length of one call. */
        FrameBytes borrowDecoderInput(Object buffer);

        void login(Object channel, FrameBytes success);

        /** join marks the frame that joins the world. */
        void frame(Object channel, Phase phase, FrameBytes bytes, boolean join);

        void registry(Object channel, FrameBytes bytes);

        void failed(Object channel, String reason);

        void disconnected(Object channel);
    }
}

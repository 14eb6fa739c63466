/*
 * Pixel source for an export: begin once, captureFrame per frame, end during completion.
 */
package neutron.core.replay.export;

import neutron.core.replay.playback.ReplayPlayer;

public interface FrameSource {
    /** Prepares capture for the paused player. */
    void begin(ExportSettings settings, ReplayPlayer player);

    /** Renders and reads the current replay frame; null while the game has not rendered it yet. */
    Frame captureFrame() throws Exception;

    /** Releases the capture resources. */
    void end();
}

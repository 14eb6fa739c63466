/*
 * Where exported frames go, such as an encoder process or an image sequence. ExportPipeline calls
 * begin on the client thread, then writeFrame for each frame in order and finish on its encoder
 * thread, and at the end either close after the queued work or, on cancel, stop from the client
 * thread.
 */
package neutron.core.replay.export;

import java.io.IOException;
import java.nio.file.Path;

public interface FrameSink {
    void begin(ExportSettings settings, Path output) throws IOException;

    /** Writes the frame with this index, counted from the export's first frame. */
    void writeFrame(int index, Frame frame) throws IOException;

    /** Completes the output once every frame is written and returns the finished file. */
    Path finish() throws IOException;

    /** Releases what the sink holds after a completed or failed run. */
    void close();

    /** Aborts a cancelled run; returns the output if it was already published, else null. */
    Path stop();
}

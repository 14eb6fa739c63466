/*
 * Receives export progress per written frame and one final outcome.
 */
package neutron.core.replay.export;

import java.nio.file.Path;

public interface ExportProgressListener {
    void onProgress(int frame, int total, String stage);
    void onFinished(Path output, boolean success, String message);
}

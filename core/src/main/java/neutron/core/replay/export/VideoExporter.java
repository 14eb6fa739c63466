/*
 * Contract for an exporter driven by the caller: start once, then call tick until isRunning is
 * false; cancel may come at any time.
 */
package neutron.core.replay.export;

import java.nio.file.Path;

import neutron.core.replay.playback.ReplayPlayer;

/** Owns one client-thread export job through explicit lifecycle calls. */
public interface VideoExporter {
    void start(ExportSettings settings, Path output, ReplayPlayer player,
               FrameSource source, FrameSink sink, ExportProgressListener listener);

    /** Advances at most one captured playback frame or observes the encoder. */
    void tick();
    void cancel();
    boolean isRunning();
    ExportSettings settings();
}

/*
 * What a recording says about itself, gathered by ReplayReader in one pass over the file: the
 * start time from the header, the length (the latest record timestamp), whether the end record was
 * reached, and the metadata pairs of the recording's META records (server, world, recorder,
 * playerName, playerUuid), which stay empty for version 1 files.
 */
package neutron.core.replay.format;

import java.util.Map;

public final class ReplayMeta {
    public final long startEpochMillis;
    public final long durationNanos;
    /** False when the file stops before its end record, as a recording cut short does. */
    public final boolean complete;
    /** Unmodifiable; a key written twice keeps its later value. */
    public final Map<String, String> properties;

    ReplayMeta(long startEpochMillis, long durationNanos, boolean complete,
               Map<String, String> properties) {
        this.startEpochMillis = startEpochMillis;
        this.durationNanos = durationNanos;
        this.complete = complete;
        this.properties = properties;
    }
}

/*
 * Small decisions the replay editor's playback makes: when playback counts as finished, and how
 * long the edited timeline runs for a recording of a given length.
 */
package neutron.core.replay.feature;

import java.util.List;

import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.edit.TimeKeyframe;

public final class ReplayDecisions {
    private ReplayDecisions() {}

    /** True once the time has reached the duration. */
    public static boolean atEnd(long timeNanos, long durationNanos) {
        return timeNanos >= durationNanos;
    }

    /**
     * Without time keys the editor runs as long as the recording. Otherwise it runs to the last
     * key and on from there at normal speed until the recording's end, if that is still ahead.
     */
    public static long editorDuration(long recordingDurationNanos, ReplayEdit edit) {
        List<TimeKeyframe> keys = edit.timeTrack().keyframes();
        if (keys.isEmpty()) return Math.max(0L, recordingDurationNanos);
        TimeKeyframe last = keys.get(keys.size() - 1);
        return last.timeNanos + Math.max(0L, recordingDurationNanos - last.recordingNanos);
    }
}

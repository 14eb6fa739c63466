/*
 * One key of the time track: at editor time timeNanos the recording plays at recordingNanos.
 */
package neutron.core.replay.edit;

public final class TimeKeyframe {
    public final long timeNanos;
    public final long recordingNanos;

    public TimeKeyframe(long timeNanos, long recordingNanos) {
        this.timeNanos = timeNanos;
        this.recordingNanos = recordingNanos;
    }

    TimeKeyframe at(long time) {
        return new TimeKeyframe(time, recordingNanos);
    }
}

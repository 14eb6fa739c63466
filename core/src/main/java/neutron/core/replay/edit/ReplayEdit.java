/*
 * The editable timeline laid over one recording: markers, the camera path with its interpolation,
 * and the time track that maps editor time to recording time. The camera path starts on
 * CATMULL_ROM and the time track on LINEAR.
 */
package neutron.core.replay.edit;

import java.util.List;

public final class ReplayEdit {
    private final KeyList<Marker> markers = new KeyList<>(marker -> marker.timeNanos, Marker::at);
    private final CameraPath cameraPath = new CameraPath();
    private final TimeTrack timeTrack = new TimeTrack();
    private Interpolation interpolation = Interpolation.CATMULL_ROM;

    public List<Marker> markers() { return markers.keys(); }

    /** Adds a marker, replacing one at the same time. */
    public void addMarker(Marker marker) { markers.add(marker); }

    public boolean removeMarker(Marker marker) { return markers.remove(marker); }

    public boolean moveMarker(Marker marker, long timeNanos) { return markers.move(marker, timeNanos); }

    public CameraPath cameraPath() { return cameraPath; }

    /** How the camera path blends between its keyframes. */
    public Interpolation interpolation() { return interpolation; }

    public void setInterpolation(Interpolation interpolation) { this.interpolation = interpolation; }

    public TimeTrack timeTrack() { return timeTrack; }

    /**
     * Maps editor time to recording time. Without keys the two are equal. Between keys the
     * recording time is interpolated; before the first and after the last key it runs at normal
     * speed from that key. Results below zero are raised to zero.
     */
    public static final class TimeTrack {
        private final KeyList<TimeKeyframe> keys = new KeyList<>(key -> key.timeNanos, TimeKeyframe::at);
        private Interpolation interpolation = Interpolation.LINEAR;

        public List<TimeKeyframe> keyframes() { return keys.keys(); }

        /** Adds a key, replacing one at the same editor time. */
        public void add(TimeKeyframe key) { keys.add(key); }

        public boolean remove(TimeKeyframe key) { return keys.remove(key); }

        public boolean move(TimeKeyframe key, long timeNanos) { return keys.move(key, timeNanos); }

        public Interpolation interpolation() { return interpolation; }

        public void setInterpolation(Interpolation interpolation) { this.interpolation = interpolation; }

        public long sample(long editorNanos) {
            List<TimeKeyframe> list = keys.keys();
            if (list.isEmpty()) return Math.max(0L, editorNanos);
            int i = keys.floor(editorNanos);
            // Before the first key and after the last, one editor nanosecond is one recorded one.
            TimeKeyframe from = list.get(Math.max(0, i));
            if (i < 0 || i == list.size() - 1) {
                return Math.max(0L, from.recordingNanos + editorNanos - from.timeNanos);
            }
            TimeKeyframe to = list.get(i + 1);
            TimeKeyframe before = list.get(Math.max(0, i - 1));
            TimeKeyframe after = list.get(Math.min(list.size() - 1, i + 2));
            double t = (double) (editorNanos - from.timeNanos) / (to.timeNanos - from.timeNanos);
            double value = interpolation.between(before.recordingNanos, from.recordingNanos,
                    to.recordingNanos, after.recordingNanos, t);
            return Math.max(0L, Math.round(value));
        }
    }
}

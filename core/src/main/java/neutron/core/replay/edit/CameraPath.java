/*
 * The editor's camera keyframes in time order, and the pose between them. sample interpolates every
 * component (position, yaw, pitch, field of view) of the two keys around the time with the given
 * method; yaw is blended as stored, so a key turned past 360 degrees keeps its direction of turn.
 * Outside the first and last key there is no sample.
 */
package neutron.core.replay.edit;

import java.util.List;

public final class CameraPath {
    private final KeyList<CameraKeyframe> keys = new KeyList<>(key -> key.timeNanos, CameraKeyframe::at);

    public List<CameraKeyframe> keyframes() { return keys.keys(); }

    /** Adds a keyframe, replacing one at the same time. */
    public void add(CameraKeyframe key) { keys.add(key); }

    public boolean remove(CameraKeyframe key) { return keys.remove(key); }

    public boolean move(CameraKeyframe key, long timeNanos) { return keys.move(key, timeNanos); }

    /** The pose at the editor time, or null when the time lies outside the keyed range. */
    public CameraKeyframe sample(long timeNanos, Interpolation method) {
        List<CameraKeyframe> list = keys.keys();
        int i = keys.floor(timeNanos);
        if (i < 0) return null;
        CameraKeyframe from = list.get(i);
        if (from.timeNanos == timeNanos) return from;
        if (i == list.size() - 1) return null;
        CameraKeyframe to = list.get(i + 1);
        CameraKeyframe before = list.get(Math.max(0, i - 1));
        CameraKeyframe after = list.get(Math.min(list.size() - 1, i + 2));
        double t = (double) (timeNanos - from.timeNanos) / (to.timeNanos - from.timeNanos);
        return new CameraKeyframe(timeNanos,
                method.between(before.x, from.x, to.x, after.x, t),
                method.between(before.y, from.y, to.y, after.y, t),
                method.between(before.z, from.z, to.z, after.z, t),
                (float) method.between(before.yaw, from.yaw, to.yaw, after.yaw, t),
                (float) method.between(before.pitch, from.pitch, to.pitch, after.pitch, t),
                (float) method.between(before.fov, from.fov, to.fov, after.fov, t));
    }
}

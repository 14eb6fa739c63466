/*
 * Weight of the earlier frames in motion blur, independent of the frame rate. strength is the
 * history's share per frame at 60 frames a second, from 0 to 1; at other rates it is raised to the
 * number of 60 Hz frames that passed, so the trail fades at the same speed in time. The first frame
 * after reset, and the first in another world, start a fresh history with weight 0.
 */
package neutron.core.render;

public final class MotionBlurHistory {
    private static final double FRAME_NANOS = 1.0E9 / 60.0;

    private Object world;
    private long last;

    public void reset() {
        world = null;
    }

    public float nextWeight(Object world, long now, double strength) {
        boolean fresh = this.world != world;
        long elapsed = now - last;
        this.world = world;
        last = now;
        if (fresh || elapsed <= 0L) return 0.0F;
        return (float) Math.pow(Math.min(Math.max(strength, 0.0), 1.0), elapsed / FRAME_NANOS);
    }
}

/*
 * Turns a sideways pointer drag over the wardrobe preview into the model's yaw. begin records the
 * press x and the yaw at that moment, move gives the yaw for the pointer's current x, finish takes
 * the release x and ends the drag, and cancel drops it. Yaw is in degrees; normalize brings any
 * angle into [-180, 180) and a non-finite one to 0.
 */
package neutron.core.portable.menu;

public final class PreviewRotation {
    /** Degrees the model turns per menu unit of pointer travel. */
    private static final float DEGREES_PER_UNIT = 1f;

    private boolean dragging;
    private float startX;
    private float startYaw;
    private float yaw;

    public static float normalize(float degrees) {
        if (!Float.isFinite(degrees)) return 0f;
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        else if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }

    public void begin(float x, float currentYaw) {
        dragging = true;
        startX = x;
        startYaw = currentYaw;
        yaw = normalize(currentYaw);
    }

    public boolean dragging() {
        return dragging;
    }

    public float move(float x) {
        yaw = normalize(startYaw + (x - startX) * DEGREES_PER_UNIT);
        return yaw;
    }

    /** Applies the release x; false when no drag was running, leaving yaw as it was. */
    public boolean finish(float x) {
        if (!dragging) return false;
        move(x);
        dragging = false;
        return true;
    }

    public void cancel() {
        dragging = false;
    }

    /** The yaw of the last begin, move or finish. */
    public float yaw() {
        return yaw;
    }
}

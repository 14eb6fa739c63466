/*
 * Moves the replay camera by writing a pose onto a host-supplied render carrier entity. Both tick
 * and applyAt go through update, which re-reads the carrier every call and seeds its stored pose
 * from the carrier once, then again the first time the session reports an initial pose. PATH mode
 * overrides the pose and the FOV from a sampled keyframe, saving the FOV so that leaving the path,
 * finding no keyframe, or close can restore it. SPECTATE copies the target's pose and swaps the
 * renderer view only when the target changes, and FREE integrates key input. Once close has run,
 * every mutator returns early.
 */
package neutron.core.replay.camera;

import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.spi.GameBridge;

/**
 * Drives the replay camera: flight input, the three camera modes (free flight, follow a player,
 * keyframe path) and the {@link neutron.core.replay.spi.GameBridge#setReplayView view} swap on the
 * shared render carrier.
 *
 * <p>All host input (carrier, session, path, time, key/mouse state) is read through the
 * {@link CameraHost} port.
 */
public class CameraController {
    protected final GameBridge bridge;
    protected final CameraHost host;

    protected CameraMode mode = CameraMode.FREE;

    /** Entity the spectate camera follows, or {@code null} when none is selected. */
    protected Object spectateTarget;

    /**
     * The camera's own pose; in SPECTATE it is overwritten from the target every update.
     */
    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;
    /**
     * Distance moved per update step in free flight, kept between 0.05 and 64 by setSpeed.
     */
    protected float speed = 1.0F;

    /**
     * The carrier seen on the previous update, compared by identity to detect a swapped entity.
     */
    private Object carrier;
    private Object viewedTarget;
    private boolean initialized;
    private boolean seenInitialPose;
    private boolean fovOverridden;
    private float savedFov;
    private boolean closed;

    public CameraController(GameBridge bridge, CameraHost host) {
        this.bridge = bridge;
        this.host = host;
    }

    public void tick(float partialTicks) {
        update(host.editorTimeNanos(), true);
    }

    /** Re-positions the camera at an exact editor instant, without flight input. */
    public void applyAt(long editorTimeNanos) {
        update(editorTimeNanos, false);
    }

    private void update(long time, boolean flightInput) {
        if (closed) return;
        Object next = host.cameraCarrier();
        if (next == null) return;
        // When the carrier has just changed, its yaw and pitch are not read back in free mode,
        // because they are not the camera's yet.
        boolean sameCarrier = next == carrier;
        carrier = next;
        boolean seeded = host.session() != null && host.session().hasInitialPose();
        if (!initialized || seeded && !seenInitialPose) {
            readPose(carrier);
            initialized = true;
        }
        seenInitialPose |= seeded;
        bridge.setNoClip(carrier, true);
        if (mode == CameraMode.SPECTATE) {
            // Switch the view to the target and follow its pose; with no target the carrier keeps our own pose.
            selectView(spectateTarget);
            if (spectateTarget != null) readPose(spectateTarget);
        } else if (mode == CameraMode.PATH) {
            CameraPath path = host.path();
            CameraKeyframe key = path == null ? null : path.sample(time, host.interpolation());
            // A found keyframe is applied directly and returns, skipping the final applyPose with
            // the stored pose.
            if (key != null) {
                if (!fovOverridden) { savedFov = bridge.fov(); fovOverridden = true; }
                bridge.setFov(Math.max(1.0F, Math.min(179.0F, key.fov)));
                applyPose(key.x, key.y, key.z, key.yaw, key.pitch);
                return;
            }
            // With no path or no sample at this time, the FOV is restored and the stored pose is
            // applied below.
            restoreFov();
        } else if (flightInput && host.cameraInputEnabled()) {
            // Mouse look turns the carrier itself, so its angles are read back before moving along
            // them.
            if (sameCarrier) { yaw = bridge.entityYaw(carrier); pitch = bridge.entityPitch(carrier); }
            move();
        }
        applyPose(x, y, z, yaw, pitch);
    }

    private void readPose(Object entity) {
        double[] pos = bridge.entityPos(entity);
        x = pos[0];
        y = pos[1];
        z = pos[2];
        yaw = bridge.entityYaw(entity);
        pitch = bridge.entityPitch(entity);
    }

    private int axis(int positive, int negative) {
        return (host.cameraKeyDown(positive) ? 1 : 0) - (host.cameraKeyDown(negative) ? 1 : 0);
    }

    private void move() {
        // LWJGL key codes: W/S, A/D, left/right shift to descend, space to ascend.
        int forward = axis(17, 31);
        int strafe = axis(30, 32);
        boolean down = host.cameraKeyDown(42) || host.cameraKeyDown(54);
        int vertical = (host.cameraKeyDown(57) ? 1 : 0) - (down ? 1 : 0);
        // Normalising keeps diagonals from being faster; forward plus strafe gives a length of √2,
        // so each axis moves speed/√2.
        double length = Math.sqrt(forward * forward + strafe * strafe + vertical * vertical);
        if (length == 0) return;
        double r = Math.toRadians(yaw), sin = Math.sin(r), cos = Math.cos(r);
        double unit = speed / length;
        // At yaw 0 forward adds to z; at yaw 90, sin is 1 and cos is 0, so forward subtracts from
        // x.
        x += (strafe * cos - forward * sin) * unit;
        z += (forward * cos + strafe * sin) * unit;
        y += vertical * unit;
    }

    public boolean scroll(int wheel) {
        if (closed || wheel == 0 || mode != CameraMode.FREE
                || host.cameraCarrier() == null || !host.cameraInputEnabled()) return false;
        // Integer division by 120 counts notches with a floor of one; wheel 240 gives 2 steps
        // (speed ×1.5625), and wheel 60 gives 0, raised to 1.
        int steps = Math.max(1, Math.abs(wheel / 120));
        setSpeed((float) (speed * Math.pow(1.25, wheel > 0 ? steps : -steps)));
        return true;
    }

    /**
     * True when the entity is the carrier and either the mode is not FREE or flight input is off.
     */
    public boolean blocksMouseLook(Object entity) {
        return !closed && entity != null && entity == host.cameraCarrier()
                && (mode != CameraMode.FREE || !host.cameraInputEnabled());
    }

    /** Point the renderer's view at {@code target} (or clear it), tracking only the current view. */
    private void selectView(Object target) {
        if (viewedTarget != target) {
            bridge.setReplayView(target);
            viewedTarget = target;
        }
    }

    private void restoreFov() {
        if (fovOverridden) { bridge.setFov(savedFov); fovOverridden = false; }
    }

    /** Restores view and FOV and stops the controller; safe to call more than once. */
    public void close() {
        // The finally block restores the FOV and sets closed even if setReplayView throws.
        try {
            selectView(null);
        } finally {
            restoreFov();
            spectateTarget = null;
            carrier = null;
            closed = true;
        }
    }

    public CameraMode mode() { return mode; }

    public void setMode(CameraMode value) {
        // Null means FREE; the spectate target survives a mode change.
        CameraMode next = value == null ? CameraMode.FREE : value;
        if (mode == next || closed) return;
        if (mode == CameraMode.PATH) restoreFov();
        if (mode == CameraMode.SPECTATE) selectView(null);
        mode = next;
    }

    /**
     * Steps through declaration order, FREE → SPECTATE → PATH → FREE.
     */
    public void cycleMode() { CameraMode[] values = CameraMode.values(); setMode(values[(mode.ordinal() + 1) % values.length]); }

    public Object spectateTarget() { return spectateTarget; }

    public void setSpectateTarget(Object entity) {
        // The carrier cannot be its own target; null clears the target without leaving the current
        // mode.
        if (closed || entity != null && entity == host.cameraCarrier()) return;
        spectateTarget = entity;
        if (entity != null) setMode(CameraMode.SPECTATE);
    }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public float speed() { return speed; }

    public void setSpeed(float value) {
        // NaN is ignored, and infinities clamp to the bounds.
        if (!Float.isNaN(value)) speed = Math.max(0.05F, Math.min(64F, value));
    }

    /** Places the free-camera (and the render carrier). */
    public void applyPose(double x, double y, double z, float yaw, float pitch) {
        if (closed) return;
        // Marks the pose as set so the next update does not read it back from the carrier, unless
        // an initial pose is seeded later.
        initialized = true;
        carrier = host.cameraCarrier();
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        // Pitch is clamped to ±90 before it is stored and sent to the carrier.
        this.pitch = Math.max(-90F, Math.min(90F, pitch));
        if (carrier != null) bridge.setEntityPose(carrier, x, y, z, yaw, this.pitch);
    }
}

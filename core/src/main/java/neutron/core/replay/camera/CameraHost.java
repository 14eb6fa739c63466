/*
 * Supplies everything the camera controller reads from its surroundings; only the carrier,
 * session, replay, path and FOV accessors must be implemented, and the rest default to the replay
 * clock, Catmull-Rom interpolation and live LWJGL keyboard, mouse and display state.
 */
package neutron.core.replay.camera;

import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.edit.Interpolation;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.core.replay.spi.ReplaySession;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * The host-owned camera context {@link CameraController} reads through: the shared render carrier, the
 * session, the replay clock, the editor path and its interpolation, the free-flight key/mouse state and
 * the game fov.
 */
public interface CameraHost {
    /** The shared render carrier whose pose drives the view, or {@code null}. */
    Object cameraCarrier();

    /** The live replay session, or {@code null} before one is available. */
    ReplaySession session();

    /** The replay clock the path keyframes sample against, or {@code null}. */
    ReplayPlayer replay();

    /** The editor camera path being followed in PATH mode, or {@code null} when none. */
    CameraPath path();

    /** The editor time for path sampling; the replay player's time, or 0 without a player. */
    default long editorTimeNanos() {
        ReplayPlayer player = replay();
        // A missing player pins sampling at time 0.
        return player == null ? 0L : player.timeNanos();
    }

    /** The path interpolation; defaults to CATMULL_ROM. */
    default Interpolation interpolation() {
        return Interpolation.CATMULL_ROM;
    }

    /**
     * Whether free-flight input is accepted; by default only while the Display is active and the
     * mouse is grabbed.
     */
    default boolean cameraInputEnabled() {
        // Each isCreated check comes before the matching state query, so the method returns false
        // while LWJGL is not yet set up.
        return Display.isCreated() && Display.isActive()
                && Mouse.isCreated() && Mouse.isGrabbed();
    }

    default boolean cameraKeyDown(int keyCode) {
        // Returns false for every key until the keyboard is created.
        return Keyboard.isCreated() && Keyboard.isKeyDown(keyCode);
    }

    float gameFov();

    void setGameFov(float fovDegrees);
}

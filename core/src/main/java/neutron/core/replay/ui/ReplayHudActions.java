/*
 * Lists what the timeline HUD needs from its host: the player and edit it shows, plus the actions
 * it triggers, such as seeking, speed changes, keyframe adds and a notice after edits. By default
 * the editor and recording durations both come from the player, so the two spans match unless a
 * host overrides one of them.
 */
package neutron.core.replay.ui;

import neutron.core.replay.camera.CameraController;
import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.playback.ReplayPlayer;

/**
 * Everything the {@link ReplayHud} asks of its host.
 */
public interface ReplayHudActions {

    /** Current player, or {@code null} when no replay is open. */
    ReplayPlayer player();

    /** Editable timeline overrides for the current replay session. */
    ReplayEdit edit();

    /** Camera system. */
    CameraController camera();

    /** Toggle pause. */
    void togglePause();

    /** Current editor time. */
    default long editorTimeNanos() {
        // The default implementations dereference player(), so they hold only while a replay is
        // open; the HUD calls them only after checking that.
        return player().timeNanos();
    }

    /** Current editor duration. */
    default long editorDurationNanos() {
        return player().durationNanos();
    }

    /** Duration of the recording itself. */
    default long recordingDurationNanos() {
        // The time track's source times and its ruler right-click range over this length.
        return player().durationNanos();
    }

    /** Seek to an absolute replay time in nanoseconds. */
    void seekTo(long timeNanos);

    /** Set the playback speed multiplier. */
    void setSpeed(double speed);

    /** Add a marker at the current playhead time. */
    void addMarkerAtCurrentTime();

    /** Add a camera keyframe at the current playhead time from the current
     * camera pose. */
    void addCameraKeyframeAtCurrentPose();

    /** Remove the camera keyframe nearest the current playhead time. */
    void removeCameraKeyframeNearest();

    /** Invoked after the edit has been changed by the HUD. */
    default void editChanged() {
    }

    /** Leave the replay entirely. */
    void exitReplay();

    /** Whether the HUD is currently hidden. */
    boolean isHudHidden();

    /** Show/hide the timeline HUD itself (not the replay); on the modern releases the game's HUD with it. */
    void setHudHidden(boolean hidden);

    /** Opens the central replay menu. */
    void openReplayCenter();
}

package neutron.core.replay.camera;

/** Free-camera movement mode. */
public enum CameraMode {
    /** Noclip flight controlled by the keyboard. */
    FREE,
    /** Follow the selected spectate target. */
    SPECTATE,
    /** Follow the editor keyframe path. */
    PATH
}

/*
 * Turns the camera around the player without turning the player. A session is a token that exists
 * while a world is loaded, the window is focused and no screen is open; a new token means the
 * orbit was reset.
 */
package neutron.spi.port;

public interface OrbitCameraAccess {
    /** The current session token, or null. */
    Object focusedSession();

    /** The session token while no orbit runs, else null. */
    Object availableSession();

    float playerYaw();

    float playerPitch();

    /** Ignored without a session; frontView looks at the player from the front. */
    void setOrbit(float yaw, float pitch, boolean frontView);

    void clearOrbit();

    /** Null lets mouse movement turn the player again. */
    void setTurnHandler(TurnHandler handler);

    interface TurnHandler {
        /** Mouse turn in degrees; true consumes it so the player does not turn. */
        boolean turn(float yaw, float pitch);
    }
}

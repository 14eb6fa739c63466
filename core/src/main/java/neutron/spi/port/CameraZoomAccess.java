/*
 * Zoom through the world field of view. The Policy scales the angle, mouse turning and scroll
 * while a player is in focus, and is reset whenever the level, player or screen changes.
 */
package neutron.spi.port;

public interface CameraZoomAccess {
    void setPolicy(Policy policy);

    /** The focused local player, or null without a level or while a screen or overlay is open. */
    Object inputContext();

    interface Policy {
        /** The field of view to render, given the game's angle, the frame count and System.nanoTime. */
        double worldDegrees(double degrees, long frame, long nanos);

        double sensitivity(double sensitivity);

        /** True when the vertical scroll was used for zoom and must not reach the game. */
        boolean consumeVertical(double delta);

        void reset();
    }
}

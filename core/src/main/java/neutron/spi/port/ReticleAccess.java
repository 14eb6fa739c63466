/*
 * Replaces the crosshair drawing. While a renderer is set it is asked to draw each crosshair; a
 * null renderer leaves the game's own crosshair.
 */
package neutron.spi.port;

import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface ReticleAccess {
    void setRenderer(Renderer renderer);

    interface Renderer {
        /**
         * Draws the crosshair; moving tells whether the player moves horizontally. Returns true
         * when it drew, which hides the game's crosshair.
         */
        boolean draw(Canvas canvas, Frame frame, boolean thirdPerson, boolean moving);
    }
}

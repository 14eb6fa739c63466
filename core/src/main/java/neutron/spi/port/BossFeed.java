/*
 * Hands the boss bars on screen to a renderer that draws them in place of the game.
 */
package neutron.spi.port;

import java.util.List;

import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface BossFeed {
    void setRenderer(Renderer renderer);

    interface Renderer {
        void draw(Canvas canvas, Frame frame, List<Bar> bars);
    }

    /** A bar's plain name and progress from 0 to 1. */
    record Bar(String name, float progress) {
    }
}

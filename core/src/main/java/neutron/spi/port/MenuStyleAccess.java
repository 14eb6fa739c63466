/*
 * Lets the core paint the game's menu surfaces itself. The painter is asked before each part is
 * drawn and replaces the vanilla drawing when it returns true.
 */
package neutron.spi.port;

import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface MenuStyleAccess {
    /** Null restores vanilla painting. */
    void setPainter(Painter painter);

    /** The surfaces a menu draws, in the order of the core's part codes. */
    enum Part { BUTTON, LABEL, KNOB, WORLD, DIRT, LIST, STRIP, FIELD }

    interface Painter {
        /** Coordinates in GUI units; state bit 0 is enabled, bit 1 hovered. */
        boolean paint(Canvas canvas, Frame frame, Part part, int x, int y, int width, int height, int state,
                String label);
    }
}

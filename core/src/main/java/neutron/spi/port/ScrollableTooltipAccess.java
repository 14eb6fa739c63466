/*
 * Makes the tooltip of a hovered container item scrollable. The policy picks which lines show,
 * places the tooltip and spends mouse-wheel input; a null policy leaves tooltips as the game draws
 * them.
 */
package neutron.spi.port;

import java.util.List;

public interface ScrollableTooltipAccess {
    void policy(Policy policy);

    interface Policy {
        /** Drops the scroll state: the hover, its item or the carried stack changed. */
        void reset();

        boolean matches(Object screen, Object slot, Object stack, int count);

        /** Returns the index of the first line to show, given the screen's GUI height. */
        int prepare(Object screen, Object slot, Object stack, int count, List<?> lines,
                int lineCount, int screenHeight);

        /** True when the wheel delta was used to scroll the tooltip. */
        boolean wheel(double delta);

        float scale();

        /** The tooltip's left edge, from the screen width, the tooltip width and the game's choice. */
        int x(int screenWidth, int width, int preferred);

        int y(int screenHeight, int height, int preferred);
    }
}

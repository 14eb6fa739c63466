/*
 * Tells which resource pack the player has on top: the last user-chosen pack, or the server's
 * pack unless that is ignored. Null when there is none.
 */
package neutron.spi.port;

import neutron.spi.Canvas;

public interface SelectedPackAccess {
    Pack topPack(boolean ignoreServerPack);

    interface Pack {
        String name();

        String description();

        boolean hasIcon();

        /** Draws the pack.png icon as a square of the given size; nothing without an icon. */
        void drawIcon(Canvas canvas, float x, float y, float size);
    }
}

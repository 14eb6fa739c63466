/*
 * Draws the debug screen's text rows with a style that picks, orders and colours them. A null
 * style leaves the game's drawing in place.
 */
package neutron.spi.port;

import java.util.List;

public interface DebugRowsAccess {
    void setStyle(Style style);

    interface Style {
        /** The rows to draw on one side; a null or empty entry is a blank gap. */
        List<String> rows(List<String> rows, boolean right);

        /** ARGB row background; alpha 0 draws none. */
        int background();

        int labelColor();

        int valueColor();

        boolean shadow();
    }
}

/*
 * Draws world-space overlay layers; handed out only while the world overlay hook is active.
 */
package neutron.spi.port;

import java.util.function.BooleanSupplier;

public interface WorldOverlay {
    /** Drops every layer while hidden says the HUD is hidden. */
    void clearHiddenHudLayers(BooleanSupplier hidden);
}

/*
 * How container screens look: the dark background behind them and the scale of item tooltips.
 */
package neutron.spi.port;

public interface InventoryPresentation {
    void apply(boolean darkBackground, boolean centerWithEffects, float tooltipScale);

    /** Back to vanilla. */
    void clear();
}

/*
 * The tab list restyle's place in the core. The core's jar bundles the monospace font the ping
 * column is drawn in, so the adapters load that font through this class's loader.
 */
package neutron.core.features.tab;

public final class TabStyle {
    private TabStyle() {}
}

/*
 * Lets a caller force the locator presence result to true through a hook on the contextual info
 * selection; the owner class is Hud on 26.2 and 26.3, Gui otherwise.
 */
package neutron.adapter.common.events;

import java.util.List;

import neutron.spi.port.LocatorBarAccess;

public final class NativeLocator implements LocatorBarAccess {
    public static final String EVENT = "locator-presence";
    static final String PRESENT = "net/minecraft/client/waypoints/ClientWaypointManager#hasWaypoints()Z";
    private volatile boolean suppressed;

    @Override
    public void suppress(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public HookSpec hook(String version) {
        var owner = "net/minecraft/client/gui/" + (version.equals("26.2") || version.equals("26.3") ? "Hud" : "Gui");
        return new HookSpec(EVENT, owner + "#nextContextualInfoState()L" + owner + "$ContextualInfo;",
                HookSpec.Site.LOCATOR_PRESENT, 1, List.of(), false, (events, args) -> {
                    // Only ever forces true; while not suppressed, the original result passes
                    // through unchanged.
                    if (suppressed) args[0] = true;
                });
    }
}

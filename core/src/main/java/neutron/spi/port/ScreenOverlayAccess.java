/*
 * Hides full-screen overlays (pumpkin, powder snow, portal, water) and lowers or fades the fire
 * overlay. available reads which overlay hooks are active; supports answers per option from it.
 */
package neutron.spi.port;

import neutron.spi.HookInstaller;

public interface ScreenOverlayAccess {
    /** Fire overlay height and opacity factors; 1 keeps the game's. */
    void fire(float height, float opacity);

    void hide(boolean pumpkin, boolean portal, boolean water);

    void hidePowderSnow(boolean hide);

    boolean available(HookInstaller hooks);

    boolean supports(Option option);

    /** One option per overlay hook; the hook id is "overlay." and the lowercased name. */
    enum Option {
        PUMPKIN, POWDER_SNOW, PORTAL, WATER, HEIGHT, OPACITY
    }
}

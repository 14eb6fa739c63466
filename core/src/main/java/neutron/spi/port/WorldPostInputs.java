/*
 * What the world post effects depend on: the open screen, what kind of menu it is and the local
 * player's health.
 */
package neutron.spi.port;

public interface WorldPostInputs {
    Object screen();

    Menu kind(Object screen);

    /** Health over maximum health; NaN without a player, with the HUD hidden or as spectator. */
    float healthFraction();

    enum Menu {
        INVENTORY, CHAT, PAUSE, CONTAINER, OTHER
    }
}

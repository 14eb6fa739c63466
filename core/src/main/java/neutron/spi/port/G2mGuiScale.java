/*
 * Separate GUI scales for the HUD and for menus; 0 keeps the game's.
 */
package neutron.spi.port;

public interface G2mGuiScale {
    void setScales(int hud, int menu);
}

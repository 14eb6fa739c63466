/*
 * Overrides render details (clouds, shadows, selected-item name, block seed, view bobbing); -1
 * keeps the game's own setting for each value.
 */
package neutron.spi.port;

public interface RenderDetailsAccess {
    /** clouds is 0 to 2 for off, fast, fancy. */
    void details(int clouds, int shadows, int tooltip, int alternate, int bobbing);
}

/*
 * Walks the player's main inventory by item group, for item counters.
 */
package neutron.spi.port;

public interface G2mInventory {
    void visit(Visitor visitor);

    /** The name of a group id. */
    String name(int group);

    interface Visitor {
        void stack(int group, int count, boolean block, boolean healing);
    }
}

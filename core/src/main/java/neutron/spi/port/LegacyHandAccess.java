/*
 * Old first-person poses: blocking swing, bow, fishing rod, eating, sneaking eye height and armor
 * tint.
 */
package neutron.spi.port;

public interface LegacyHandAccess {
    void configure(boolean block, boolean bow, boolean rod, boolean food, boolean sneak, boolean armor);

    /** Called once per client tick; advances the blocking swing. */
    void tick();
}

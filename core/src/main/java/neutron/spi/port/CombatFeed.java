/*
 * The local player's melee hits on living entities, and how long an entity has been hurt.
 */
package neutron.spi.port;

import java.util.function.Consumer;

public interface CombatFeed {
    /** The current level, or null. */
    Object world();

    /** The local player, or null. */
    Object player();

    /** Receives each living entity the local player hits; null stops it. */
    void setAttackListener(Consumer<Object> listener);

    /** The entity's hurt time in ticks, or -1 for a non-living or unloaded entity. */
    int hurtTicks(Object entity);
}

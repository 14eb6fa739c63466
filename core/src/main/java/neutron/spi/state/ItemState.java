/*
 * Snapshot of one item stack for the core: registry id, display name, stack size and durability.
 */
package neutron.spi.state;

public final class ItemState {
    /** Registry id such as "minecraft:diamond_helmet"; may be null. */
    public final String id;
    public final String name;
    public final int count;
    public final int damage;
    public final int maxDamage;

    public ItemState(String id, String name, int count, int damage, int maxDamage) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.damage = damage;
        this.maxDamage = maxDamage;
    }
}

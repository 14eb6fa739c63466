/*
 * Immutable item snapshot whose methods turn damage into remaining uses and a fraction from 0 to
 * 1.
 */
package neutron.core.game;

/**
 * Item name plus durability.
 */
public final class ItemState {
    public final String name;
    public final int damage;
    public final int maxDamage;

    public ItemState(final String name, final int damage, final int maxDamage) {
        this.name = name;
        this.damage = damage;
        this.maxDamage = maxDamage;
    }

    /**
     * A maxDamage of 0 or less means no durability: remaining is 0 but fraction is 1. With a max
     * of 100 and damage of 30, remaining is 70 and fraction is 0.7; damage above the max clamps
     * both to 0.
     */
    public int remaining() {
        return maxDamage <= 0 ? 0 : Math.max(0, maxDamage - damage);
    }

    public float fraction() {
        return maxDamage <= 0 ? 1.0F
                : Math.max(0.0F, Math.min(1.0F, (float) remaining() / maxDamage));
    }
}

package neutron.core.cosmetics;

/** Supplies the equipped cosmetics for a player. */
public interface CosmeticsProvider {
    /** The module holding the player's equipment, or null if unknown. */
    CosmeticsModule equipment(Object entity, Object access);
}

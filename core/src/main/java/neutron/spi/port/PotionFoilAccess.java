/*
 * Lets a policy decide whether potion bottles render with the enchantment foil.
 */
package neutron.spi.port;

public interface PotionFoilAccess {
    /** Null restores vanilla foil. */
    void policy(Policy policy);

    interface Policy {
        boolean foil(boolean splash);
    }
}

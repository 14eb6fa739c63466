/*
 * The red flash on hurt entities, in another colour.
 */
package neutron.spi.port;

public interface G2mHitColor {
    void setTint(int argb, boolean includeArmor);

    void clearTint();
}

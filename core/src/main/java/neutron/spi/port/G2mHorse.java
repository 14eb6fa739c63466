/*
 * The stats of the horse under the crosshair.
 */
package neutron.spi.port;

public interface G2mHorse {
    /** Null when the crosshair is on no visible horse. */
    Stats target();

    record Stats(float maxHealth, double movementSpeed, double jumpStrength) {
    }
}

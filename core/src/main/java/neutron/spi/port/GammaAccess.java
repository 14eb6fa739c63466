/*
 * Sets the game's brightness option.
 */
package neutron.spi.port;

public interface GammaAccess {
    /** Returns the gamma applied. */
    double setGamma(double gamma);
}

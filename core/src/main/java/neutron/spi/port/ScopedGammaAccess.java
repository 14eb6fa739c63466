/*
 * Gamma whose direct writes belong to the session: restoreGamma closes every render-gamma override
 * and writes back the value the option held before setGamma changed it.
 */
package neutron.spi.port;

public interface ScopedGammaAccess extends GammaAccess {
    void restoreGamma();
}

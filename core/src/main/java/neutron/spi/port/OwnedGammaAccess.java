/*
 * Render-gamma overrides owned by their callers: each scope holds its value until run closes it.
 */
package neutron.spi.port;

public interface OwnedGammaAccess {
    /** The highest gamma an override may set. */
    double maxRenderGamma();

    Scope overrideGamma(double gamma);

    /** run closes the scope; a second run does nothing. */
    interface Scope extends Runnable {
        /** Ignored once closed. */
        void update(double gamma);
    }
}

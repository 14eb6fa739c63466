/*
 * Overrides the sky and fog colours. A negative colour keeps the game's; both negative gives the
 * game's colours back.
 */
package neutron.spi.port;

public interface WorldColorAccess {
    void colors(int skyRgb, int fogRgb);
}

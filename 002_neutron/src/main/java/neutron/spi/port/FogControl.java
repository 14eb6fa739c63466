/*
 * Changes fog and cloud colours and distances.
 */
package neutron.spi.port;

public interface FogControl {
}

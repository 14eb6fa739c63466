/*
 * Sets whether relative mouse motion uses the system's pointer acceleration, and back to what it
 * was.
 */
package neutron.spi.port;

public interface RawInputScalingAccess {
    void enable(boolean systemAcceleration);

    void restore();
}

/*
 * Turns the camera tilt on taking damage off or back on.
 */
package neutron.spi.port;

public interface DamageTiltAccess {
    void suppressDamageTilt(boolean suppress);
}

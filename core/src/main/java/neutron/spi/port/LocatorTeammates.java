/*
 * Positions of the teammates the local player can see, interpolated with the partial tick.
 */
package neutron.spi.port;

public interface LocatorTeammates {
    void visible(float partial, Visitor visitor);

    interface Visitor {
        void marker(double x, double y, double z);
    }
}

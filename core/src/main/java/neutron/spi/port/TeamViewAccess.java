/*
 * Reports the players on screen whose head the camera can see, with a point above each for a
 * marker.
 */
package neutron.spi.port;

public interface TeamViewAccess {
    void visible(float partial, Visitor visitor);

    interface Visitor {
        /** x, y and z are the marker point; distance is from the local player. */
        void player(String name, boolean teammate, double distance, double x, double y, double z);
    }
}

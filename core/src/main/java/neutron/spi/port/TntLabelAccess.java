/*
 * Finds primed TNT the camera can see and draws fuse countdown labels above it. Labels are
 * recorded only from inside the visitor of visible.
 */
package neutron.spi.port;

public interface TntLabelAccess {
    /** Visits the visible TNT, farthest first, at each label's anchor point. */
    void visible(float partial, Visitor visitor);

    void label(double x, double y, double z, String prefix, int prefixColor, String value,
            int color, boolean shadow, boolean background);

    interface Visitor {
        void tnt(int fuse, double x, double y, double z);
    }
}

/*
 * Marks the adapter's world overlay as able to draw the core's height plane (a flat, see-through
 * square at one y level). The adapter hands it out through feature only while filled quads can
 * be drawn and the overlay hook is active.
 */
package neutron.core.portable.features.s2z;

/** A horizontal marker plane in the world. */
public interface HeightPlane {
}

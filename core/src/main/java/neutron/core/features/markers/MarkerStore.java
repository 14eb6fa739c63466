/*
 * Markers placed in the world: each is a label at the point the crosshair hit, stamped with the
 * System.nanoTime it was created at so its label can fade in. distance gives whole blocks from a
 * position to the marked point. The store keeps this session's markers in the order placed.
 */
package neutron.core.features.markers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import neutron.spi.port.WorldMarkers;

public final class MarkerStore {
    private final List<Marker> markers = new CopyOnWriteArrayList<>();

    public void add(Marker marker) {
        markers.add(marker);
    }

    public List<Marker> markers() {
        return markers;
    }

    public void clear() {
        markers.clear();
    }

    /** One placed marker. */
    public static final class Marker {
        public final String label;
        public final WorldMarkers.Point hit;
        public final long created;

        public Marker(String label, WorldMarkers.Point hit, long created) {
            this.label = label;
            this.hit = hit;
            this.created = created;
        }

        /** Rounded straight-line distance; for example 3, 4 and 0 blocks away gives 5. */
        public long distance(double x, double y, double z) {
            double dx = hit.x - x, dy = hit.y - y, dz = hit.z - z;
            return Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
    }
}

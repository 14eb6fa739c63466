package neutron.core.module.mods.markers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.FloatBuffer;

import neutron.spi.port.WorldMarkers;
import org.junit.jupiter.api.Test;

class MarkerProjectionTest {
    /** A camera at the origin looking down -z, with a 90 degree square perspective (near 0.05, far 100). */
    private final FloatBuffer view = FloatBuffer.wrap(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    private final FloatBuffer perspective = FloatBuffer.wrap(new float[] {
            1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -100.05f / 99.95f, -1, 0, 0, -2 * 100 * 0.05f / 99.95f, 0});

    @Test
    void aPointAheadLandsOnScreenAndOneBehindIsDropped() {
        // Relative to an origin of (10, 64, 10), a marker at (12, 64, 6) is 2 right and 4 ahead:
        // ndc x 0.5 puts it at three quarters of an 800-pixel window.
        MarkerProjection.Point ahead = MarkerProjection.project(view, perspective,
                new WorldMarkers.Point(12, 64, 6), 10, 64, 10, 800, 600, 10, 10, 10);
        assertEquals(600, ahead.x);
        assertEquals(300, ahead.y);
        assertNull(MarkerProjection.project(view, perspective, new WorldMarkers.Point(10, 64, 14),
                10, 64, 10, 800, 600, 10, 10, 10));
    }
}

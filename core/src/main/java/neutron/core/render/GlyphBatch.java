/*
 * Glyph quads for one draw against one atlas. Each quad places the ink rectangle at u, v of the
 * atlas (inkWidth by inkHeight texels) on a screen rectangle with its own ARGB colour; the quads
 * come back in the order they were added.
 */
package neutron.core.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GlyphBatch implements Iterable<GlyphBatch.Quad> {
    /** One glyph: screen rectangle, atlas rectangle and colour. */
    public static final class Quad {
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public final int u;
        public final int v;
        public final int inkWidth;
        public final int inkHeight;
        public final int argb;

        Quad(float x, float y, float width, float height, int u, int v, int inkWidth, int inkHeight, int argb) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.u = u;
            this.v = v;
            this.inkWidth = inkWidth;
            this.inkHeight = inkHeight;
            this.argb = argb;
        }
    }

    private final List<Quad> quads = new ArrayList<>();

    public void add(float x, float y, float width, float height, int u, int v, int inkWidth, int inkHeight,
                    int argb) {
        quads.add(new Quad(x, y, width, height, u, v, inkWidth, inkHeight, argb));
    }

    public boolean isEmpty() {
        return quads.isEmpty();
    }

    @Override
    public Iterator<Quad> iterator() {
        return quads.iterator();
    }
}

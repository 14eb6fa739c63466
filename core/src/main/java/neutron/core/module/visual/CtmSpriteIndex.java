/*
 * Keeps sprites by name and in a 32 by 32 grid over UV space from 0 to 1, with each sprite listed
 * in every cell its bounds touch. source takes a quad's vertex data, four vertices of seven ints
 * with U and V stored as float bits at offsets 4 and 5 of each vertex, and returns the one sprite
 * that holds all four vertices. Sprite.remap then moves those UVs proportionally into another
 * sprite's bounds.
 */
package neutron.core.module.visual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Small exact-bounds spatial index for atlas sprite remapping. */
final class CtmSpriteIndex {
    private static final int GRID = 32;

    private final Map<String, Sprite> names = new HashMap<String, Sprite>();
    @SuppressWarnings("unchecked")
    private final List<Sprite>[] cells = new List[GRID * GRID];

    /**
     * Rejects bounds outside 0 to 1 and empty or inverted ranges; NaN bounds fail these tests too.
     * Adding a second sprite with the same name replaces the name entry, but the earlier sprite
     * stays in its grid cells.
     */
    void add(final Sprite sprite) {
        if (sprite.minU < 0 || sprite.maxU > 1 || !(sprite.minU < sprite.maxU)
                || sprite.minV < 0 || sprite.maxV > 1 || !(sprite.minV < sprite.maxV)) return;
        names.put(sprite.name, sprite);
        // For example, minU 0.25 and maxU 0.3 give cells 8 and 9, because 0.3 × 32 = 9.6 truncates
        // to 9.
        final int top = cell(sprite.minV), bottom = cell(sprite.maxV);
        final int left = cell(sprite.minU), right = cell(sprite.maxU);
        for (int v = top; v <= bottom; ++v) {
            for (int u = left; u <= right; ++u) {
                final int key = v * GRID + u;
                if (cells[key] == null) cells[key] = new ArrayList<Sprite>();
                cells[key].add(sprite);
            }
        }
    }

    /**
     * Truncates toward zero. A coordinate of exactly 1 would give 32, so it is clamped to cell 31.
     */
    private static int cell(final float coordinate) {
        return Math.min((int) (coordinate * GRID), GRID - 1);
    }

    Sprite named(final String name) {
        return names.get(name);
    }

    /** Returns a source only when every vertex lies within one sprite. */
    Sprite source(final int[] data) {
        // Only 28-int arrays are accepted, which is four vertices of seven ints each.
        if (data == null || data.length != 7 * 4) return null;
        final float u = Float.intBitsToFloat(data[4]), v = Float.intBitsToFloat(data[5]);
        if (!(u >= 0 && u <= 1 && v >= 0 && v <= 1)) return null;
        // Only the first vertex's cell is searched. That is enough because any sprite containing
        // every vertex contains the first one, and add lists it in that cell.
        final List<Sprite> candidates = cells[cell(v) * GRID + cell(u)];
        if (candidates == null) return null;
        Sprite result = null;
        for (int i = 0; i < candidates.size(); ++i) {
            final Sprite test = candidates.get(i);
            if (!test.contains(data)) continue;
            // Two containing sprites, such as neighbours that share an edge under the inclusive
            // bounds check, make the result ambiguous, so null is returned.
            if (result != null) return null;
            result = test;
        }
        return result;
    }

    static final class Sprite {
        final String name;
        final float minU, maxU, minV, maxV;

        Sprite(final String name, final float minU, final float maxU, final float minV, final float maxV) {
            this.name = name;
            this.minU = minU;
            this.maxU = maxU;
            this.minV = minV;
            this.maxV = maxV;
        }

        /**
         * Bounds are inclusive. The negated comparisons also reject NaN coordinates.
         */
        boolean contains(final int[] data) {
            for (int i = 4; i < data.length; i += 7) {
                final float u = Float.intBitsToFloat(data[i]), v = Float.intBitsToFloat(data[i + 1]);
                if (!(u >= minU) || !(u <= maxU) || !(v >= minV) || !(v <= maxV)) return false;
            }
            return true;
        }

        /**
         * Normalises each UV within this sprite, then scales it into the destination. For example,
         * with this sprite's U from 0.5 to 0.75, a vertex U of 0.625 becomes 0.5, and a
         * destination from 0 to 0.25 gives 0.125. Only the UV ints change in the returned copy,
         * and sprites that add accepts always have a nonzero width.
         */
        int[] remap(final int[] data, final Sprite destination) {
            final int[] copy = data.clone();
            for (int i = 4; i < data.length; i += 7) {
                final float u = (Float.intBitsToFloat(data[i]) - minU) / (maxU - minU);
                final float v = (Float.intBitsToFloat(data[i + 1]) - minV) / (maxV - minV);
                copy[i] = Float.floatToRawIntBits(destination.minU + u * (destination.maxU - destination.minU));
                copy[i + 1] = Float.floatToRawIntBits(destination.minV + v * (destination.maxV - destination.minV));
            }
            return copy;
        }
    }
}

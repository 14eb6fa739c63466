/*
 * Builds and caches copies of full-face block quads whose texture coordinates are rotated or
 * mirrored inside their atlas sprite. variants bakes each quad once. bake checks that the vertex
 * data spans a whole block face, asks each Rule in list order to map its sprite corners to vertex
 * offsets, and calls transform for every variant index the rule's mask allows. The cache is shared
 * between threads, and all reflective members come from the bindings passed in.
 */
package neutron.core.module.visual;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Baked and validated OptiFine orientation quads for the active block atlas. */
final class NaturalTextureAtlas {
    /**
     * Size at which the whole cache is cleared before the next insert, which bounds memory without
     * evicting single entries.
     */
    private static final int LIMIT = 8192;
    /**
     * Cached for quads that match no rule, so they are not baked again; its null face never equals
     * a non-null resolved face, so variants gives null for them.
     */
    private static final Variants UNSUPPORTED = new Variants(null, 0, null);

    final NaturalTextureBindings bindings;
    private final List<Rule> rules;
    private final ConcurrentHashMap<Object, Variants> cache = new ConcurrentHashMap<Object, Variants>();

    NaturalTextureAtlas(NaturalTextureBindings bindings, List<Rule> rules) {
        this.bindings = bindings; this.rules = rules;
    }

    Variants variants(Object input, Object resolvedFace) throws ReflectiveOperationException {
        // Only instances of exactly the class that declares the quad constructor are handled; null
        // and subclasses give null.
        if (input == null || input.getClass() != bindings.quad.getDeclaringClass()) return null;
        Variants entry = cache.get(input);
        if (entry == null) {
            // Concurrent misses may each clear the map and bake the same quad in parallel.
            if (cache.size() >= LIMIT) cache.clear();
            entry = bake(input);
            // If another thread inserted first, its entry is kept, so every caller shares one
            // Variants for the quad.
            Variants previous = cache.putIfAbsent(input, entry);
            if (previous != null) entry = previous;
        }
        // Faces are compared by identity, so a caller that resolved a different face than the quad
        // reports gets no variants.
        return entry.face == resolvedFace ? entry : null;
    }

    private Variants bake(Object input) throws ReflectiveOperationException {
        Object face = bindings.face.invoke(input);
        int[] source = (int[]) bindings.vertices.invoke(input);
        // Quads that do not cover a whole block face, or whose face is not an enum, are stored as
        // unsupported.
        if (!(face instanceof Enum<?>) || !fullFace(source, ((Enum<?>) face).ordinal())) return UNSUPPORTED;
        for (Rule rule : rules) {
            int[] offsets = rule.corners(source);
            if (offsets == null) continue;
            // Index 0 keeps the original quad; for indices 1 to 7, bits 0 and 1 give the number of
            // quarter turns and bit 2 mirrors u.
            Object[] results = new Object[8];
            results[0] = input;
            int tint = ((Integer) bindings.tint.invoke(input)).intValue();
            // An index is built only if all of its bits are in the mask: with mask 3, indices 1 to
            // 3 are built and 4 to 7 stay null.
            for (int i = 1; i < results.length; i++)
                if ((i & rule.mask) == i)
                    results[i] = bindings.quad.newInstance(transform(source, offsets, i), tint, face);
            return new Variants(face, rule.mask, results);
        }
        return UNSUPPORTED;
    }

    static boolean fullFace(int[] data, int ordinal) {
        // The data must hold four vertices of seven ints each, and the ordinal must be one of six
        // faces; x, y and z are float bits at offsets 0 to 2 of each vertex.
        if (data == null || data.length != 28 || ordinal < 0 || ordinal >= 6) return false;
        // Axis index of the face normal: 0/1 -> y, 2/3 -> z, 4/5 -> x
        int constant = (ordinal / 2 + 1) % 3, u = (constant + 1) % 3, v = (constant + 2) % 3;
        int corners = 0;
        for (int vertex = 0; vertex < 28; vertex += 7) {
            // Every vertex must lie on the face's boundary plane, coordinate 0 for even ordinals
            // and 1 for odd ones.
            if (Float.intBitsToFloat(data[vertex + constant]) != (ordinal & 1)) return false;
            float su = Float.intBitsToFloat(data[vertex + u]), sv = Float.intBitsToFloat(data[vertex + v]);
            if ((su != 0.0f && su != 1.0f) || (sv != 0.0f && sv != 1.0f)) return false;
            // Each vertex sets the bit of its (u, v) corner; for a y face, (z, x) pairs (0,0),
            // (1,0), (1,1), (0,1) set bits 0, 1, 3 and 2.
            corners |= 1 << ((int) su + 2 * (int) sv);
        }
        // A repeated corner leaves one bit unset and rejects the quad.
        return corners == 0xf;
    }

    static int[] transform(int[] source, int[] offsets, int variant) {
        // Only the texture ints at offsets 4 and 5 of each vertex are replaced; positions and all
        // other ints stay as copied.
        int[] result = source.clone();
        for (int output = 0; output < 4; output++) {
            int u = (output & 1) ^ (variant >>> 2), v = output >>> 1;
            // Each pass turns (u, v) into (1 - v, u); with variant 1, output corner (0,0) becomes
            // (1,0), so that vertex takes the UV of the vertex at sprite corner 1.
            for (int rotation = 0; rotation < (variant & 3); rotation++) { int next = 1 - v; v = u; u = next; }
            // offsets maps a sprite corner index u + 2v to the first int of the vertex that holds
            // that corner, as found by Rule.corners.
            int from = offsets[u + 2 * v], to = offsets[output];
            result[to + 4] = source[from + 4];
            result[to + 5] = source[from + 5];
        }
        return result;
    }

    /** Transformed quads per variant, with prebuilt singleton lists for each. */
    static final class Variants {
        /**
         * quads and singletons are null for the unsupported entry; otherwise unbuilt indices are
         * null in both arrays.
         */
        final Object face; final int mask; final Object[] quads; final List<?>[] singletons;

        Variants(Object face, int mask, Object[] quads) {
            this.face = face; this.mask = mask; this.quads = quads;
            singletons = quads == null ? null : new List<?>[quads.length];
            if (quads != null)
                for (int i = 1; i < quads.length; i++) if (quads[i] != null)
                    singletons[i] = Collections.<Object>singletonList(quads[i]);
        }
    }

    static final class Rule {
        final int mask; private final float minU, maxU, minV, maxV;
        Rule(int mask, float minU, float maxU, float minV, float maxV) {
            this.mask = mask; this.minU = minU; this.maxU = maxU; this.minV = minV; this.maxV = maxV;
        }

        /**
         * Returns vertex offsets indexed by sprite corner u + 2v, or null if any vertex UV is off
         * the sprite edges or two vertices share a corner; it expects the 28-int layout that
         * fullFace checks.
         */
        int[] corners(int[] source) {
            int[] offsets = null;
            int seen = 0;
            for (int vertex = 0; vertex < 28; vertex += 7) {
                int u = edge(source[vertex + 4], minU, maxU);
                int v = edge(source[vertex + 5], minV, maxV);
                if (u < 0 || v < 0) return null;
                int corner = u + 2 * v;
                if ((seen & (1 << corner)) != 0) return null;
                seen |= 1 << corner;
                // The loop returns null on any failure, so a returned array always has all four
                // corners filled.
                if (offsets == null) offsets = new int[4];
                offsets[corner] = vertex;
            }
            return offsets;
        }

        private static int edge(int bits, float min, float max) {
            float value = Float.intBitsToFloat(bits);
            // The tolerance is 0.01% of the span: a sprite from 0.25 to 0.3125 in u accepts values
            // within 0.00000625 of either edge.
            float epsilon = (max - min) * 0.0001f;
            if (Math.abs(value - min) <= epsilon) return 0;
            if (Math.abs(value - max) <= epsilon) return 1;
            return -1;
        }
    }
}

/*
 * Decides which of six badge icons belongs next to a player's name, and lets the renderer find
 * that choice again later from the name text alone. mark and candidate tag a head name: mark
 * appends a per-index marker object, and candidate remembers the exact name object. icon recovers
 * the index from either tag by identity. tab prefixes tab-list names and records each measurement
 * in a caller's cache, so a fresh pass reuses it only if nothing was invalidated since. Nothing is
 * decorated until applied receives the revision returned by the latest invalidate.
 */
package neutron.adapter.common.badges;

import java.util.Arrays;
import java.util.Map;

public final class BadgePresentation {
    public interface Choices {
        int head(Object player, Object original);
        int tab(Object player, Object original);

        default Object decorate(boolean tab, Object player, Object original, boolean fresh) {
            return original;
        }
    }

    interface Text {
        boolean valid();
        Object prefix(Object original, int index);
        Object copy(Object original);
        Object append(Object original, Object icon);
        Object empty();
        Object icon(int index, boolean instruments);
        Object lastSibling(Object original);
    }

    private final Choices choices;
    private final Text text;
    /**
     * Holds one lazily created marker per icon index from 0 to 5. icon compares these by identity,
     * so each index must keep the same object until clearWorld drops them.
     */
    private final Object[] markers = new Object[6];
    /**
     * generation counts invalidate calls and worldGeneration counts clearWorld calls. Both stamp
     * Measured entries so that stale ones are rejected.
     */
    private long generation;
    private long worldGeneration;
    private Object candidateName;
    private Object candidatePlayer;
    private Object candidateOriginal;
    private boolean ready;

    BadgePresentation(Choices choices, Text text) {
        this.choices = choices;
        this.text = text;
    }

    void clearWorld() {
        Arrays.fill(markers, null);
        candidateName = candidatePlayer = candidateOriginal = null;
        // Bumping this counter makes every Measured recorded before now unusable in a fresh tab
        // pass.
        worldGeneration++;
    }

    Object candidate(Object player, Object original) {
        Object displayed = choices.decorate(false, player, original, true);
        if (!ready || original == null) return displayed;
        candidatePlayer = player;
        candidateOriginal = original;
        // If decorate handed back the original itself, a copy is stored instead, so icon's
        // identity check matches only the object returned here.
        return candidateName = displayed == original ? text.copy(original) : displayed;
    }

    public long invalidate() {
        ready = false;
        clearWorld();
        return ++generation;
    }

    public void applied(long revision) {
        // A revision from an older invalidate is ignored. For example, after invalidate returns 3
        // and then 4, applied(3) leaves ready false and only applied(4) can set it.
        if (revision == generation) ready = text.valid();
    }

    private record Measured(long revision, long world, int index) {
    }

    Object tab(Object player, Object original, Map<Object, Object> cache, boolean fresh) {
        // The cache entry is removed on every call, so a fresh call can consume a measurement at
        // most once.
        Object previous = cache == null ? null : cache.remove(player);
        Object displayed = choices.decorate(true, player, original, cache == null || fresh);
        if (!ready || player == null || original == null) return displayed;
        Measured measured = null;
        // A fresh pass needs a matching measurement. For example, a non-fresh call at generation
        // 3, world 1, index 2 stores Measured(3, 1, 2); a later fresh call prefixes only while
        // both counters are unchanged and choices.tab still returns 2.
        if (fresh) {
            if (!(previous instanceof Measured value)
                    || value.revision != generation
                    || value.world != worldGeneration) return displayed;
            measured = value;
        }
        int index = choices.tab(player, original);
        if (index < 0 || index >= markers.length) return displayed;
        if (measured != null && measured.index != index) return displayed;
        Object prefixed = text.prefix(displayed, index);
        if (prefixed == null || prefixed == displayed) return displayed;
        // Only non-fresh calls record a measurement, and only when a prefix was actually produced.
        if (cache != null && !fresh) {
            cache.put(player, new Measured(generation, worldGeneration, index));
        }
        return prefixed;
    }

    Object mark(Object player, Object original) {
        Object displayed = choices.decorate(false, player, original, true);
        if (!ready || original == null) return displayed;
        int index = choices.head(player, original);
        if (index < 0 || index >= markers.length) return displayed;
        if (markers[index] == null) markers[index] = text.empty();
        return text.append(text.copy(displayed), markers[index]);
    }

    Object icon(Object text) {
        // The remembered candidate is matched first and cleared before choices.head runs, so each
        // candidate yields at most one icon.
        if (ready && text != null && text == candidateName) {
            Object player = candidatePlayer;
            Object original = candidateOriginal;
            candidateName = candidatePlayer = candidateOriginal = null;
            int index = choices.head(player, original);
            return index >= 0 && index < markers.length ? this.text.icon(index, false) : null;
        }
        if (!ready || text == null) return null;
        // Otherwise the tag is expected as the last sibling, where mark appended it.
        Object marker = this.text.lastSibling(text);
        if (marker == null) return null;
        for (int index = 0; index < markers.length; index++) {
            if (marker == markers[index]) return this.text.icon(index, false);
        }
        return null;
    }

    /**
     * Maps a badge and scheme to an index: Classic gives 0 to 2 and Monochrome adds 3, so dev with
     * Monochrome is 4. An unknown badge or scheme gives -1. The range 0 to 5 matches the six
     * markers.
     */
    public static int glyph(String badge, String scheme) {
        int base = "user".equals(badge) ? 0
                : "dev".equals(badge) ? 1
                : "supporter".equals(badge) ? 2
                : -1;
        if (base < 0) return -1;
        if ("Classic".equals(scheme)) return base;
        return "Monochrome".equals(scheme) ? base + 3 : -1;
    }
}

/*
 * Keyframes of one kind kept in time order, at most one per instant and matched by identity. Keys
 * are immutable, so moving a key replaces it with a copy at the new time. The list handed out is a
 * read-only view that follows later changes.
 */
package neutron.core.replay.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.ToLongFunction;

final class KeyList<K> {
    private final List<K> keys = new ArrayList<>();
    private final List<K> view = Collections.unmodifiableList(keys);
    private final ToLongFunction<K> time;
    private final BiFunction<K, Long, K> retime;

    KeyList(ToLongFunction<K> time, BiFunction<K, Long, K> retime) {
        this.time = time;
        this.retime = retime;
    }

    List<K> keys() { return view; }

    /** Inserts in time order; a key already at the same time is replaced. */
    void add(K key) {
        long at = time.applyAsLong(key);
        int i = floor(at);
        if (i >= 0 && time.applyAsLong(keys.get(i)) == at) keys.set(i, key);
        else keys.add(i + 1, key);
    }

    boolean remove(K key) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i) == key) {
                keys.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Refused for a key not in the list, a negative time, or a time another key holds. */
    boolean move(K key, long to) {
        if (to < 0) return false;
        for (K other : keys) {
            if (other != key && time.applyAsLong(other) == to) return false;
        }
        if (!remove(key)) return false;
        add(retime.apply(key, to));
        return true;
    }

    /** Index of the last key at or before the time, or -1 when every key is later. */
    int floor(long timeNanos) {
        int low = 0, high = keys.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (time.applyAsLong(keys.get(mid)) <= timeNanos) low = mid + 1;
            else high = mid - 1;
        }
        return high;
    }
}

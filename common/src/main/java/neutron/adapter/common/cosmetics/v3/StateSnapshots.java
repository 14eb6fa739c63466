/*
 * Maps state objects by identity to snapshots without keeping the states alive. Each stored key
 * weakly references its state, and cleared keys land on retired and are purged by drain before
 * every operation.
 */
package neutron.adapter.common.cosmetics.v3;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class StateSnapshots<T> {
    private final ReferenceQueue<Object> retired = new ReferenceQueue<>();
    private final HashMap<Key, T> snapshots = new HashMap<>();

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object state, ReferenceQueue<Object> retired) {
            super(state, retired);
            // The identity hash is kept so a cleared key still hashes to its bucket and drain can
            // remove it.
            hash = System.identityHashCode(state);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            Object state = get();
            // A cleared key equals only itself; lookup keys, made with no queue, are never
            // enqueued.
            return other == this ||
                    state != null && other instanceof Key key && state == key.get();
        }
    }

    private void drain() {
        Object key;
        while ((key = retired.poll()) != null) snapshots.remove(key);
    }

    public T get(Object state) {
        drain();
        return snapshots.get(new Key(state, null));
    }

    public void remove(Object state) {
        drain();
        snapshots.remove(new Key(state, null));
    }

    public void publish(Object state, T meshes) {
        drain();
        // A null snapshot stores nothing and leaves any earlier one in place.
        if (meshes != null) snapshots.put(new Key(state, retired), meshes);
    }

    public void clear() {
        snapshots.clear();
        drain();
    }
}

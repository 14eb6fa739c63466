/*
 * Keeps, per render-state object, a record of the remote player that state was extracted from, so
 * that a pose can be looked up when the model is animated. Records are stored only while enabled
 * and only with a non-null identity. Any call to enabled(...) discards every stored record, even
 * if the value is unchanged.
 */
package neutron.adapter.mc261.hooks;

import java.lang.ref.WeakReference;

import neutron.adapter.common.badges.BadgeAdapter;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;

final class EmoteRenderActors {
    /**
     * The actor is held weakly, so a record does not keep the entity reachable. Readers must treat
     * a null from actor().get() as gone.
     */
    record Actor(WeakReference<Object> actor, BadgeAdapter.RemotePlayer identity, boolean mounted) {}

    private final StateSnapshots<Actor> states = new StateSnapshots<>();
    private boolean enabled;

    void enabled(boolean value) {
        enabled = value;
        clear();
    }

    boolean enabled() { return enabled; }

    void clear() { states.clear(); }

    void remove(Object state) { states.remove(state); }

    Actor get(Object state) { return states.get(state); }

    void capture(Object state, Object actor, BadgeAdapter.RemotePlayer identity, boolean mounted) {
        if (enabled && identity != null) {
            states.publish(state, new Actor(new WeakReference<>(actor), identity, mounted));
        }
    }
}

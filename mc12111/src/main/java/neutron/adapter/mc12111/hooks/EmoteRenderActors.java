/*
 * Keeps, for each render state object, a record of the remote actor extracted into it: a weak
 * reference to the entity, its badge identity and whether it was riding. New records are stored
 * only while enabled and when an identity is present.
 */
package neutron.adapter.mc12111.hooks;

import java.lang.ref.WeakReference;

import neutron.adapter.common.badges.BadgeAdapter;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;

final class EmoteRenderActors {
    record Actor(WeakReference<Object> actor, BadgeAdapter.RemotePlayer identity, boolean mounted) {}

    private final StateSnapshots<Actor> states = new StateSnapshots<>();
    private boolean enabled;

    /**
     * Switching the flag either way drops every record, so entries captured under the old setting
     * never outlive the change.
     */
    void enabled(boolean value) {
        enabled = value;
        clear();
    }

    boolean enabled() {
        return enabled;
    }

    void clear() {
        states.clear();
    }

    void remove(Object state) {
        states.remove(state);
    }

    Actor get(Object state) {
        return states.get(state);
    }

    void capture(Object state, Object actor, BadgeAdapter.RemotePlayer identity, boolean mounted) {
        if(enabled && identity != null) states.publish(state, new Actor(new WeakReference<>(actor), identity, mounted));
    }
}

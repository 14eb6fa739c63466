/*
 * Keeps a per-render-state snapshot of remote players for emote rendering, holding the entity only
 * through a WeakReference. Capturing does nothing while disabled or without an identity, and every
 * change to the enabled flag discards all snapshots.
 */
package neutron.adapter.mc262.hooks;

import java.lang.ref.WeakReference;

import neutron.adapter.common.badges.BadgeAdapter;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;

final class EmoteRenderActors {
    record Actor(WeakReference<Object> actor, BadgeAdapter.RemotePlayer identity, boolean mounted) {}
    private final StateSnapshots<Actor> states = new StateSnapshots<>();
    private boolean enabled;

    void enabled(boolean value) { enabled = value; clear(); }
    boolean enabled() { return enabled; }
    void clear() { states.clear(); }
    void remove(Object state) { states.remove(state); }
    Actor get(Object state) { return states.get(state); }

    void capture(Object state, Object actor, BadgeAdapter.RemotePlayer identity, boolean mounted) {
        if (enabled && identity != null)
            states.publish(state, new Actor(new WeakReference<>(actor), identity, mounted));
    }
}

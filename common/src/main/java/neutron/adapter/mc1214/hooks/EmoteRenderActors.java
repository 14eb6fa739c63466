/*
 * Keeps, per render state object, the player an emote pose should be drawn for, holding that
 * player only through a weak reference. Records are published only while enabled, and toggling
 * enabled always wipes every stored state.
 */
package neutron.adapter.mc1214.hooks;

import java.lang.ref.WeakReference;

import neutron.adapter.common.badges.BadgeAdapter;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;

final class EmoteRenderActors {
  private final StateSnapshots<Actor> states = new StateSnapshots<>();
  private boolean enabled;

  void enabled(boolean enabled) {
    this.enabled = enabled;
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

  void captureLocal(Object state, Object player) {
    if (enabled) states.publish(state, new Actor(new WeakReference<>(player), null, false));
  }

  void capture(Object state, Object player, BadgeAdapter.RemotePlayer remote, boolean mounted) {
    // Remote players without a badge identity are never recorded, so apply finds no entry for
    // them.
    if (enabled && remote != null)
      states.publish(state, new Actor(new WeakReference<>(player), remote, mounted));
  }

  record Actor(WeakReference<Object> actor, BadgeAdapter.RemotePlayer identity, boolean mounted) {}
}

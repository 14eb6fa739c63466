/*
 * Holds the state of one draw, set by begin and dropped by clear, which tells sample whether a
 * model belongs to the entity being drawn and whether its pose is local or remote.
 */
package neutron.adapter.mc1201.hooks;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.adapter.common.badges.BadgeAdapter;
import neutron.spi.port.LocalEmotes;

// Tracks which player the current draw region poses, either the local player or a remote one.
final class EmoteDrawScope {

    private Function<Object, BadgeAdapter.RemotePlayer> remote;
    private BiFunction<BadgeAdapter.RemotePlayer, Object, LocalEmotes.Pose> emotePose;
    private BadgeAdapter.RemotePlayer draw;
    private Object actor;

    void bind(Function<Object, BadgeAdapter.RemotePlayer> remote,
        BiFunction<BadgeAdapter.RemotePlayer, Object, LocalEmotes.Pose> emotePose) {
        this.remote = remote;
        this.emotePose = emotePose;
    }

    /**
     * A remote entity is adopted only when remote posing is on, a lookup is bound and the lookup
     * finds it; otherwise actor stays null and sample returns null.
     */
    void begin(Object drawing, Object player, boolean remoteEnabled) {
        clear();
        if (drawing == player) {
            actor = drawing;
        } else if (remoteEnabled && remote != null) {
            draw = remote.apply(drawing);
            if (draw != null) {
                actor = drawing;
            }
        }
    }

    LocalEmotes.Pose sample(Object model, Object player, Supplier<LocalEmotes.Pose> local) {
        if (actor == null || actor != model) {
            return null;
        }
        // A remote match never uses the local supplier, and it yields null if that entity is now
        // the local player.
        if (draw != null) {
            return actor == player ? null : emotePose.apply(draw, actor);
        }
        return actor == player && local != null ? local.get() : null;
    }

    void clear() {
        draw = null;
        actor = null;
    }
}

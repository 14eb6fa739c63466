/*
 * Lists the session's followable players for the overlay, locks the camera onto a picked one and
 * re-acquires that player by name on each tick. Players are compared by identity, while the choice
 * is stored as the entity's name, so a new entity with the same name can replace a departed one.
 * Nothing here changes the camera mode; tick only acts while the camera is already in SPECTATE.
 */
package neutron.core.replay.camera;

import java.util.ArrayList;
import java.util.List;

import neutron.core.replay.spi.GameBridge;
import neutron.core.replay.spi.ReplaySession;
import neutron.core.replay.ui.PlayerListOverlay;

/**
 * The spectate camera logic behind the in-replay player-list overlay: which players can be followed,
 * how to lock the camera onto one, and following a chosen player across death and respawn.
 *
 * <p>While the followed player is present nothing changes; when they are absent the camera switches to
 * a present player with the last chosen name. The choice is kept by name so it survives the entity
 * being replaced.
 */
public final class SpectateController implements PlayerListOverlay.Picker {
    private final GameBridge bridge;
    private final ReplaySession session;
    private final CameraController camera;
    private String selectedName;

    public SpectateController(GameBridge bridge, ReplaySession session, CameraController camera) {
        this.bridge = bridge;
        this.session = session;
        this.camera = camera;
    }

    @Override
    public List<Object> players() {
        // Builds a new list on each call, leaving out null entries and the session's own player.
        List<Object> out = new ArrayList<>();
        Object self = session.player();
        for (Object entity : session.players()) {
            if (entity != null && entity != self) out.add(entity);
        }
        return out;
    }

    @Override
    public String nameOf(Object player) {
        String name = name(player);
        // Null or empty names fall back to the entity id, for example "Player #12"; on the modern
        // releases, to the id the session lists the player by.
        return name == null || name.isEmpty() ? "Player #" + (bridge != null ? bridge.entityId(player) : player) : name;
    }

    /** The bridge names 1.8.9's entities; on the modern releases, without one, the session names its players. */
    private String name(Object player) {
        return bridge != null ? bridge.entityName(player) : session.playerName(player);
    }

    @Override
    public void pick(Object player) {
        // Only an entity in the current list is accepted; anything else, including the session's
        // own player, is ignored.
        for (Object candidate : players()) {
            if (candidate != player) continue;
            this.selectedName = name(candidate);
            camera.setSpectateTarget(candidate);
            return;
        }
    }

    /**
     * Keeps the camera locked onto the selected player: as long as they are present it is a no-op;
     * otherwise the camera moves to the player with the selected name, if any. No-op outside spectate mode.
     */
    public void tick() {
        if (camera.mode() != CameraMode.SPECTATE) return;
        Object target = camera.spectateTarget();
        Object reappeared = null;
        for (Object candidate : players()) {
            if (candidate == target) return;                              // still present: keep watching
            // If several players share the name, the last one in the list is used.
            if (selectedName != null && !selectedName.isEmpty()
                    && selectedName.equals(name(candidate))) reappeared = candidate;
        }
        // With no match, reappeared is null, which clears the target, and the camera keeps its own
        // pose until the player returns.
        if (target != reappeared) camera.setSpectateTarget(reappeared);   // observe them once they're back
    }
}

/*
 * The game state an adapter reports to the core: world and screen status, frame rate, the local
 * player, connection details, GUI scale, and snapshots of the player, worn armor and effects.
 */
package neutron.spi;

import java.util.List;
import java.util.Optional;

import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

public interface GameAccess {
    boolean isInWorld();

    boolean isScreenOpen();

    int fps();

    String playerName();

    /** Latency to the server in milliseconds, -1 when unknown. */
    int ping();

    String serverAddress();

    boolean isSingleplayer();

    double guiScale();

    /** Null when there is no local player. */
    PlayerState playerState();

    /** Worn pieces, helmet first; empty when unavailable. */
    ItemState[] armor();

    List<PotionState> potions();

    /** A port the game object serves itself; none by default. */
    default <T> Optional<T> feature(Class<T> type) {
        return Optional.empty();
    }
}

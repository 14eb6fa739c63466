/*
 * Hands out an identity token that stays the same while the level and player objects stay the
 * same, and is replaced whenever either changes.
 */
package neutron.adapter.common.binding;

import java.util.function.Supplier;

import neutron.spi.port.G2mPlayerContext;

public final class PlayerContextPort implements G2mPlayerContext {
    private Supplier<Object> level;
    private Supplier<Object> player;
    private Object lastLevel;
    private Object lastPlayer;
    private Object token;

    public PlayerContextPort(Supplier<Object> level, Supplier<Object> player) {
        this.level = level;
        this.player = player;
    }

    /**
     * Returns null without a level or player. Otherwise a fresh Object is made each time either
     * one differs by identity, so callers can detect a switch by comparing tokens with ==.
     */
    public Object current() {
        if (level == null) {
            return null;
        }
        Object world = level.get();
        Object actor = world == null ? null : player.get();
        if (actor == null) {
            token = null;
            lastPlayer = null;
            lastLevel = null;
        } else if (world != lastLevel || actor != lastPlayer) {
            lastLevel = world;
            lastPlayer = actor;
            token = new Object();
        }
        return token;
    }

    /**
     * After close, level is null, so current always returns null.
     */
    public void close() {
        player = null;
        level = null;
        token = null;
        lastPlayer = null;
        lastLevel = null;
    }
}

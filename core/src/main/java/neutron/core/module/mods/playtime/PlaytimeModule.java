/*
 * Counts the time played on each server, and in singleplayer, and shows the total for the current
 * one. Time in a world is added up each tick under the server's host:port from the playtime access; every minute, on leaving
 * and on disable the new time goes to PlaytimeStore, which keeps the totals in playtime.json under
 * the config root. The shown total is the stored one plus all time counted this session. Nothing
 * is counted without playtime access.
 */
package neutron.core.module.mods.playtime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Play time per server. */
public final class PlaytimeModule extends HudElement {
    private static final long FLUSH_MILLIS = 60_000L;

    private final RenderAccess.Playtime playtime;
    private final PlaytimeStore store = new PlaytimeStore(ConfigPaths.defaultRoot().resolve("playtime.json"));
    private final HudFormat format = new HudFormat(this, "Playtime", "{label}: {value}");
    /** Time counted this session per target, and the part of it not yet handed to the store. */
    private final Map<String, Long> session = new HashMap<>(), unsaved = new HashMap<>();
    /** Current target, null outside a world. */
    private String target;
    private long lastTick, lastFlush;

    public PlaytimeModule(GameAccess game, RenderAccess.Playtime playtime) {
        super(game, "Playtime", "Shows how long you have played on this server.", Category.HUD,
                0, 48, HudLayout.Anchor.TOP_LEFT, 8, 360, 0xFFFFFFFF);
        this.playtime = playtime;
    }

    @Override
    protected void onEnable() {
        lastTick = lastFlush = System.currentTimeMillis();
        // An empty batch loads the stored totals.
        if (playtime != null) store.flush(new HashMap<>());
    }

    @Override
    public void onTick() {
        if (playtime == null) return;
        long now = System.currentTimeMillis();
        String current = !game.isInWorld() ? null
                : game.isSingleplayer() ? "singleplayer" : address(playtime.peerAddress());
        if (current != null && current.equals(target)) {
            long elapsed = now - lastTick;
            session.merge(current, elapsed, Long::sum);
            unsaved.merge(current, elapsed, Long::sum);
        }
        if (current == null ? target != null : now - lastFlush >= FLUSH_MILLIS) flush(now);
        target = current;
        lastTick = now;
    }

    @Override
    protected void onDisable() {
        if (playtime != null) flush(System.currentTimeMillis());
        target = null;
    }

    /** Hands unsaved time to the store once its last batch is done, or retries a failed one. */
    private void flush(long now) {
        if (!store.idle() || unsaved.isEmpty() && !store.needsFlush()) return;
        store.flush(new HashMap<>(unsaved));
        unsaved.clear();
        lastFlush = now;
    }

    private static String address(String server) {
        return server == null ? "unknown" : server.toLowerCase(Locale.ROOT);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        if (target == null) return;
        Long stored = store.previousMillis(target);
        long total = (stored == null ? 0 : stored) + session.getOrDefault(target, 0L);
        long minutes = total / 60_000L;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.line(minutes / 60 + "h " + minutes % 60 + "m"));
    }
}

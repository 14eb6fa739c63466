/*
 * Hypixel Stats: shows a player's name, karma and achievement points from the Hypixel player API,
 * looked up with the user's own API key through HypixelStatsHttp. A lookup runs on a thread of its
 * own, at most one at a time, every five minutes, or later when the reply asked for a wait; the
 * last player object read stays on the HUD until the next one arrives.
 */
package neutron.core.module.mods.hypixelstats;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import neutron.core.features.hypixelstats.HypixelStatsApi;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** A player's Hypixel stats. */
public final class HypixelStatsModule extends HudElement {
    private static final long REFRESH_NANOS = TimeUnit.MINUTES.toNanos(5);
    private static final String[][] STATS = {{"Name", "displayname"}, {"Karma", "karma"},
            {"Achievement Points", "achievementPoints"}};

    private final StringSetting key = register(new StringSetting("API Key", "", 128, true, "Your own key", null));
    private final StringSetting player = register(new StringSetting("Player UUID", "", 36, false, "", HypixelStatsModule::uuid));
    private final HudFormat format = new HudFormat(this, null, "{label}: {value}");
    private final BiFunction<UUID, String, HypixelStatsApi.Result> lookup;
    private volatile Map<String, Object> stats;
    private volatile boolean running;
    private long next;

    HypixelStatsModule(GameAccess game, BiFunction<UUID, String, HypixelStatsApi.Result> lookup) {
        super(game, "Hypixel Stats", "Shows a player's Hypixel stats, looked up with your API key.", Category.HUD,
                0, 60, HudLayout.Anchor.TOP_LEFT, 8, 200, 0xFFFFFFFF);
        this.lookup = lookup;
        player.onChange(() -> {
            stats = null;
            next = 0;
        });
    }

    public static void register(ModuleManager modules, GameAccess game) {
        modules.register(new HypixelStatsModule(game, HypixelStatsHttp::fetch));
    }

    private static boolean uuid(String text) {
        if (text.isEmpty()) return true;
        try {
            UUID.fromString(text);
            return true;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    @Override public void onTick() {
        long now = System.nanoTime();
        if (running || player.get().isEmpty() || key.get().isEmpty() || now - next < 0) return;
        running = true;
        UUID id = UUID.fromString(player.get());
        String apiKey = key.get();
        next = now + REFRESH_NANOS;
        Thread worker = new Thread(() -> {
            try {
                HypixelStatsApi.Result result = lookup.apply(id, apiKey);
                if (result.player != null && id.toString().equalsIgnoreCase(player.get())) stats = result.player;
                if (result.backoffNanos > REFRESH_NANOS) next = System.nanoTime() + result.backoffNanos;
            } finally {
                running = false;
            }
        }, "Neutron Hypixel stats");
        worker.setDaemon(true);
        worker.start();
    }

    /** One row per stat the player object holds. */
    HudFormat.Line[] rows(Map<String, Object> player) {
        return java.util.Arrays.stream(STATS).filter(stat -> player.get(stat[1]) != null)
                .map(stat -> format.row(stat[0], text(player.get(stat[1])))).toArray(HudFormat.Line[]::new);
    }

    /** JSON numbers read as doubles; whole ones show without a fraction. */
    private static String text(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return String.valueOf(((Double) value).longValue());
        return String.valueOf(value);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        Map<String, Object> current = stats;
        if (current != null) drawValues(r, screenWidth, screenHeight, r.value, format, color(), rows(current));
    }
}

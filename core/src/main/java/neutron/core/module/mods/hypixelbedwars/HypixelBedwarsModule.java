/*
 * Shows the Bed Wars currencies the player carries: iron, gold, diamonds and emeralds, counted by
 * item id once a tick through the game's Bed Wars handle. Registered only where the game hands it
 * out; nothing is drawn without an inventory. On the modern releases, while enabled with Tab Stats
 * on, it watches the sidebar (leaving it drawn) and, while the sidebar's title reads Bed Wars,
 * appends each tab row's Bed Wars star level, looked up one player at a time through the adapter's
 * tab stats with the Hypixel Stats module's API key, waiting as long as a reply asks.
 */
package neutron.core.module.mods.hypixelbedwars;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.HypixelSidebar;
import neutron.spi.port.HypixelTabStats;

/** Bed Wars resource counts. */
public final class HypixelBedwarsModule extends HudElement {
    private static final String NAME = "Hypixel Bedwars";
    private static final String[] LABELS = {"Iron", "Gold", "Diamond", "Emerald"};
    /** Item ids of iron ingots, gold ingots, diamonds and emeralds. */
    private static final int[] IDS = {265, 266, 264, 388};
    private static final int[] COLORS = {0xFFD8D8D8, 0xFFFFD83D, 0xFF55FFFF, 0xFF55FF55};

    private final HudFormat format = new HudFormat(this, null, "{label}: {value}");
    private final BoolSetting tabStats = register(new BoolSetting("Tab Stats", true));
    /** The Hypixel Stats module's API key, read when a lookup starts. */
    private final Supplier<String> key;
    /** Suffix per player looked up; "" where the reply held no player. */
    private final Map<UUID, String> stars = new ConcurrentHashMap<>();
    private final Set<UUID> wanted = ConcurrentHashMap.newKeySet();
    private volatile boolean bedwars, looking;
    private boolean fed;
    private volatile long resume = System.nanoTime();
    /** Counts from the last tick; null without an inventory. */
    private long[] counts;

    private HypixelBedwarsModule(GameAccess game, Supplier<String> key) {
        super(game, NAME, "Shows the iron, gold, diamonds and emeralds you carry.", Category.HUD,
                100, 30, HudLayout.Anchor.RIGHT, 8, -120, 0xFFFFFFFF);
        this.key = key;
        tabStats.onChange(this::feed);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        Supplier<String> key = () -> {
            Module stats = modules.definition("Hypixel Stats");
            StringSetting setting = stats == null ? null : stats.getSetting("API Key");
            return setting == null ? "" : setting.get();
        };
        if (game == null || game.bedwarsAccess() != null) modules.register(new HypixelBedwarsModule(game, key));
        else modules.reject(NAME, "Bed Wars details are unavailable");
    }

    @Override protected void onEnable() { feed(); }

    @Override protected void onDisable() { feed(); }

    /** Hands the tab rows and the sidebar their parts while enabled with Tab Stats on, else takes them back. */
    private void feed() {
        if (game == null) return;
        boolean on = isEnabled() && tabStats.isOn();
        // The sidebar's replacement is shared with Scoreboard: only what this module handed is taken back.
        if (!on && !fed) return;
        fed = on;
        bedwars = false;
        game.feature(HypixelTabStats.class).ifPresent(port -> port.decorate(on ? this::suffix : null));
        game.feature(HypixelSidebar.class).ifPresent(port -> port.replacement(on ? (title, rows) -> {
            bedwars = title.toUpperCase().contains("BED WARS");
            return false;
        } : null));
    }

    /** The player's star level once looked up; the first ask queues the lookup. */
    private String suffix(UUID id, String name, String shown, boolean visible) {
        if (!bedwars || id == null) return null;
        String known = stars.get(id);
        if (known == null) wanted.add(id);
        return known;
    }

    /** One lookup at a time on a thread of its own, once the last reply's wait is over. */
    private void lookUp() {
        String apiKey = key.get();
        Optional<HypixelTabStats> port = game == null ? Optional.empty() : game.feature(HypixelTabStats.class);
        if (looking || wanted.isEmpty() || apiKey.isEmpty() || port.isEmpty() || System.nanoTime() - resume < 0) return;
        UUID id = wanted.iterator().next();
        looking = true;
        Thread worker = new Thread(() -> {
            try {
                HypixelTabStats.Response response = port.get().fetch(id, apiKey);
                // A reply that asks for a wait without a player leaves the player wanted for after it.
                if (response.reply() != null || response.backoffSeconds() == 0) {
                    stars.put(id, star(response.reply()));
                    wanted.remove(id);
                }
                resume = System.nanoTime() + TimeUnit.SECONDS.toNanos(response.backoffSeconds());
            } finally {
                looking = false;
            }
        }, "Neutron Bed Wars stats");
        worker.setDaemon(true);
        worker.start();
    }

    /** " [n✫]" from the reply's player.achievements.bedwars_level; "" without one. */
    private static String star(Map<String, Object> reply) {
        Object player = reply == null ? null : reply.get("player");
        Object achievements = player instanceof Map ? ((Map<?, ?>) player).get("achievements") : null;
        Object level = achievements instanceof Map ? ((Map<?, ?>) achievements).get("bedwars_level") : null;
        return level instanceof Number ? " [" + ((Number) level).longValue() + "\u272B]" : "";
    }

    @Override
    public void onTick() {
        lookUp();
        RenderAccess.Bedwars bedwars = game.bedwarsAccess();
        long[] next = new long[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            next[i] = bedwars == null ? -1 : bedwars.carried(IDS[i]);
            if (next[i] < 0) {
                counts = null;
                return;
            }
        }
        counts = next;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        long[] current = counts;
        if (current == null) return;
        HudFormat.Line[] rows = new HudFormat.Line[IDS.length];
        for (int i = 0; i < rows.length; i++) rows[i] = format.row(LABELS[i], String.valueOf(current[i]));
        drawValues(r, screenWidth, screenHeight, r.value, format, COLORS, rows);
    }
}

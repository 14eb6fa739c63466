/*
 * Shows, for each item the local player used within the chosen time as the item-use feed reports
 * it, the seconds left until that time is over. A change of world or player clears the list.
 */
package neutron.core.module.mods.cooldowns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.ItemUseFeed;

/** Time left after each item use. */
public final class CooldownsModule extends HudElement {
    private final NumberSetting duration = register(new NumberSetting("Cooldown", 0.5, 30, 0.5, 1));
    private final ItemUseFeed feed;
    /** Ticks since each item's last use, by registry id. */
    private final Map<String, Integer> used = new LinkedHashMap<>();
    private Object session;

    public CooldownsModule(GameAccess game) {
        super(game, "Cooldowns", "Shows the time left after using an item.", Category.HUD,
                100, 40, HudLayout.Anchor.TOP_RIGHT, 8, 120, 0xFFFFFFFF);
        this.feed = game.feature(ItemUseFeed.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        feed.setUseListener(item -> used.put(item, 0));
    }

    @Override
    protected void onDisable() {
        feed.setUseListener(null);
        used.clear();
    }

    @Override
    public void onTick() {
        Object current = feed.session();
        if (!Objects.equals(current, session)) used.clear();
        session = current;
        int limit = (int) Math.round(duration.getDouble() * 20);
        used.replaceAll((item, ticks) -> ticks + 1);
        used.values().removeIf(ticks -> ticks >= limit);
    }

    /** One row per item still cooling down. */
    public String[] lines() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : used.entrySet()) {
            String item = entry.getKey().substring(entry.getKey().indexOf(':') + 1);
            lines.add(String.format(Locale.ROOT, "%s %.1fs", item, duration.getDouble() - entry.getValue() / 20.0));
        }
        return lines.toArray(new String[0]);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}

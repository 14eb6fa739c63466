/*
 * Lists the active potion effects with their level and remaining time. Effects take the game's
 * name where it reports one, else are named from their numeric id; an id without a name reads
 * "Effect". id turns a modern game's namespaced effect id into that number.
 */
package neutron.core.module.hud;

import java.util.List;
import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.game.PotionState;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Active effects, level and time left. */
public final class PotionEffectsModule extends HudElement {
    /** Names by numeric effect id; index 0 and null entries have none. */
    private static final String[] NAMES = {
        null, "Speed", "Slowness", "Haste", "Mining Fatigue", "Strength", "Instant Health",
        "Instant Damage", "Jump Boost", "Nausea", "Regeneration", "Resistance", "Fire Resistance",
        "Water Breathing", "Invisibility", "Blindness", "Night Vision", "Hunger", "Weakness",
        "Poison", "Wither", "Health Boost", "Absorption", "Saturation"
    };
    private static final String[] LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final HudFormat format = new HudFormat(this, null, "{label} {value}");

    public PotionEffectsModule(GameAccess game) {
        super(game, "Potion Effects", "Lists your active potion effects.", Category.HUD,
                0, 50, HudLayout.Anchor.LEFT, 8, 80, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        List<PotionState> effects = game.potions();
        if (effects == null || effects.isEmpty()) return;
        HudFormat.Line[] rows = new HudFormat.Line[effects.size()];
        for (int i = 0; i < rows.length; i++) {
            PotionState effect = effects.get(i);
            String name = effect.name != null ? effect.name
                    : effect.id > 0 && effect.id < NAMES.length ? NAMES[effect.id] : "Effect";
            int level = effect.level();
            String label = name + " " + (level >= 1 && level <= LEVELS.length ? LEVELS[level - 1] : level);
            rows[i] = format.row(label, time(effect.durationTicks));
        }
        drawValues(r, screenWidth, screenHeight, r.value, format, color(), rows);
    }

    /** The number of a namespaced effect id: "minecraft:jump_boost" is 8; 0 for one without a number. */
    public static int id(String namespaced) {
        for (int i = 1; i < NAMES.length; i++) {
            if (("minecraft:" + NAMES[i].toLowerCase(Locale.ROOT).replace(' ', '_')).equals(namespaced)) return i;
        }
        return 0;
    }

    /** Ticks as m:ss, 20 ticks a second; 1250 ticks read 1:02. */
    private static String time(int ticks) {
        int seconds = Math.max(0, ticks) / 20;
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }
}

/*
 * Lists the active potion effects with their level and remaining time. Effects are named as the
 * game the host serves names them, else as the core's effect carries its name; unnamed, each
 * reads "Effect".
 */
package neutron.core.module.hud;

import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.PotionState;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Active effects, level and time left. */
public final class PotionEffectsModule extends HudElement {
    private static final String[] LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final HudFormat format = new HudFormat(this, null, "{label} {value}");

    public PotionEffectsModule(GameAccess game) {
        super(game, "Potion Effects", "Lists your active potion effects.", Category.HUD,
                0, 50, HudLayout.Anchor.LEFT, 8, 80, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        List<neutron.spi.state.PotionState> effects = game.feature(neutron.spi.GameAccess.class)
                .map(neutron.spi.GameAccess::potions).orElseGet(this::unnamed);
        if (effects == null || effects.isEmpty()) return;
        HudFormat.Line[] rows = new HudFormat.Line[effects.size()];
        for (int i = 0; i < rows.length; i++) {
            neutron.spi.state.PotionState effect = effects.get(i);
            String name = effect.name;
            int level = effect.amplifier + 1;
            String label = name + " " + (level >= 1 && level <= LEVELS.length ? LEVELS[level - 1] : level);
            rows[i] = format.row(label, time(effect.durationTicks));
        }
        drawValues(r, screenWidth, screenHeight, r.value, format, color(), rows);
    }

    private List<neutron.spi.state.PotionState> unnamed() {
        List<PotionState> effects = game.potions();
        if (effects == null) return null;
        List<neutron.spi.state.PotionState> result = new ArrayList<>();
        for (PotionState effect : effects) {
            result.add(new neutron.spi.state.PotionState(null, effect.name == null ? "Effect" : effect.name,
                    effect.amplifier, effect.durationTicks));
        }
        return result;
    }

    /** Ticks as m:ss, 20 ticks a second; 1250 ticks read 1:02. */
    private static String time(int ticks) {
        int seconds = Math.max(0, ticks) / 20;
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }
}

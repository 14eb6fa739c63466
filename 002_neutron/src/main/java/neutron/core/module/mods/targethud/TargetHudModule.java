/*
 * Shows the nearest visible player within range, as the target HUD port reads it: the name and
 * health, with absorption when there is some. Teammates count only when chosen.
 */
package neutron.core.module.mods.targethud;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.TargetHudAccess;

/** The nearest player's name and health. */
public final class TargetHudModule extends HudElement {
    private final NumberSetting range = register(new NumberSetting("Range", 3, 30, 1, 8));
    private final BoolSetting teammates = register(new BoolSetting("Teammates", false));
    private final TargetHudAccess port;

    public TargetHudModule(GameAccess game) {
        super(game, "Target HUD", "Shows the name and health of the nearest player.", Category.HUD,
                50, 60, HudLayout.Anchor.CENTER, 40, 20, 0xFFFFFFFF);
        this.port = game.feature(TargetHudAccess.class).orElseThrow();
    }

    /** The target's name and health, or nothing when no player qualifies. */
    public String[] lines() {
        TargetHudAccess.Target target = port.nearest(range.getDouble(), teammates.isOn());
        if (target == null) return new String[0];
        String health = Float.isNaN(target.health) ? "Health: ?"
                : String.format(Locale.ROOT, "Health: %.1f / %.1f", target.health, target.maximum);
        if (target.absorption > 0) health += String.format(Locale.ROOT, " +%.1f", target.absorption);
        return new String[] {target.name, health};
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}

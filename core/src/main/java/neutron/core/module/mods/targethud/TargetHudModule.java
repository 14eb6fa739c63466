/*
 * Shows the nearest visible player within range, as the target HUD port reads it: the name and
 * health, with absorption when there is some. Teammates count only when chosen. On the canvas a
 * modern game lends, the port draws the player's face beside the name and the health indicator
 * port the health as hearts, absorption after them; elsewhere the health is text.
 */
package neutron.core.module.mods.targethud;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.render.UiCanvas;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.HealthIndicatorAccess.Heart;
import neutron.spi.port.TargetHudAccess;

/** The nearest player's name and health. */
public final class TargetHudModule extends HudElement {
    private final NumberSetting range = register(new NumberSetting("Range", 3, 30, 1, 8));
    private final BoolSetting teammates = register(new BoolSetting("Teammates", false));
    private final TargetHudAccess port;
    /** The heart sprites, where the game serves them. */
    private final HealthIndicatorAccess hearts;

    public TargetHudModule(GameAccess game) {
        super(game, "Target HUD", "Shows the name and health of the nearest player.", Category.HUD,
                50, 60, HudLayout.Anchor.CENTER, 40, 20, 0xFFFFFFFF);
        this.port = game.feature(TargetHudAccess.class).orElseThrow();
        this.hearts = game.feature(HealthIndicatorAccess.class).orElse(null);
    }

    /** The target's name and health, or nothing when no player qualifies. */
    public String[] lines() {
        return lines(port.nearest(range.getDouble(), teammates.isOn()));
    }

    private static String[] lines(TargetHudAccess.Target target) {
        if (target == null) return new String[0];
        String health = Float.isNaN(target.health) ? "Health: ?"
                : String.format(Locale.ROOT, "Health: %.1f / %.1f", target.health, target.maximum);
        if (target.absorption > 0) health += String.format(Locale.ROOT, " +%.1f", target.absorption);
        return new String[] {target.name, health};
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        TargetHudAccess.Target target = port.nearest(range.getDouble(), teammates.isOn());
        if (target != null && hearts != null && !Float.isNaN(target.health) && game.canvas() instanceof UiCanvas canvas)
            drawTarget(r, canvas, target, screenWidth, screenHeight);
        else drawLines(r, screenWidth, screenHeight, r.label, lines(target), null);
    }

    /**
     * The face as tall as the name over a row of hearts, one per two points of maximum health and
     * of absorption, 8 units apart, as many as the width holds.
     */
    private void drawTarget(Renderer r, UiCanvas canvas, TargetHudAccess.Target target, int screenW, int screenH) {
        HudFont font = style.font(r, r.label);
        float pad = style.padY(), face = font.drawHeight + LINE_GAP + 9;
        float w = boxWidth.getFloat(), h = face + 2 * pad, x = style.padX() + face + 4, y = pad + font.drawHeight + LINE_GAP;
        int health = (int) Math.ceil(target.health), extra = (int) Math.ceil(target.absorption);
        int containers = (int) Math.ceil(target.maximum / 2);
        int shown = Math.min(containers + (extra + 1) / 2, (int) ((w - x - style.padX() - 1) / 8));
        placement.begin(screenW, screenH, w, h);
        try {
            plate(r, w, h);
            port.face(canvas, target.skin, style.padX(), pad, face);
            label(r, font, font.ellipsis(target.name, w - x - style.padX()), x, pad, color());
            for (int i = 0; i < shown; i++) {
                boolean life = i < containers;
                int left = life ? health - 2 * i : extra - 2 * (i - containers);
                hearts.heart(canvas, Heart.CONTAINER, x + i * 8, y);
                if (left > 0) hearts.heart(canvas, life ? (left > 1 ? Heart.FULL : Heart.HALF)
                        : left > 1 ? Heart.ABSORBING_FULL : Heart.ABSORBING_HALF, x + i * 8, y);
            }
        } finally { placement.end(); }
    }
}

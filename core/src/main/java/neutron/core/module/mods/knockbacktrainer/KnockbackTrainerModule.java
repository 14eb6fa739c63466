/*
 * Shows the knockback of the last hit the local player took, from the knockback feed: after each
 * hurt report, the next velocity change is read as the knockback, split into its horizontal and
 * vertical parts.
 */
package neutron.core.module.mods.knockbacktrainer;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.G2mKnockback;

/** Horizontal and vertical knockback of the last hit taken. */
public final class KnockbackTrainerModule extends HudElement implements G2mKnockback.Listener {
    private final G2mKnockback feed;
    private volatile boolean hurt;
    private volatile String[] lines = new String[0];

    public KnockbackTrainerModule(GameAccess game) {
        super(game, "Knockback Trainer", "Shows the knockback of the last hit you took.", Category.HUD,
                0, 52, HudLayout.Anchor.TOP_LEFT, 8, 312, 0xFFFFFFFF);
        this.feed = game.feature(G2mKnockback.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        feed.listen(this);
    }

    @Override
    protected void onDisable() {
        feed.listen(null);
        lines = new String[0];
    }

    @Override
    public void hurt() {
        hurt = true;
    }

    @Override
    public void motion(double x, double y, double z) {
        if (!hurt) return;
        hurt = false;
        lines = new String[] {String.format(Locale.ROOT, "Horizontal: %.3f", Math.sqrt(x * x + z * z)),
                String.format(Locale.ROOT, "Vertical: %.3f", y)};
    }

    /** The last knockback's two parts, once one was taken. */
    public String[] lines() {
        return lines;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}

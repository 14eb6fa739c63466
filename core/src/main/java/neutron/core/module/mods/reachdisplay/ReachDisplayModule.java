/*
 * Shows the reach of the local player's last melee hit, as the melee feed reports it: the distance
 * from the attacker's eyes to the nearest point of the target's bounding box. The reading stays
 * for the chosen time after the hit.
 */
package neutron.core.module.mods.reachdisplay;

import java.util.Locale;
import java.util.UUID;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.MeleeObservation;

/** Reach of the last hit. */
public final class ReachDisplayModule extends HudElement implements MeleeObservation.Listener {
    private final NumberSetting duration = register(new NumberSetting("Duration", 1, 10, 0.5, 3));
    private final MeleeObservation feed;
    private double reach = -1;
    private int age;

    public ReachDisplayModule(GameAccess game) {
        super(game, "Reach Display", "Shows the reach of your last hit.", Category.HUD,
                0, 44, HudLayout.Anchor.TOP_LEFT, 8, 280, 0xFFFFFFFF);
        this.feed = game.feature(MeleeObservation.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        feed.addListener(this);
    }

    @Override
    protected void onDisable() {
        feed.removeListener(this);
        reach = -1;
    }

    @Override
    public void attacked(UUID target, double x, double y, double z, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        double dx = Math.max(0, Math.max(minX - x, x - maxX));
        double dy = Math.max(0, Math.max(minY - y, y - maxY));
        double dz = Math.max(0, Math.max(minZ - z, z - maxZ));
        reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
        age = 0;
    }

    @Override
    public void onTick() {
        if (reach >= 0 && ++age > duration.getDouble() * 20) reach = -1;
    }

    /** The last hit's reach in blocks while it is shown. */
    public String[] lines() {
        return reach < 0 ? new String[0] : new String[] {String.format(Locale.ROOT, "Reach: %.2f blocks", reach)};
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}

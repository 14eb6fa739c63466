/*
 * Draws a health label above players and, when chosen, mobs, through the game's health-indicator
 * port: the label shows health plus absorption in hearts' units and is coloured by how much is
 * left. The policy is handed over when the module is enabled or a setting changes, and withdrawn
 * when it is disabled, which removes the labels.
 */
package neutron.core.module.mods.healthindicator;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.HealthIndicatorAccess;

/** Health labels above entities. */
public final class HealthIndicatorModule extends Module {
    private final BoolSetting players = register(new BoolSetting("Players", true));
    private final BoolSetting mobs = register(new BoolSetting("Mobs", false));
    private final BoolSetting own = register(new BoolSetting("Own", false));
    private final HealthIndicatorAccess port;

    public HealthIndicatorModule(GameAccess game) {
        super(game, "Health Indicator", "Shows the health of players and mobs above them.", Category.RENDER);
        this.port = game.feature(HealthIndicatorAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        boolean showPlayers = players.isOn(), showMobs = mobs.isOn(), showOwn = own.isOn();
        port.policy(new HealthIndicatorAccess.Policy() {
            @Override public boolean accepts(boolean player, boolean isOwn) {
                return isOwn ? showOwn : player ? showPlayers : showMobs;
            }
            @Override public HealthIndicatorAccess.Label label(float health, float maximum, float absorption) {
                if (Float.isNaN(health)) return null;
                float left = maximum > 0 ? health / maximum : 1f;
                int color = left > 0.5f ? 0xFF55FF55 : left > 0.25f ? 0xFFFFFF55 : 0xFFFF5555;
                return new HealthIndicatorAccess.Label(
                        String.format(Locale.ROOT, "%.1f \u2764", (health + absorption) / 2f), color);
            }
        });
    }

    @Override
    protected void onDisable() {
        port.policy(null);
    }
}

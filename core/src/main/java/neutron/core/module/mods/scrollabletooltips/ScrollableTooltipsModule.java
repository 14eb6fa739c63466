/*
 * Makes a hovered container item's tooltip scrollable through the game's tooltip port: while
 * enabled, a tooltip taller than the screen shows from a first line that the mouse wheel moves, at
 * the chosen scale and kept on screen. The policy is handed over when the module is enabled or a
 * setting changes, and withdrawn when it is disabled.
 */
package neutron.core.module.mods.scrollabletooltips;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.ScrollableTooltipAccess;

/** Wheel-scrolled, scaled container tooltips. */
public final class ScrollableTooltipsModule extends Module {
    /** Height of one tooltip line in GUI units, before scaling. */
    private static final int LINE_HEIGHT = 10;

    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 1.5, 0.05, 1));
    private final NumberSetting speed = register(new NumberSetting("Scroll Lines", 1, 5, 1, 1));
    private final ScrollableTooltipAccess port;

    public ScrollableTooltipsModule(GameAccess game) {
        super(game, "Scrollable Tooltips", "Scrolls long item tooltips with the mouse wheel.", Category.MISC);
        this.port = game.feature(ScrollableTooltipAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        float size = scale.getFloat();
        int step = (int) speed.getDouble();
        port.policy(new ScrollableTooltipAccess.Policy() {
            private int first, last;

            @Override public void reset() { first = 0; last = 0; }
            @Override public boolean matches(Object screen, Object slot, Object stack, int count) { return true; }
            @Override public int prepare(Object screen, Object slot, Object stack, int count, List<?> lines,
                    int lineCount, int screenHeight) {
                int fits = Math.max(1, (int) (screenHeight / (LINE_HEIGHT * size)) - 1);
                last = Math.max(0, lineCount - fits);
                first = Math.min(first, last);
                return first;
            }
            @Override public boolean wheel(double delta) {
                if (last == 0 || delta == 0) return false;
                first = Math.max(0, Math.min(last, first - (int) Math.signum(delta) * step));
                return true;
            }
            @Override public float scale() { return size; }
            @Override public int x(int screenWidth, int width, int preferred) {
                return Math.max(0, Math.min(preferred, screenWidth - width));
            }
            @Override public int y(int screenHeight, int height, int preferred) {
                return Math.max(0, Math.min(preferred, screenHeight - height));
            }
        });
    }

    @Override
    protected void onDisable() {
        port.policy(null);
    }
}

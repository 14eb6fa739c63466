/*
 * Shows the current world's day as the game's day-counter access counts it; nothing is drawn
 * without a world. Registered only where the game hands out its day-counter access.
 */
package neutron.core.module.mods.daycounter;

import java.util.OptionalLong;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** World day readout. */
public final class DayCounterModule extends HudElement {
    private static final String NAME = "Day Counter";

    private final HudFormat format = new HudFormat(this, "Day", "{label} {value}");

    private DayCounterModule(GameAccess game) {
        super(game, NAME, "Shows how many days the world has run.", Category.HUD,
                0, 32, HudLayout.Anchor.TOP_LEFT, 8, 264, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.dayCounterAccess() != null) modules.register(new DayCounterModule(game));
        else modules.reject(NAME, "World time is unavailable");
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        RenderAccess.DayCounter days = game.dayCounterAccess();
        OptionalLong day = days == null ? OptionalLong.empty() : days.day();
        if (day.isEmpty()) return;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.line(String.valueOf(day.getAsLong())));
    }
}

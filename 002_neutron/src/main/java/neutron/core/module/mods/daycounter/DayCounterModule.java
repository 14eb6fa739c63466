/*
 * Shows the current world's day: the world time divided by the 24000 ticks of a day, rounded
 * down. The world and its time are read through the game's replay bridge; nothing is drawn
 * without a world. Registered only where the game hands out its day-counter access.
 */
package neutron.core.module.mods.daycounter;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.replay.spi.GameBridge;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** World day readout. */
public final class DayCounterModule extends HudElement {
    private static final String NAME = "Day Counter";
    private static final long DAY_TICKS = 24000L;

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
        GameBridge bridge = game.replayBridge();
        Object world = bridge == null ? null : bridge.world();
        if (world == null) return;
        long day = bridge.worldTime(world) / DAY_TICKS;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.line(String.valueOf(day)));
    }
}

/*
 * Shows the local time of day as one formatted value, in the short form of the system locale.
 */
package neutron.core.module.hud;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Local time readout. */
public final class ClockModule extends HudElement {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);

    private final HudFormat format = new HudFormat(this, "Time", "{value}");

    public ClockModule(GameAccess game) {
        super(game, "Clock", "Shows the current time.", Category.HUD,
                0, 12, HudLayout.Anchor.TOP_LEFT, 8, 72, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.line(LocalTime.now().format(TIME)));
    }
}

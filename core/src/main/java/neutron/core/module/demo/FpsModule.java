/*
 * Shows the game's frame rate as one formatted value. The HUD and keystrokes modules are shared
 * with it: the value takes the HUD module's accent colour, and while keystrokes is on, its left
 * and right click rates follow the frame rate.
 */
package neutron.core.module.demo;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Frame-rate readout. */
public final class FpsModule extends HudElement {
    private final HudModule hud;
    private final KeystrokesModule keystrokes;
    private final HudFormat format = new HudFormat(this, "FPS", "{value} {label}");

    public FpsModule(GameAccess game, HudModule hud, KeystrokesModule keystrokes) {
        super(game, "FPS", "Shows frames per second.", Category.HUD,
                0, 0, HudLayout.Anchor.TOP_LEFT, 8, 8, 0xFFFFFFFF);
        this.hud = hud;
        this.keystrokes = keystrokes;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        String value = String.valueOf(game.fps());
        if (keystrokes.isEnabled()) value += " \u00b7 " + keystrokes.cps(0) + " | " + keystrokes.cps(1) + " CPS";
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format,
                format.separateValueColor() ? color() : hud.accent(), format.line(value));
    }
}

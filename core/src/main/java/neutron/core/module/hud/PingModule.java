/*
 * Shows the latency to the current server with a {unit} field holding " ms". A stored Show ms
 * toggle from older settings is turned into this template by PingText when the config loads.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Server latency readout. */
public final class PingModule extends HudElement {
    private final HudFormat format = new HudFormat(this, style, "Ping", "{label}: {value}{unit}", "{unit}");

    public PingModule(GameAccess game) {
        super(game, "Ping", "Shows your latency to the server.", Category.HUD,
                0, 20, HudLayout.Anchor.TOP_LEFT, 8, 200, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        if (game.isSingleplayer()) return;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.lineWithUnit(String.valueOf(game.ping()), " ms"));
    }
}

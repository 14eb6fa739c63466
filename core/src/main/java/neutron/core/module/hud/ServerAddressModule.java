/*
 * Shows the address of the multiplayer server being played, or "Singleplayer" in a local world.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Current server readout. */
public final class ServerAddressModule extends HudElement {
    private final HudFormat format = new HudFormat(this, "Server", "{label}: {value}");

    public ServerAddressModule(GameAccess game) {
        super(game, "Server Address", "Shows the server you are playing on.", Category.HUD,
                0, 28, HudLayout.Anchor.TOP_LEFT, 8, 232, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        String address = game.isSingleplayer() ? "Singleplayer" : game.serverAddress();
        if (address == null || address.isEmpty()) return;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(), format.line(address));
    }
}

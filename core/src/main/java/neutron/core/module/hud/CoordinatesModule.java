/*
 * Shows the player's block coordinates and biome as rows of formatted values; nothing is drawn
 * while there is no player.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** X, Y, Z and biome rows. */
public final class CoordinatesModule extends HudElement {
    private final HudFormat format = new HudFormat(this, null, "{label}: {value}");

    public CoordinatesModule(GameAccess game) {
        super(game, "Coordinates", "Shows your position and biome.", Category.HUD,
                0, 24, HudLayout.Anchor.TOP_LEFT, 8, 136, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        PlayerState state = game.playerState();
        if (state == null) return;
        drawValues(r, screenWidth, screenHeight, r.value, format, color(),
                format.row("X", String.valueOf((int) Math.floor(state.x))),
                format.row("Y", String.valueOf((int) Math.floor(state.y))),
                format.row("Z", String.valueOf((int) Math.floor(state.z))),
                format.row("Biome", state.biomeName == null ? "-" : state.biomeName));
    }
}

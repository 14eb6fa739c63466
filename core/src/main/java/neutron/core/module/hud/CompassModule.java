/*
 * Shows the direction the player faces as a compass point and the yaw in degrees. Minecraft's yaw
 * is 0 facing south and grows clockwise seen from above, so each 45-degree sector from south
 * through west, north and east names one of eight points.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Facing readout. */
public final class CompassModule extends HudElement {
    private static final String[] POINTS = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    private final HudFormat format = new HudFormat(this, "Facing", "{label}: {value}");

    public CompassModule(GameAccess game) {
        super(game, "Compass", "Shows which way you are facing.", Category.HUD,
                50, 0, HudLayout.Anchor.TOP, 0, 8, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        PlayerState state = game.playerState();
        if (state == null) return;
        // Wraps the yaw into 0..360, so -90 (east) reads as 270.
        float yaw = ((state.yaw % 360f) + 360f) % 360f;
        String point = POINTS[Math.round(yaw / 45f) & 7];
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(),
                format.line(point + " " + Math.round(yaw) % 360 + "\u00b0"));
    }
}

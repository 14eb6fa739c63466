/*
 * Shows the camera's yaw, wrapped to -180..180, and its pitch. The pitch is read through the
 * game's view-angles handle, the module's condition for being registered.
 */
package neutron.core.module.mods.viewangles;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Yaw and pitch readout. */
public final class ViewAnglesModule extends HudElement {
    private static final String NAME = "View Angles";

    private final HudFormat format = new HudFormat(this, null, "{label}: {value}");

    private ViewAnglesModule(GameAccess game) {
        super(game, NAME, "Shows your yaw and pitch.", Category.HUD,
                0, 44, HudLayout.Anchor.TOP_LEFT, 8, 328, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.viewAngles() != null) modules.register(new ViewAnglesModule(game));
        else modules.reject(NAME, "View angles are unavailable");
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        RenderAccess.ViewAngles angles = game.viewAngles();
        PlayerState state = game.playerState();
        Object player = angles == null ? null : angles.player();
        if (state == null || player == null) return;
        // Wraps into -180..180, so a yaw of 270 reads -90.
        float yaw = ((state.yaw + 180f) % 360f + 360f) % 360f - 180f;
        drawValues(r, screenWidth, screenHeight, r.value, format, color(),
                format.row("Yaw", String.format("%.1f", yaw)),
                format.row("Pitch", String.format("%.1f", angles.pitch(player))));
    }
}

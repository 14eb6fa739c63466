/*
 * A bar that marks where the other players in the world are: each player within 90 degrees of the
 * view direction gets a dot, placed along the bar by the angle between the view and the player,
 * in a colour taken from the player's name. The game's locator bar access reports the players.
 * Registered only where the game hands out its locator bar access. On the modern releases the
 * game's own locator bar takes the experience bar's place while the module is on.
 */
package neutron.core.module.mods.locatorbar;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;
import neutron.spi.port.LocatorBarAccess;

/** Direction markers of nearby players. */
public final class LocatorBarModule extends HudElement {
    private static final String NAME = "Locator Bar";
    private static final float HEIGHT = 9f, DOT = 5f;

    private LocatorBarModule(GameAccess game) {
        super(game, NAME, "Marks the direction of other players on a bar.", Category.HUD,
                50, 85, HudLayout.Anchor.BOTTOM, 0, 56, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.locatorBar() != null) modules.register(new LocatorBarModule(game));
        else modules.reject(NAME, "Player locations are unavailable");
    }

    @Override
    protected void onEnable() {
        game.feature(LocatorBarAccess.class).ifPresent(port -> port.suppress(true));
    }

    @Override
    protected void onDisable() {
        game.feature(LocatorBarAccess.class).ifPresent(port -> port.suppress(false));
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        RenderAccess.LocatorBar locator = game.locatorBar();
        PlayerState state = game.playerState();
        if (locator == null || state == null) return;
        float width = boxWidth.getFloat();
        placement.begin(screenWidth, screenHeight, width, HEIGHT);
        try {
            plate(r, width, HEIGHT);
            locator.players((name, px, pz) -> {
                // The yaw that would face the player; Minecraft's yaw looks along (-sin, cos).
                double toward = Math.toDegrees(Math.atan2(-(px - state.x), pz - state.z));
                double delta = ((toward - state.yaw) % 360 + 540) % 360 - 180;
                if (Math.abs(delta) > 90) return;
                float x = (float) (width / 2 + delta / 90 * (width - DOT) / 2) - DOT / 2;
                r.rounded(x, (HEIGHT - DOT) / 2, DOT, DOT, DOT / 2,
                        Theme.hsv(Math.floorMod(name.hashCode(), 360), 0.7f, 1f));
            });
        } finally { placement.end(); }
    }
}

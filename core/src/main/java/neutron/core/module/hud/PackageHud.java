/*
 * Wraps an installed HudPackage in a PackageHudFeature and, each frame, draws the single line it
 * produces from the player's position and the frame rate through the shared single-value layout.
 * update replaces the package definition in place, so the element and its settings persist.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.packages.HudPackage;
import neutron.core.packages.PackageHudFeature;
import neutron.core.ui.render.Renderer;

/**
 * HUD element for an installed HUD package, drawn as a single line.
 */
public final class PackageHud extends HudElement {
    private final PackageHudFeature feature;
    private final HudFormat format = new HudFormat(this, "", "{label}{value}");

    public PackageHud(GameAccess game, HudPackage feature) {
        super(game, feature.id, "Installed HUD package", Category.HUD,
                4, 30, PackageHudFeature.ANCHOR, 24, 240, 0xFFFFFFFF);
        // The feature looks up keys as this module's setting values, so package text can follow
        // its settings.
        this.feature = new PackageHudFeature(feature, key -> getSetting(key).get());
    }

    public void update(HudPackage next) {
        feature.update(next);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        PlayerState state = game.playerState();
        // Without player state nothing is drawn that frame.
        if (state == null) return;
        HudFormat.Line line = new HudFormat.Line(feature.line(state.x, state.y, state.z, game.fps()));
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(), line);
    }
}

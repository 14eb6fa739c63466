/*
 * Keeps the sprint control held while enabled, so the player sprints without holding the key, and
 * lets it go when disabled. Its HUD line shows that sprinting is toggled, and only while the host
 * accepted the hold.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Sprint held by the module instead of the key. */
public final class ToggleSprintModule extends HudElement {
    private final HudFormat format = new HudFormat(this, "Sprinting", "[{label} ({value})]");
    /** Whether the host took the last hold. */
    private boolean held;

    public ToggleSprintModule(GameAccess game) {
        super(game, "Toggle Sprint", "Sprints for you without holding the sprint key.", Category.MOVEMENT,
                0, 95, HudLayout.Anchor.BOTTOM_LEFT, 8, 8, 0xFFFFFFFF);
    }

    @Override
    public void onTick() {
        // Held again every tick, so a world change that resets the control is picked up.
        held = game.setSprintPressed(true);
    }

    @Override
    protected void onDisable() {
        game.setSprintPressed(false);
        held = false;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        if (!held) return;
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(), format.line("Toggled"));
    }
}

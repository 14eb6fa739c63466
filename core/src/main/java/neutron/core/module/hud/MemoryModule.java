/*
 * Shows how much of the JVM's maximum heap is in use, as a percentage and in megabytes.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Heap usage readout. */
public final class MemoryModule extends HudElement {
    private static final long MB = 1024L * 1024L;

    private final HudFormat format = new HudFormat(this, "Memory", "{label}: {value}");

    public MemoryModule(GameAccess game) {
        super(game, "Memory", "Shows the memory the game is using.", Category.HUD,
                0, 16, HudLayout.Anchor.TOP_LEFT, 8, 104, 0xFFFFFFFF);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();
        String value = used * 100 / max + "% " + used / MB + "/" + max / MB + "MB";
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(), format.line(value));
    }
}

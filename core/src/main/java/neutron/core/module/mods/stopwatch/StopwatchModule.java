/*
 * A stopwatch on the HUD: one key starts and stops it, another resets it. Stopped time is kept in
 * elapsed; while running, the time since the last start is added on top.
 */
package neutron.core.module.mods.stopwatch;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Start/stop/reset timer. */
public final class StopwatchModule extends HudElement {
    private final KeybindSetting toggleKey = register(new KeybindSetting("Start/Stop Key", 0, true));
    private final KeybindSetting resetKey = register(new KeybindSetting("Reset Key", 0, true));
    private final HudFormat format = new HudFormat(this, "Stopwatch", "{value}");
    private long elapsed;
    /** System.nanoTime of the last start, or -1 while stopped. */
    private long started = -1;

    public StopwatchModule(GameAccess game) {
        super(game, "Stopwatch", "A stopwatch you start, stop and reset with keys.", Category.HUD,
                50, 10, HudLayout.Anchor.TOP, 0, 72, 0xFFFFFFFF);
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (keyCode == toggleKey.get()) {
            if (started < 0) started = System.nanoTime();
            else {
                elapsed += System.nanoTime() - started;
                started = -1;
            }
        } else if (keyCode == resetKey.get()) {
            elapsed = 0;
            if (started >= 0) started = System.nanoTime();
        }
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        long nanos = elapsed + (started < 0 ? 0 : System.nanoTime() - started);
        long centis = nanos / 10_000_000L;
        String value = String.format("%d:%02d.%02d", centis / 6000, centis / 100 % 60, centis % 100);
        drawSingleValue(r, screenWidth, screenHeight, boxWidth.getFloat(), format, color(), format.line(value));
    }
}

/*
 * Custom Crosshair: draws a crosshair of four arms around a gap, with an optional centre dot, in a
 * colour, length, thickness and gap of its own; the gap widens while the player moves if Dynamic is
 * on. On the modern releases the adapter's ReticleAccess hands the module's renderer the canvas in
 * place of the game's crosshair; in third person it draws only if set to. Disabling withdraws it.
 */
package neutron.core.module.mods.customcrosshair;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.ReticleAccess;

public final class CustomCrosshairModule extends Module {
    private final ColorSetting color = register(new ColorSetting("Color", 0xFFFFFFFF));
    private final NumberSetting length = register(new NumberSetting("Length", 1, 10, 0.5, 4));
    private final NumberSetting thickness = register(new NumberSetting("Thickness", 0.5, 4, 0.5, 1));
    private final NumberSetting gap = register(new NumberSetting("Gap", 0, 8, 0.5, 2));
    private final BoolSetting dot = register(new BoolSetting("Dot", false));
    private final BoolSetting dynamic = register(new BoolSetting("Dynamic", false));
    private final BoolSetting thirdPerson = register(new BoolSetting("Third Person", false));
    private final ReticleAccess reticle;

    public CustomCrosshairModule(GameAccess game) {
        super(game, "Custom Crosshair", "Draw a crosshair of your own.", Category.HUD);
        reticle = game.feature(ReticleAccess.class).orElseThrow();
    }

    @Override protected void onEnable() { reticle.setRenderer(this::draw); }

    @Override protected void onDisable() { reticle.setRenderer(null); }

    private boolean draw(Canvas canvas, Frame frame, boolean third, boolean moving) {
        if (third && !thirdPerson.isOn()) return false;
        float cx = frame.guiWidth() / 2f, cy = frame.guiHeight() / 2f;
        float t = thickness.getFloat(), half = t / 2, arm = length.getFloat();
        float g = gap.getFloat() + (dynamic.isOn() && moving ? 2 : 0);
        int argb = color.argb();
        canvas.rect(cx - half, cy - g - arm, t, arm, argb);
        canvas.rect(cx - half, cy + g, t, arm, argb);
        canvas.rect(cx - g - arm, cy - half, arm, t, argb);
        canvas.rect(cx + g, cy - half, arm, t, argb);
        if (dot.isOn()) canvas.rect(cx - half, cy - half, t, t, argb);
        return true;
    }
}

/*
 * Menu Blur: blurs the world behind menus, with a tint and an opacity. Blur ClickGUI, which the
 * click GUI's Interface page shows, chooses whether the click GUI is blurred too. On 1.8.9 the
 * click GUI calls behindClickGui before it draws, which runs GaussianBlur over the frame; on the
 * modern releases a WorldPostFrames listener sets the adapter's world blur and menu blend each
 * world frame from the open screen.
 */
package neutron.core.module.mods.menublur;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;
import neutron.spi.port.WorldPostInputs;

public final class MenuBlurModule extends Module {
    private final BoolSetting clickGui = register(new BoolSetting("Blur ClickGUI", true));
    private final NumberSetting radius = register(new NumberSetting("Radius", 1, GaussianKernel.MAX_RADIUS, 1, 8));
    private final NumberSetting opacity = register(new NumberSetting("Opacity", 0, 1, 0.05, 1));
    private final ColorSetting tint = register(new ColorSetting("Tint", 0x40000000));
    /** The adapter's post-effect ports on the modern releases; null on 1.8.9. */
    private final WorldPostEffects effects;
    private final WorldPostFrames frames;
    private final WorldPostInputs inputs;
    private final Runnable frame = this::frame;
    private GaussianBlur blur;

    public MenuBlurModule(GameAccess game) {
        super(game, "Menu Blur", "Blur the world behind menus.", Category.RENDER);
        effects = game.feature(WorldPostEffects.class).orElse(null);
        frames = game.feature(WorldPostFrames.class).orElse(null);
        inputs = game.feature(WorldPostInputs.class).orElse(null);
    }

    @Override protected void onEnable() {
        if (frames != null) frames.add(frame);
    }

    @Override protected void onDisable() {
        if (frames != null) {
            frames.remove(frame);
            effects.blurWorld(0);
            effects.menuBlend(0, 0);
        } else if (blur != null) {
            blur.close();
            blur = null;
        }
    }

    /** A menu is open and, when it is the click GUI, Blur ClickGUI is on. */
    private boolean blurs(boolean menuOpen) {
        return menuOpen && (!game.isClickGuiOpen() || clickGui.isOn());
    }

    private void frame() {
        boolean on = blurs(inputs.screen() != null);
        effects.blurWorld(on ? radius.getFloat() : 0);
        effects.menuBlend(on ? opacity.getFloat() : 0, tint.argb());
    }

    /** Blurs the 1.8.9 frame under the click GUI; the click GUI calls it before it draws. */
    public void behindClickGui() {
        if (!isEnabled() || frames != null || !blurs(true)) return;
        if (blur == null) blur = new GaussianBlur();
        blur.draw(radius.get().intValue(), opacity.getFloat(), tint.argb());
    }
}

/*
 * Glint Colorizer: the enchantment glint's colour (its own for armor, or a cycling chroma), speed,
 * size and visibility. On the modern releases the adapter's G2mGlint takes the style, whose colour
 * replaces the game's or multiplies it by Blend; where the adapter also serves the foil shader
 * ports, the colour goes to FoilTintAccess (Replace) or FoilColorAccess (Multiply) as well.
 * Disabling withdraws all of them.
 */
package neutron.core.module.mods.glintcolorizer;

import java.awt.Color;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.FoilColorAccess;
import neutron.spi.port.FoilTintAccess;
import neutron.spi.port.G2mGlint;

public final class GlintColorizerModule extends Module {
    private final ColorSetting color = register(new ColorSetting("Color", 0xFF8040FF));
    private final ColorSetting armorColor = register(new ColorSetting("Armor Color", 0xFF8040FF));
    private final BoolSetting chroma = register(new BoolSetting("Chroma", false));
    private final ModeSetting blend = register(new ModeSetting("Blend", new String[] {"Replace", "Multiply"}, "Replace"));
    private final NumberSetting speed = register(new NumberSetting("Speed", 0, 4, 0.1, 1));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.25, 4, 0.05, 1));
    private final BoolSetting visible = register(new BoolSetting("Visible", true));
    private final G2mGlint glint;
    private final FoilTintAccess tint;
    private final FoilColorAccess multiply;

    public GlintColorizerModule(GameAccess game) {
        super(game, "Glint Colorizer", "Change the colour, speed and size of the enchantment glint.", Category.RENDER);
        glint = game.feature(G2mGlint.class).orElseThrow();
        tint = game.feature(FoilTintAccess.class).orElse(null);
        multiply = game.feature(FoilColorAccess.class).orElse(null);
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    /** The chosen colour as RGB; chroma goes round the hues every four seconds. */
    private int rgb(boolean armor, long nanos) {
        if (chroma.isOn()) return Color.HSBtoRGB(nanos % 4_000_000_000L / 4e9F, 1, 1) & 0xFFFFFF;
        return (armor ? armorColor : color).argb() & 0xFFFFFF;
    }

    private static int times(int a, int b) {
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) rgb |= ((a >> shift & 255) * (b >> shift & 255) / 255) << shift;
        return rgb;
    }

    @Override protected void onEnable() {
        boolean replace = blend.get().equals("Replace");
        double speedValue = speed.getDouble(), scaleValue = scale.getDouble();
        boolean shown = visible.isOn();
        glint.setStyle(new G2mGlint.Style() {
            @Override public double speed() { return speedValue; }
            @Override public double scale() { return scaleValue; }
            @Override public boolean visible() { return shown; }
            @Override public int color(boolean armor, int vanilla, long nanos) {
                int chosen = rgb(armor, nanos);
                return replace ? vanilla & 0xFF000000 | chosen : vanilla & 0xFF000000 | times(vanilla, chosen);
            }
        });
        if (tint != null) tint.setFoilTint(replace ? this::rgb : null);
        if (multiply != null) multiply.setFoilColor(replace ? null : this::rgb);
    }

    @Override protected void onDisable() {
        glint.setStyle(null);
        if (tint != null) tint.setFoilTint(null);
        if (multiply != null) multiply.setFoilColor(null);
    }
}

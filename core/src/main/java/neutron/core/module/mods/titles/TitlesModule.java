/*
 * Restyles the title and subtitle lines through the game's title port: the policy its settings
 * make is handed over when the module is enabled or a setting changes, and withdrawn when it is
 * disabled, which gives the game's titles back.
 */
package neutron.core.module.mods.titles;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.TitleStyleAccess;

/** Size, position and shadow of titles, and whether the subtitle shows. */
public final class TitlesModule extends Module {
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.25, 2, 0.05, 1));
    private final NumberSetting offset = register(new NumberSetting("Offset", -100, 100, 1, 0));
    private final BoolSetting shadow = register(new BoolSetting("Shadow", true));
    private final BoolSetting subtitle = register(new BoolSetting("Subtitle", true));
    private final TitleStyleAccess port;

    public TitlesModule(GameAccess game) {
        super(game, "Titles", "Changes the size and position of titles.", Category.HUD);
        this.port = game.feature(TitleStyleAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        float size = scale.getFloat(), y = offset.getFloat();
        boolean shadowed = shadow.isOn(), subtitles = subtitle.isOn();
        port.policy(new TitleStyleAccess.Policy() {
            @Override public int color(boolean isSubtitle, int vanilla) { return isSubtitle && !subtitles ? 0 : vanilla; }
            @Override public float scale() { return size; }
            @Override public float offsetPixels() { return y; }
            @Override public boolean shadow() { return shadowed; }
        });
    }

    @Override
    protected void onDisable() {
        port.policy(null);
    }
}

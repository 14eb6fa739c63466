/*
 * Restyles the name tags above entities through the game's name-tag port: the policy its settings
 * make is handed over when the module is enabled or a setting changes, and withdrawn when it is
 * disabled, which restores vanilla name tags.
 */
package neutron.core.module.mods.nametag;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.NametagAccess;

/** Own tag, size, background, shadow and score line of name tags. */
public final class NametagModule extends Module {
    private final BoolSetting own = register(new BoolSetting("Show Own", false));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 2, 0.05, 1));
    private final NumberSetting background = register(new NumberSetting("Background", 0, 1, 0.05, 0.25));
    private final BoolSetting shadow = register(new BoolSetting("Shadow", false));
    private final BoolSetting score = register(new BoolSetting("Score", true));
    private final NametagAccess port;

    public NametagModule(GameAccess game) {
        super(game, "Nametag", "Changes how name tags are drawn.", Category.RENDER);
        this.port = game.feature(NametagAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        boolean showOwn = own.isOn(), shadowed = shadow.isOn(), scores = score.isOn();
        float size = scale.getFloat(), opacity = background.getFloat();
        port.policy(new NametagAccess.Policy() {
            @Override public boolean visible(boolean isOwn, boolean vanilla) { return isOwn ? showOwn : vanilla; }
            @Override public int color(int vanilla) { return vanilla; }
            @Override public float scale(float vanilla) { return vanilla * size; }
            @Override public float background(float vanilla) { return opacity; }
            @Override public boolean shadow(boolean vanilla) { return shadowed; }
            @Override public boolean score(boolean vanilla) { return vanilla && scores; }
        });
    }

    @Override
    protected void onDisable() {
        port.policy(null);
    }
}

/*
 * Restyles the tab list through the game's tab port: the policy its settings make is handed over
 * when the module is enabled or a setting changes, and withdrawn when it is disabled, which gives
 * the game's tab list back. Numeric Ping draws each latency as a number coloured by how high it is,
 * in place of the game's icon, in the client's own font while the UI's font family is Neutron.
 */
package neutron.core.module.mods.tab;

import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.TabStyleAccess;

/** Scale, header, footer, heads, background and ping column of the tab list. */
public final class TabModule extends Module {
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 1.5, 0.05, 1));
    private final BoolSetting header = register(new BoolSetting("Header", true));
    private final BoolSetting footer = register(new BoolSetting("Footer", true));
    private final BoolSetting heads = register(new BoolSetting("Heads", true));
    private final ColorSetting background = register(new ColorSetting("Background", 0x80000000));
    private final BoolSetting numericPing = register(new BoolSetting("Numeric Ping", true));
    private final BoolSetting shadow = register(new BoolSetting("Shadow", true));
    private final TabStyleAccess port;
    /** The UI's chosen font family (Font module). */
    private final Supplier<String> family;

    public TabModule(GameAccess game, Supplier<String> family) {
        super(game, "Tab", "Changes how the player list is drawn.", Category.HUD);
        this.port = game.feature(TabStyleAccess.class).orElseThrow();
        this.family = family;
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        float size = scale.getFloat();
        boolean showHeader = header.isOn(), showFooter = footer.isOn(), showHeads = heads.isOn();
        boolean numbers = numericPing.isOn(), shadowed = shadow.isOn();
        int color = background.argb();
        port.policy(new TabStyleAccess.Policy() {
            @Override public boolean header() { return showHeader; }
            @Override public boolean footer() { return showFooter; }
            @Override public boolean allowHeads() { return showHeads; }
            @Override public int background(int vanilla) { return color; }
            @Override public float scale() { return size; }
            @Override public int layoutWidth(int original) { return Math.round(original / size); }
            @Override public int pingWidth(int vanilla, int[] latencies, ToIntFunction<String> width) {
                if (!numbers) return vanilla;
                int widest = 0;
                for (int ms : latencies) widest = Math.max(widest, width.applyAsInt(latency(ms)));
                return widest + 4;
            }
            @Override public boolean neutronFont() { return "Neutron".equals(family.get()); }
            @Override public String latency(int ms) { return numbers ? ms + "ms" : null; }
            @Override public int latencyColor(int ms) {
                return ms < 150 ? 0xFF55FF55 : ms < 300 ? 0xFFFFFF55 : 0xFFFF5555;
            }
            @Override public boolean shadow() { return shadowed; }
        });
    }

    @Override
    protected void onDisable() {
        port.policy(null);
    }
}

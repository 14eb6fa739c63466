/*
 * Restyles the debug screen's text rows through the game's debug-rows port: the style its settings
 * make (which sides show, blank gaps kept or dropped, colours and shadow) is handed over when the
 * module is enabled or a setting changes, and withdrawn when it is disabled, which gives the game's
 * drawing back.
 */
package neutron.core.module.mods.f3display;

import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.DebugRowsAccess;

/** Sides, gaps, colours and shadow of the debug screen's rows. */
public final class F3DisplayModule extends Module {
    private final BoolSetting left = register(new BoolSetting("Left Side", true));
    private final BoolSetting right = register(new BoolSetting("Right Side", true));
    private final BoolSetting compact = register(new BoolSetting("Compact", false));
    private final ColorSetting background = register(new ColorSetting("Background", 0x90505050));
    private final ColorSetting label = register(new ColorSetting("Label Color", 0xFFFFFFFF));
    private final ColorSetting value = register(new ColorSetting("Value Color", 0xFFE0E0E0));
    private final BoolSetting shadow = register(new BoolSetting("Shadow", false));
    private final DebugRowsAccess port;

    public F3DisplayModule(GameAccess game) {
        super(game, "F3 Display", "Changes which debug rows show and how they look.", Category.HUD);
        this.port = game.feature(DebugRowsAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        boolean showLeft = left.isOn(), showRight = right.isOn(), dropGaps = compact.isOn(), shadowed = shadow.isOn();
        int back = background.argb(), labels = label.argb(), values = value.argb();
        port.setStyle(new DebugRowsAccess.Style() {
            @Override public List<String> rows(List<String> rows, boolean isRight) {
                if (!(isRight ? showRight : showLeft)) return List.of();
                if (!dropGaps) return rows;
                List<String> kept = new ArrayList<>();
                for (String row : rows) if (row != null && !row.isEmpty()) kept.add(row);
                return kept;
            }
            @Override public int background() { return back; }
            @Override public int labelColor() { return labels; }
            @Override public int valueColor() { return values; }
            @Override public boolean shadow() { return shadowed; }
        });
    }

    @Override
    protected void onDisable() {
        port.setStyle(null);
    }
}

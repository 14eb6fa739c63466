/*
 * GUI Scale: separate scales for the HUD and for menus, 0 leaving the game's own. On the modern
 * releases both go to the G2mGuiScale port, which resizes the game when the wanted scale changes;
 * disabling hands back 0 and 0. On 1.8.9 the HUD scale applies while the game draws its HUD: the
 * pass enters it in ResolutionScale and every ScaledResolution built meanwhile reads it through
 * Bridge.guiScale; menus keep the game's scale there.
 */
package neutron.core.module.mods.guiscale;

import java.util.ArrayDeque;
import java.util.Deque;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.G2mGuiScale;

/** HUD and menu GUI scales. */
public final class GuiScaleModule extends Module {
    private final NumberSetting hud = register(new NumberSetting("HUD Scale", 0, 6, 1, 0));
    private NumberSetting menu;
    private final G2mGuiScale port;
    /** 1.8.9: the scale in force on each thread, and the HUD passes entered on the client thread. */
    private final ResolutionScale resolution = new ResolutionScale();
    private final Deque<Runnable> passes = new ArrayDeque<>();

    public GuiScaleModule(GameAccess game, G2mGuiScale port) {
        super(game, "GUI Scale", "Sets separate GUI scales for the HUD and for menus.", Category.RENDER);
        this.port = port;
        if (port == null) return;
        menu = register(new NumberSetting("Menu Scale", 0, 6, 1, 0));
        hud.onChange(this::apply);
        menu.onChange(this::apply);
    }

    /** 1.8.9: registers where ScaledResolution and the HUD pass are patched, and binds them to Bridge. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        if (!patched) {
            modules.reject("GUI Scale", "The GUI scale is not patched");
            return;
        }
        GuiScaleModule module = new GuiScaleModule(game, null);
        modules.register(module);
        Bridge.bindGuiScale(module.new HudPass());
    }

    private void apply() {
        if (isEnabled()) port.setScales((int) hud.getDouble(), (int) menu.getDouble());
    }

    @Override protected void onEnable() { if (port != null) apply(); }

    @Override protected void onDisable() { if (port != null) port.setScales(0, 0); }

    /** Bridge's side on 1.8.9; 0 leaves the game's scale. */
    final class HudPass implements Bridge.GuiScaleTarget {
        @Override public int scale(int vanilla) { return resolution.get(vanilla); }

        @Override public void enterHud() { passes.push(resolution.enter(isEnabled() ? (int) hud.getDouble() : 0)); }

        @Override public void exitHud() {
            Runnable restore = passes.poll();
            if (restore != null) restore.run();
        }
    }
}

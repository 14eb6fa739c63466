/*
 * Render Details: clouds, entity shadows, the held item's name above the hotbar and view bobbing,
 * each kept as the game has it or set here. On the modern releases they go through RenderDetails
 * to the adapter's RenderDetailsAccess; disabling hands back the game's own.
 */
package neutron.core.module.mods.renderdetails;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.Setting;

public final class RenderDetailsModule extends Module {
    private static final String[] SWITCH = {"Game", "Off", "On"};
    private final ModeSetting clouds = register(new ModeSetting("Clouds", new String[] {"Game", "Off", "Fast", "Fancy"}, "Game"));
    private final ModeSetting shadows = register(new ModeSetting("Entity Shadows", SWITCH, "Game"));
    private final ModeSetting tooltip = register(new ModeSetting("Item Name", SWITCH, "Game"));
    private final ModeSetting bobbing = register(new ModeSetting("View Bobbing", SWITCH, "Game"));
    private final RenderDetails details;

    public RenderDetailsModule(GameAccess game, RenderDetails details) {
        super(game, "Render Details", "Choose clouds, shadows, the item name and view bobbing.", Category.RENDER);
        this.details = details;
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    /** -1 for Game, then the mode's place after it. */
    private static int value(ModeSetting mode) {
        return mode.getModes().indexOf(mode.get()) - 1;
    }

    @Override protected void onEnable() {
        details.set(RenderDetails.CLOUDS, value(clouds), value(shadows), value(tooltip));
        details.set(RenderDetails.BOBBING, value(bobbing));
    }

    @Override protected void onDisable() {
        details.set(RenderDetails.CLOUDS, -1, -1, -1);
        details.set(RenderDetails.BOBBING, -1);
    }
}

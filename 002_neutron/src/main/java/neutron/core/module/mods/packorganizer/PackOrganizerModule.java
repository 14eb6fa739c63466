/*
 * Pack Organizer: sorts the pack selection screen's available packs by name or by how recently
 * they changed, and can hide incompatible ones. Each tick the PackOrganizerAccess port is handed the
 * sort and flag (it does nothing unless the pack screen is open); disabling restores the game's list.
 */
package neutron.core.module.mods.packorganizer;

import java.util.Locale;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.spi.port.PackOrganizerAccess;

/** Sorted and filtered resource pack list. */
public final class PackOrganizerModule extends Module {
    private final ModeSetting sort = register(new ModeSetting("Sort", new String[] {"Vanilla", "Name", "Recent"}, "Vanilla"));
    private final BoolSetting incompatible = register(new BoolSetting("Show Incompatible", true));
    private final PackOrganizerAccess port;

    public PackOrganizerModule(GameAccess game, PackOrganizerAccess port) {
        super(game, "Pack Organizer", "Sorts and filters the resource pack list.", Category.MISC);
        this.port = port;
    }

    @Override public void onTick() {
        port.update(PackOrganizerAccess.Sort.valueOf(sort.get().toUpperCase(Locale.ROOT)), incompatible.isOn());
    }

    @Override protected void onDisable() { port.restore(); }
}

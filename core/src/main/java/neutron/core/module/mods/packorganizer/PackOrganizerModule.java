/*
 * Pack Organizer: sorts the pack selection screen's available packs by name or by how recently
 * they changed, and can hide incompatible ones. Each tick the PackOrganizerAccess port is handed the
 * sort and flag (it does nothing unless the pack screen is open); disabling restores the game's list.
 * On 1.8.9 the available list's getList() hands its entries to Bridge.packList, and PackListView
 * gives them back in the chosen order.
 */
package neutron.core.module.mods.packorganizer;

import java.util.List;
import java.util.Locale;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.spi.port.PackOrganizerAccess;

/** Sorted and filtered resource pack list. */
public final class PackOrganizerModule extends Module {
    private final ModeSetting sort = register(new ModeSetting("Sort", new String[] {"Vanilla", "Name", "Recent"}, "Vanilla"));
    private final BoolSetting incompatible = register(new BoolSetting("Show Incompatible", true));
    private final PackOrganizerAccess port;
    /** 1.8.9: the pack screen's entries, and the view that orders them; null on the modern releases. */
    private final RenderAccess.Packs packs;
    private final PackListView view = new PackListView();

    public PackOrganizerModule(GameAccess game, PackOrganizerAccess port) {
        this(game, port, null);
    }

    private PackOrganizerModule(GameAccess game, PackOrganizerAccess port, RenderAccess.Packs packs) {
        super(game, "Pack Organizer", "Sorts and filters the resource pack list.", Category.MISC);
        this.port = port;
        this.packs = packs;
    }

    /** 1.8.9: registers where the pack list is patched, and binds it to Bridge. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        if (game.packs() == null || !patched) {
            modules.reject("Pack Organizer", "The pack list is not patched");
            return;
        }
        PackOrganizerModule module = new PackOrganizerModule(game, null, game.packs());
        modules.register(module);
        Bridge.bindPacks(module::project);
    }

    /** 1.8.9: the available list in the chosen order; any other list, or while disabled, as it is. */
    private synchronized List<?> project(List<?> entries, Object gui) {
        if (!isEnabled() || !packs.available(gui)) return entries;
        return view.project(entries, "", PackListView.Sort.valueOf(sort.get().toUpperCase(Locale.ROOT)),
                incompatible.isOn(), entry -> new PackListView.Pack(entry, packs.name(entry), packs.modified(entry),
                        packs.compatible(entry)));
    }

    @Override public void onTick() {
        if (port == null) return;
        port.update(PackOrganizerAccess.Sort.valueOf(sort.get().toUpperCase(Locale.ROOT)), incompatible.isOn());
    }

    @Override protected void onDisable() {
        if (port != null) port.restore();
    }
}

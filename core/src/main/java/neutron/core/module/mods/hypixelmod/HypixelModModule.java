/*
 * Hides server announcements in chat through the server's announcement filter: while enabled, the
 * system messages its settings pick (lobby join lines, Watchdog reports, and any message holding the
 * custom text) are hidden. Disabling hides nothing again.
 */
package neutron.core.module.mods.hypixelmod;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.HypixelAnnouncements;

/** Hidden server announcements. */
public final class HypixelModModule extends Module {
    private final BoolSetting lobbyJoins = register(new BoolSetting("Hide Lobby Joins", true));
    private final BoolSetting watchdog = register(new BoolSetting("Hide Watchdog", true));
    private final StringSetting custom = register(new StringSetting("Hide Containing", "", 100));
    private final HypixelAnnouncements port;

    public HypixelModModule(GameAccess game) {
        super(game, "Hypixel Mod", "Hides server announcements in chat.", Category.MISC);
        this.port = game.feature(HypixelAnnouncements.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        boolean joins = lobbyJoins.isOn(), reports = watchdog.isOn();
        String text = custom.get();
        port.filter(message -> joins && message.contains(" joined the lobby!")
                || reports && message.startsWith("[WATCHDOG ANNOUNCEMENT]")
                || !text.isEmpty() && message.contains(text));
    }

    @Override
    protected void onDisable() {
        port.filter(null);
    }
}

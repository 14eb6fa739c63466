/*
 * Sets the game's connection switches through its connections port: while enabled, outbound server
 * connections go through the SOCKS proxy the settings name (an empty host means none) and the
 * server blocklist is bypassed when chosen; each is handed over where the port reports support for
 * it. Disabling clears the proxy and ends the bypass.
 */
package neutron.core.module.mods.serverconnections;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.ServerConnections;

/** SOCKS proxy and blocklist bypass for server connections. */
public final class ServerConnectionsModule extends Module {
    private final StringSetting host = register(new StringSetting("Proxy Host", "", 253));
    private final NumberSetting port = register(new NumberSetting("Proxy Port", 1, 65535, 1, 1080));
    private final StringSetting username = register(new StringSetting("Username", "", 255));
    private final StringSetting password = register(new StringSetting("Password", "", 255, true, "", null));
    private final BoolSetting bypass = register(new BoolSetting("Bypass Blocklist", false));
    private final ServerConnections connections;

    public ServerConnectionsModule(GameAccess game) {
        super(game, "Server Connections", "Connects to servers through a SOCKS proxy and past the blocklist.",
                Category.MISC);
        this.connections = game.feature(ServerConnections.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        if (connections.supportsProxy())
            connections.proxy(host.get(), (int) port.getDouble(), username.get(), password.get());
        if (connections.supportsBlocklist()) connections.bypassBlocklist(bypass.isOn());
    }

    @Override
    protected void onDisable() {
        connections.proxy(null, 0, null, null);
        connections.bypassBlocklist(false);
    }
}

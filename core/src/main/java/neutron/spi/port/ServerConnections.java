/*
 * Connection switches: a SOCKS proxy route for outbound server connections and a bypass of the
 * game's server blocklist. available reads which of the two hooks are active; each switch works
 * only while its support is reported.
 */
package neutron.spi.port;

import neutron.spi.HookInstaller;

public interface ServerConnections {
    boolean available(HookInstaller installer);

    boolean supportsProxy();

    boolean supportsBlocklist();

    void proxy(String host, int port, String username, String password);

    void bypassBlocklist(boolean enabled);
}

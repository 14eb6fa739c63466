/*
 * Starts and stops the legacy 1.8.9 core rather than handing out a version adapter. start refuses
 * any other release, opens a session publication when one is requested, and passes the host's
 * instrumentation, client class and class-defining hook to LegacyCore; stop shuts that core down.
 */
package neutron.adapter.legacy189;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import neutron.core.adapter.session.SessionPublication;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.LegacyLifecycle;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

public final class LegacyFactory implements AdapterFactory, LegacyLifecycle {
    public int spiVersion() { return 1; }
    public void start(Host host, String configPath) throws Exception {
        if (!"1.8.9".equals(host.releaseId()))
            throw new IllegalArgumentException("Legacy provider cannot run Minecraft " + host.releaseId());
        SessionPublication publication = null;
        // A publication is opened only when a non-empty config path is given and a
        // session-request.json file sits in the same directory; otherwise null is passed on.
        if (configPath != null && !configPath.isEmpty()) {
            Path config = Paths.get(configPath).toAbsolutePath();
            if (Files.exists(config.resolveSibling("session-request.json")))
                publication = SessionPublication.open(host, config);
        }
        LegacyCore.start(host.instrumentation(), host.clientClass(),
                bytes -> host.defineGameClass(null, bytes), configPath, publication);
    }
    public void stop() throws Exception { LegacyCore.stop(); }
    public VersionAdapter open(Host host, NameResolver names) {
        // This factory is driven only through start and stop, so open always throws.
        throw new UnsupportedOperationException("Use the 1.8.9 factory's LegacyLifecycle");
    }
}

/*
 * Builds the version adapter for releases 26.2 and 26.3. It rejects any other release, uses
 * Fabric-style names for the fabric and quilt loaders and the supplied resolver for any other
 * loader, and requires that resolver's namespace to equal the host's. It then creates the game
 * access and, on the client thread, the input, the release backends and the session; when the
 * session cannot be built, the backends already built are closed.
 */
package neutron.adapter.mc262;

import java.util.Set;

import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.mc262.game.Mc262Game;
import neutron.adapter.mc262.game.Mc262Session;
import neutron.adapter.mc262.game.ReleaseBackends;
import neutron.adapter.mc262.hooks.Mc262Backends;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

/** Version adapter factory for releases 26.2 and 26.3. */
public final class Mc262Factory implements AdapterFactory {
    private static final Set<String> RELEASES = Set.of("26.2", "26.3");

    @Override
    public int spiVersion() {
        return 1;
    }

    @Override
    public VersionAdapter open(Host host, NameResolver suppliedNames) throws Exception {
        if (!RELEASES.contains(host.releaseId())) {
            throw new IllegalArgumentException("Unexpected release " + host.releaseId());
        }
        NameResolver names = switch (host.loader()) {
            case "fabric", "quilt" -> FabricNames.open(host.releaseId(), host.clientClass(),
                    getClass().getClassLoader());
            default -> suppliedNames;
        };
        if (!host.namespace().equals(names.namespace())) {
            throw new IllegalArgumentException("Unexpected 26.2 adapter identity "
                    + host.releaseId() + "/" + names.namespace());
        }
        Mc262Game game = new Mc262Game(host, names);
        return Mc262Session.onClient(game.clientThread(), () -> {
            ModernInput input = new ModernInput(host, names);
            ReleaseBackends release = new Mc262Backends(host, names, game, input);
            // A failed session closes the backends; a failure while closing is added as
            // suppressed, so the original failure is the one that propagates.
            try {
                return new Mc262Session(host, names, game, input, release);
            } catch (Exception | Error failure) {
                try {
                    release.close();
                } catch (Exception cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        });
    }
}

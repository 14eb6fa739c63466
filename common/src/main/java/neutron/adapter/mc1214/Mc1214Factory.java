/*
 * Builds the version adapter for release 1.21.4. It rejects any other release, and it uses
 * Fabric-style names for the fabric and quilt loaders and the supplied resolver for any other
 * loader. That resolver's namespace must equal the host's. It then creates the game access and
 * passes that object's scheduler to Mc1214Session.onClient, together with a task that builds the
 * input, the backends and the session, and returns whatever that call returns.
 */
package neutron.adapter.mc1214;

import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.mc1214.game.Mc1214Game;
import neutron.adapter.mc1214.game.Mc1214Session;
import neutron.adapter.mc1214.game.ReleaseBackends;
import neutron.adapter.mc1214.hooks.Mc1214Backends;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

public final class Mc1214Factory implements AdapterFactory {
    @Override
    public int spiVersion() {
        return 1;
    }

    @Override
    public VersionAdapter open(Host host, NameResolver suppliedName) throws Exception {
        if (!"1.21.4".equals(host.releaseId())) {
            throw new IllegalArgumentException("Unexpected release " + host.releaseId());
        }
        NameResolver names = switch (host.loader()) {
            case "fabric", "quilt" -> FabricNames.open(host.releaseId(), host.clientClass(),
                    getClass().getClassLoader());
            default -> suppliedName;
        };
        if (!host.namespace().equals(names.namespace())) {
            throw new IllegalArgumentException("Unexpected 1.21.4 adapter identity "
                    + host.releaseId() + "/" + names.namespace());
        }
        Mc1214Game game = new Mc1214Game(host, names);
        return Mc1214Session.onClient(game.clientThread(), () -> {
            ModernInput input = new ModernInput(host, names);
            ReleaseBackends release = new Mc1214Backends(host, names, game, input);
            // If building the session fails, the backends' renderer, which the session would
            // otherwise close, is closed here. A failure while closing is added as suppressed,
            // so the original failure is the one that propagates.
            try {
                return new Mc1214Session(host, names, game, input, release);
            } catch (Exception | Error failure) {
                try {
                    release.render().close();
                } catch (Exception cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        });
    }
}

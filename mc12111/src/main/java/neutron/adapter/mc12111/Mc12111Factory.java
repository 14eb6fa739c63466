/*
 * Builds the version adapter for release 1.21.11. It rejects any other release, and it uses
 * Fabric-style names for the fabric and quilt loaders and the supplied resolver for any other
 * loader. That resolver's namespace must equal the host's. It then creates the game access and
 * passes that object's scheduler to Mc12111Session.onClient, together with a task that builds the
 * input, the backends and the session, and returns whatever that call returns.
 */
package neutron.adapter.mc12111;

import java.lang.reflect.Constructor;

import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.mc12111.game.Mc12111Game;
import neutron.adapter.mc12111.game.Mc12111Session;
import neutron.adapter.mc12111.game.ReleaseBackends;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

/**
 * The backends receive their name context as constructor parameters. The
 * hierarchy is loaded inside {@code Mc12111Session.onClient}.
 */
public final class Mc12111Factory implements AdapterFactory {
    @Override
    public int spiVersion() {
        return 1;
    }

    @Override
    public VersionAdapter open(Host host, NameResolver suppliedName) throws Exception {
        if (!"1.21.11".equals(host.releaseId())) {
            throw new IllegalArgumentException("Unexpected release " + host.releaseId());
        }
        NameResolver names = switch (host.loader()) {
            case "fabric", "quilt" -> FabricNames.open(host.releaseId(), host.clientClass(),
                    getClass().getClassLoader());
            default -> suppliedName;
        };
        if (!host.namespace().equals(names.namespace())) {
            throw new IllegalArgumentException("Unexpected 1.21.11 adapter identity "
                    + host.releaseId() + "/" + names.namespace());
        }
        Mc12111Game game = new Mc12111Game(host, names);
        return Mc12111Session.onClient(game.clientThread(), () -> {
            ModernInput input = new ModernInput(host, names);
            // The backends class is looked up by name through this class's loader without being
            // initialised, checked to be a ReleaseBackends, and built through its four-argument
            // constructor. A missing class or constructor throws from inside the task.
            Constructor<? extends ReleaseBackends> constructor = Class.forName(
                    "neutron.adapter.mc12111.hooks.Mc12111Backends", false,
                    Mc12111Factory.class.getClassLoader()).asSubclass(ReleaseBackends.class)
                    .getConstructor(Host.class, NameResolver.class, Mc12111Game.class, ModernInput.class);
            ReleaseBackends release = constructor.newInstance(host, names, game, input);
            // If building the session fails, the backends already built are closed. Any failure
            // while closing is added as suppressed, so the original failure is the one that
            // propagates.
            try {
                return new Mc12111Session(host, names, game, input, release);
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

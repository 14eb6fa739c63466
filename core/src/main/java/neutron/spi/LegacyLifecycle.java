/*
 * Start and stop of an adapter that runs its own core instead of handing out a VersionAdapter,
 * as the 1.8.9 adapter does. start receives the agent's config path.
 */
package neutron.spi;

public interface LegacyLifecycle {
    void start(Host host, String configPath) throws Exception;

    void stop() throws Exception;
}

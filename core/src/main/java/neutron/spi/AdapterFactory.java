/*
 * Entry point of one release's adapter: reports the contract version it was built against and
 * opens a version adapter over the host with the given name resolver.
 */
package neutron.spi;

public interface AdapterFactory {
    int spiVersion();

    VersionAdapter open(Host host, NameResolver names) throws Exception;
}

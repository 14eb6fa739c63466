package neutron.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;

import neutron.adapter.symbols.TableNameResolver;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import org.junit.jupiter.api.Test;

/** The release, loader and namespace rules of each modern factory the start picks. */
class FactoryRulesTest {
    private static final List<String> RELEASES = List.of("1.20.1", "1.21.4", "1.21.11", "26.1", "26.2");

    private record TestHost(String releaseId, String loader, String namespace) implements Host {
        @Override public Class<?> clientClass() { return FactoryRulesTest.class; }
        @Override public Instrumentation instrumentation() { return null; }
        @Override public Class<?> defineGameClass(String name, byte[] bytes) { throw new UnsupportedOperationException(); }
        @Override public File configDir() { return null; }
        @Override public void log(String message, Throwable error) {}
    }

    private static AdapterFactory factory(String release) throws Exception {
        return (AdapterFactory) Class.forName(NeutronAgent.factory(release)).getDeclaredConstructor().newInstance();
    }

    private static TableNameResolver noNames(String release, String namespace) {
        return new TableNameResolver(release, namespace, Map.of());
    }

    @Test
    void eachFactoryRefusesAnotherRelease() throws Exception {
        for (String release : RELEASES) {
            AdapterFactory factory = factory(release);
            assertEquals(1, factory.spiVersion());
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> factory.open(new TestHost("1.19.2", "vanilla", "official"), noNames("1.19.2", "official")));
            assertTrue(refused.getMessage().contains("1.19.2"), release + ": " + refused.getMessage());
        }
    }

    @Test
    void namesOfAnotherNamespaceAreRefusedBeforeAnythingBinds() throws Exception {
        for (String release : RELEASES) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> factory(release).open(new TestHost(release, "vanilla", "official"), noNames(release, "named")));
            assertTrue(refused.getMessage().contains(release + "/named"), release + ": " + refused.getMessage());
        }
    }

    @Test
    void withoutTheGamesNamesOpeningReportsWhatCouldNotBind() throws Exception {
        for (String release : RELEASES) {
            assertThrows(UnresolvedSymbolException.class,
                    () -> factory(release).open(new TestHost(release, "vanilla", "official"), noNames(release, "official")),
                    release);
        }
    }

    @Test
    void fabricNamesNeedTheLoaderAndForgeOn1201NeedsItsSrgTable() throws Exception {
        for (String release : RELEASES) {
            assertThrows(ClassNotFoundException.class, () -> factory(release).open(
                    new TestHost(release, "fabric", "intermediary"), noNames(release, "intermediary")), release);
        }
        assertThrows(FileNotFoundException.class, () -> factory("1.20.1").open(
                new TestHost("1.20.1", "forge", "srg"), noNames("1.20.1", "official")));
    }
}

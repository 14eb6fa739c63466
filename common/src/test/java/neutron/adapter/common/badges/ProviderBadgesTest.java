/*
 * The first badge port request from another thread builds the badge adapter on the client thread,
 * where the accounts record the client's thread; here the build fails without a game, and its
 * failure is reported from that thread.
 */
package neutron.adapter.common.badges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import neutron.spi.ClientThread;
import neutron.spi.Host;
import neutron.spi.port.BadgePresence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderBadgesTest {
    @Test
    void firstRequestBuildsOnTheClientThread(@TempDir Path config) throws Exception {
        ExecutorService client = Executors.newSingleThreadExecutor(work -> new Thread(work, "client"));
        List<String> logged = new ArrayList<>();
        Host host = new Host() {
            public String releaseId() { return "1.21.4"; }
            public String loader() { return "vanilla"; }
            public String namespace() { return "official"; }
            public Class<?> clientClass() { return ProviderBadgesTest.class; }
            public Instrumentation instrumentation() { return null; }
            public Class<?> defineGameClass(String name, byte[] bytes) { return null; }
            public File configDir() { return config.toFile(); }
            public void log(String message, Throwable error) { logged.add(Thread.currentThread().getName()); }
        };
        ClientThread thread = new ClientThread() {
            public boolean isCurrent() { return Thread.currentThread().getName().equals("client"); }
            public Future<?> submit(Runnable work) { return client.submit(work); }
        };
        try {
            ProviderBadges badges = new ProviderBadges(host, null, new Object(), thread);
            assertTrue(badges.feature(BadgePresence.class).isEmpty());
            assertEquals(List.of("client"), logged);
        } finally {
            client.shutdown();
        }
    }
}

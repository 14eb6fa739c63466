/*
 * Creates the badge adapter lazily, on the client thread, the first time one of the four badge
 * ports is requested, then passes feature requests and profile lookups to it while it is
 * available. Only one attempt is made: any failure is logged, leaves the feature unavailable and
 * is never retried. A failure to bind accounts is logged without blocking the rest. close marks
 * the feature unavailable for good and returns the adapter's detach future.
 */
package neutron.adapter.common.badges;

import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import neutron.spi.ClientThread;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.HypixelTabRows;
import neutron.spi.port.HypixelTabStats;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.TierDisplayAccess;

public final class ProviderBadges {
    private final Host host; private final NameResolver names; private final Object client;
    private final ClientThread thread; private BadgeAdapter adapter;
    private boolean attempted, available;

    public ProviderBadges(Host host, NameResolver names, Object client,
                          ClientThread thread) {
        this.host = host; this.names = names; this.client = client; this.thread = thread;
    }

    public <T> Optional<T> feature(Class<T> port) {
        // Other ports return empty without triggering creation.
        if (port != BadgePresence.class && port != TierDisplayAccess.class
                && port != HypixelTabRows.class && port != HypixelTabStats.class) {
            return Optional.empty();
        }
        if (!attempted) {
            attempted = true;
            // The accounts take the thread that builds them for the client's, so the adapter is
            // built on the client thread.
            if (thread.isCurrent()) create();
            else try { thread.submit(this::create).get(); } catch (Exception | LinkageError error) {
                host.log("Badge presentation unavailable", error);
            }
        }
        return available ? adapter.feature(port) : Optional.empty();
    }

    private void create() {
        // The adapter resolves game classes through the client class's own loader.
        ClassLoader loader = host.clientClass().getClassLoader();
        try {
            // The config directory is created if it is missing before the adapter receives it.
            adapter = new BadgeAdapter(host.releaseId(), names, loader, client,
                    thread, Files.createDirectories(host.configDir().toPath()),
                    error -> host.log("Badge pack reload failed", error));
            try {
                // Account signing is optional: the adapter is still activated when this
                // constructor throws.
                adapter.accounts(new ModernBadgeAccounts(
                        host.releaseId(), names, loader, client));
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError error) {
                host.log("Badge account unavailable", error);
            }
            adapter.activate(host.instrumentation());
            // Set only after activate returns, so a failed activation leaves every call
            // returning empty or null.
            available = true;
        } catch (Exception | LinkageError error) {
            host.log("Badge presentation unavailable", error);
        }
    }

    public BadgeAdapter.RemoteOutfit remote(Object profile) {
        return available ? adapter.remote(profile) : null;
    }

    public BadgeAdapter.RemotePlayer remotePlayer(Object profile) {
        return available ? adapter.remotePlayer(profile) : null;
    }

    public LocalEmotes.Pose emotePose(BadgeAdapter.RemotePlayer badge, Object state) {
        return available ? adapter.emotePose(badge, state) : null;
    }

    public void finishClose() throws Exception {
        CompletableFuture<?> reload = close();
        // Expects detach to have completed already: a pending reload throws instead of being
        // waited for, and get rethrows a failed one.
        if (!reload.isDone()) throw new IllegalStateException("Badge removal reload pending");
        reload.get();
    }

    public CompletableFuture<?> close() throws Exception {
        available = false;
        // Setting attempted means a feature request after close never creates a new adapter.
        attempted = true;
        return adapter == null
                ? CompletableFuture.completedFuture(null) : adapter.detach();
    }
}

/*
 * One opened game session as the core sees it: game state, the client thread, input, screens,
 * drawing, hooks and optional feature ports. prepareClose starts work that must finish before
 * close, which tears the session down.
 */
package neutron.spi;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface VersionAdapter {
    GameAccess game();

    ClientThread clientThread();

    InputBackend input();

    ScreenFactory screens();

    RenderBackend render();

    HookInstaller hooks();

    /** The port of the given type, or empty when this session does not offer it. */
    <T> Optional<T> feature(Class<T> type);

    CompletableFuture<?> prepareClose() throws Exception;

    void close() throws Exception;
}

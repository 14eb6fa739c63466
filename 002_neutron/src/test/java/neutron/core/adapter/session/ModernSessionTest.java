package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import neutron.core.ui.InGameUi;
import neutron.spi.ClientThread;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.HookInstaller;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.CrosshairTargetAccess;
import org.junit.jupiter.api.Test;

class ModernSessionTest {
    private final List<String> calls = new ArrayList<>();
    private boolean menuOpen;
    private final java.util.Map<Class<?>, Object> ports = new java.util.HashMap<>();

    /** Records each call the session makes on a port interface. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : List.of(args)));
            if (method.getName().equals("isCurrent")) return menuOpen;
            if (method.getName().equals("prepareClose")) return CompletableFuture.completedFuture(null);
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == Optional.class) return Optional.empty();
            return null;
        }));
    }

    private final VersionAdapter adapter = new VersionAdapter() {
        @Override public GameAccess game() { return recorder(GameAccess.class); }
        @Override public ClientThread clientThread() { return recorder(ClientThread.class); }
        @Override public InputBackend input() { return recorder(InputBackend.class); }
        @Override public ScreenFactory screens() { return recorder(ScreenFactory.class); }
        @Override public RenderBackend render() { return recorder(RenderBackend.class); }
        @Override public HookInstaller hooks() { return recorder(HookInstaller.class); }
        @Override public <T> Optional<T> feature(Class<T> type) { return Optional.ofNullable(type.cast(ports.get(type))); }
        @Override public CompletableFuture<?> prepareClose() { calls.add("prepareClose"); return CompletableFuture.completedFuture(null); }
        @Override public void close() { calls.add("close"); }
    };

    private static Frame frame(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight) {
        return new Frame() {
            @Override public int pixelWidth() { return pixelWidth; }
            @Override public int pixelHeight() { return pixelHeight; }
            @Override public int guiWidth() { return guiWidth; }
            @Override public int guiHeight() { return guiHeight; }
        };
    }

    private ModernSession session() {
        return new ModernSession(adapter, game -> recorder(InGameUi.class));
    }

    @Test
    void eventsReachTheUiInGuiUnitsAndKeysFollowTheMenu() {
        SessionEvents events = session();
        events.hud(frame(1920, 1080, 960, 540));
        events.pointer(400, 300, 0, true);
        events.key(30, true, false);
        events.key(30, true, true);
        menuOpen = true;
        events.key(30, true, true);
        events.scroll(10, 10, -3);
        events.closed(ScreenKind.CLICK_GUI);
        assertEquals(List.of("renderHud[1920, 1080, 1.0]", "mouseClicked[200, 150, 0]", "onKeyPressed[30]",
                "keyTyped[\0, 30]", "mouseScrolled[5, 5, -1]", "onClickGuiClosed"),
                calls.stream().filter(call -> !call.startsWith("isCurrent")).toList());
    }

    /** The modules are built once the hooks that serve some of their ports are installed. */
    @Test
    void theStartInstallsTheHooksBeforeItBuildsTheUi() throws Exception {
        ModernSession.install(adapter, game -> {
            calls.add("ui");
            return recorder(InGameUi.class);
        });
        assertEquals(List.of("install", "ui"), calls.stream().map(call -> call.replaceAll("\\[.*", ""))
                .filter(call -> call.equals("install") || call.equals("ui")).toList());
    }

    @Test
    void theCoresHandlesAreAnsweredFromTheAdaptersPorts() {
        ModernSession session = session();
        assertNull(session.waila());
        ports.put(CrosshairTargetAccess.class, (CrosshairTargetAccess) () -> "Stone");
        assertEquals("Stone", session.waila().target());
    }

    @Test
    void closingFinishesTheAdapterThenRestoresAndFreesTheUi() throws Exception {
        ModernSession session = session();
        calls.clear();
        session.close();
        assertEquals(List.of("prepareClose", "restore", "close", "dispose"), calls);
    }

    /**
     * At the game's exit the client thread has stopped: restoring, which runs on it, fails at once,
     * and the close does not wait for the pending work that thread would finish; the config is saved.
     */
    @Test
    void aCloseAfterTheClientThreadStoppedEndsAndSavesTheConfig(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) {
        PortSession game = new PortSession();
        game.open(dir);
        game.pending = new CompletableFuture<>();
        game.hooks = new HookInstaller() {
            @Override public void install(SessionEvents events) {}
            @Override public boolean active(String id) { return false; }
            @Override public String unavailableReason(String id) { return null; }
            @Override public void restore() { throw new IllegalStateException("The client thread has stopped"); }
        };
        org.junit.jupiter.api.Assertions.assertThrows(IllegalStateException.class, () -> org.junit.jupiter.api.Assertions
                .assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), game.session::close));
        org.junit.jupiter.api.Assertions.assertTrue(java.nio.file.Files.exists(dir.resolve("config.json")));
    }
}

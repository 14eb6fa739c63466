package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import neutron.core.ui.InGameUi;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.port.CrosshairTargetAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModernSessionTest {
    private final PortSession game = new PortSession();
    private final List<String> calls = game.calls;

    private static Frame frame(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight) {
        return new Frame() {
            @Override public int pixelWidth() { return pixelWidth; }
            @Override public int pixelHeight() { return pixelHeight; }
            @Override public int guiWidth() { return guiWidth; }
            @Override public int guiHeight() { return guiHeight; }
        };
    }

    private ModernSession session() {
        return new ModernSession(game.adapter, access -> game.part(InGameUi.class));
    }

    @Test
    void eventsReachTheUiInGuiUnitsAndKeysFollowTheMenu() {
        SessionEvents events = session();
        events.hud(frame(1920, 1080, 960, 540));
        events.pointer(400, 300, 0, true);
        events.key(30, true, false);
        events.key(30, true, true);
        game.answers.put("isCurrent", true);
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
        ModernSession.install(game.adapter, access -> {
            calls.add("ui");
            return game.part(InGameUi.class);
        });
        assertEquals(List.of("install", "ui"), calls.stream().map(call -> call.replaceAll("\\[.*", ""))
                .filter(call -> call.equals("install") || call.equals("ui")).toList());
    }

    @Test
    void theCoresHandlesAreAnsweredFromTheAdaptersPorts() {
        ModernSession session = session();
        assertNull(session.waila());
        game.ports.put(CrosshairTargetAccess.class, (CrosshairTargetAccess) () -> "Stone");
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
    void aCloseAfterTheClientThreadStoppedEndsAndSavesTheConfig(@TempDir Path dir) {
        PortSession game = new PortSession();
        game.open(dir);
        game.pending = new CompletableFuture<>();
        game.parts.put(HookInstaller.class, new HookInstaller() {
            @Override public void install(SessionEvents events) {}
            @Override public boolean active(String id) { return false; }
            @Override public String unavailableReason(String id) { return null; }
            @Override public void restore() { throw new IllegalStateException("The client thread has stopped"); }
        });
        assertThrows(IllegalStateException.class,
                () -> assertTimeoutPreemptively(Duration.ofSeconds(5), game.session::close));
        assertTrue(Files.exists(dir.resolve("config.json")));
    }
}

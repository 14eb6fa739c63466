package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import neutron.core.ui.InGameUi;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.port.CrosshairTargetAccess;
import org.junit.jupiter.api.Test;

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
}

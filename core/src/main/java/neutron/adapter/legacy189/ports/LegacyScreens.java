/*
 * Opens, checks and closes two screen kinds: the click GUI always, and the replay screen only when
 * the game supplied a replay bridge at construction.
 */
package neutron.adapter.legacy189.ports;

import java.util.Objects;

import neutron.core.game.GameAccess;
import neutron.core.replay.spi.GameBridge;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;

/** Opens and closes the click GUI and, when a replay bridge exists, the replay screen. */
public final class LegacyScreens implements ScreenFactory {
    private final GameAccess game;
    private final GameBridge replay;

    public LegacyScreens(GameAccess game) {
        this.game = game;
        replay = game.replayBridge();
    }

    @Override
    public boolean supports(ScreenKind kind) {
        // && binds tighter than ||, so REPLAY is supported only when a bridge exists.
        return kind == ScreenKind.CLICK_GUI
                || kind == ScreenKind.REPLAY && replay != null;
    }

    @Override
    public void open(ScreenKind kind) {
        if (!supports(Objects.requireNonNull(kind))) throw new UnsupportedOperationException(kind.name());
        // Opening a screen that is already current does nothing.
        if (isCurrent(kind)) return;
        if (kind == ScreenKind.CLICK_GUI) game.openClickGui();
        else replay.openReplayScreen();
    }

    @Override
    public boolean isCurrent(ScreenKind kind) {
        if (kind == ScreenKind.CLICK_GUI) return game.isClickGuiOpen();
        return kind == ScreenKind.REPLAY && replay != null && replay.isReplayScreenOpen();
    }

    @Override
    public void closeIfCurrent(ScreenKind kind) {
        // Both kinds close through the same game call.
        if (isCurrent(kind)) game.closeScreen();
    }
}

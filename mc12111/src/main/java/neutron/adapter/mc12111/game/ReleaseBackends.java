/*
 * Release-specific backends a session draws on. Render and hooks are required, the bind and reset
 * callbacks default to no-ops, the feature lookup defaults to empty, and close tears everything
 * down.
 */
package neutron.adapter.mc12111.game;

import java.util.Optional;
import java.util.function.Consumer;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.RenderBackend;

public interface ReleaseBackends extends AutoCloseable {
    default void bindPlayback(ModernPlayback playback) {
    }

    default void bindBadges(ProviderBadges badges) {
    }

    default void onInputReset(Runnable reset) {
    }

    @Override
    void close() throws Exception;

    RenderBackend render();

    HookInstaller hooks();

    default <T> Optional<T> feature(Class<T> type) {
        return Optional.empty();
    }

    /**
     * ScreenEvents takes the gui and pixel sizes it scales pointer positions with from the Frame
     * passed to action.
     */
    void withFrame(Object guiGraphics, float tickDelta, Consumer<Frame> action);
}

/*
 * Declares what a release supplies to Mc262Session: its render and hook backends, frames for
 * drawing, and optional features and bindings with do-nothing defaults.
 */
package neutron.adapter.mc262.game;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.loader.fabric.FabricClientEvents;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.RenderBackend;

/** Release-specific backends the session takes rendering, hooks and features from. */
public interface ReleaseBackends extends AutoCloseable {
    @Override
    void close() throws Exception;

    RenderBackend render();

    HookInstaller hooks();

    /**
     * Consulted last in the session's feature chain; the default empty Optional leaves a type
     * unsupported.
     */
    default <T> Optional<T> feature(Class<T> type) {
        return Optional.empty();
    }

    /** Runs the action with a frame for the given owner and partial tick. */
    void withFrame(Object owner, float partialTick, Consumer<Frame> action);

    /**
     * The session calls both binders during construction, before it reads render and hooks.
     */
    default void bindPlayback(ModernPlayback playback) {}

    default void bindBadges(ProviderBadges badges) {}

    default void onInputReset(Runnable reset) {}

    void ownedScreenEvents(Supplier<?> screen, FabricClientEvents.Screen events);
}

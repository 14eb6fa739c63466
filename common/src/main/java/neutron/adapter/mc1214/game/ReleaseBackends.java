/*
 * Per-release services a session draws on. The render backend, hook backend and frame construction
 * are required. The binding callbacks, input-reset registration and feature lookup default to
 * doing nothing or finding nothing.
 */
package neutron.adapter.mc1214.game;

import java.util.Optional;
import java.util.function.Consumer;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.RenderBackend;

public interface ReleaseBackends {
    default void bindPlayback(ModernPlayback playback) {}
    default void bindBadges(ProviderBadges badges) {}
    default void onInputReset(Runnable reset) {}
    RenderBackend render(); HookInstaller hooks();
    default <T> Optional<T> feature(Class<T> type){return Optional.empty();}
    Frame frame(Object graphics,float partialTicks);
    /**
     * By default this builds the frame and runs the callback synchronously on the caller's thread.
     */
    default void withFrame(Object graphics,float partialTicks,Consumer<Frame> callback){callback.accept(frame(graphics,partialTicks));}
}

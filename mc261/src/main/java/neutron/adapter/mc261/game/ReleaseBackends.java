/*
 * Declares what a game release must supply to a session: a render backend, a native hook installer
 * and a way to build a Frame from the render context. Every other method has a default that does
 * nothing or reports nothing, so a release overrides only what it needs.
 */
package neutron.adapter.mc261.game;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.loader.fabric.FabricClientEvents;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.RenderBackend;

/** Release-specific render, hook and feature backends used by one session. */
public interface ReleaseBackends extends AutoCloseable {
	RenderBackend render();

	HookInstaller hooks();

	/**
	 * The default reports no extra features; the session asks this only after badges and the game
	 * have answered empty.
	 */
	default <T> Optional<T> feature(Class<T> type) { return Optional.empty(); }

	/**
	 * The default closes only the render backend, so an override that replaces it must close
	 * render itself.
	 */
	@Override default void close() throws Exception { render().close(); }

	/** Subscribe one host-owned screen draw callback. */
	default void ownedScreenEvents(Supplier<?> currentScreen,
		FabricClientEvents.Screen draw) {}

	/** Construct one frame from the native render context. */
	Frame frame(Object extractor, float partialTicks);

	/** Pass a frame for the native render context to the callback. */
	default void withFrame(Object extractor, float partialTicks, Consumer<Frame> callback) {
		// The default builds the frame on the calling thread and runs the callback once, right
		// away.
		callback.accept(frame(extractor, partialTicks));
	}

	/** Hand the session's playback to the backend. */
	default void bindPlayback(ModernPlayback playback) {}

	/** Hand the session's badge provider to the backend. */
	default void bindBadges(ProviderBadges badges) {}

	/** Register a callback run when input state must be reset. */
	default void onInputReset(Runnable reset) {}
}

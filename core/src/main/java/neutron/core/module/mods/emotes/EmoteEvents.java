/*
 * Static hand-off points for emote state: changed stores the local playback and notifies the
 * listener, and resolve asks the remote resolver for a player's playback by UUID.
 */
package neutron.core.module.mods.emotes;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import neutron.core.portable.emotes.EmotePlayback;

/** Shares emote state with a listener and a remote resolver. */
public final class EmoteEvents {

	private static volatile Consumer<EmotePlayback> listener;
	private static volatile Function<UUID, EmotePlayback> remoteResolver;
	private static volatile EmotePlayback local;

	private EmoteEvents() {}

	public static void setListener(Consumer<EmotePlayback> listener) {
		EmoteEvents.listener = listener;
	}

	public static void setRemoteResolver(Function<UUID, EmotePlayback> resolver) {
		EmoteEvents.remoteResolver = resolver;
	}

	/** Current local playback. */
	public static EmotePlayback local() {
		return local;
	}

	static void changed(EmotePlayback playback) {
		local = playback;
		// Each volatile field is read once into a local, so a concurrent setter cannot null it
		// between the check and the call.
		Consumer<EmotePlayback> callback = listener;
		if (callback != null) callback.accept(playback);
	}

	static EmotePlayback resolve(UUID uuid) {
		Function<UUID, EmotePlayback> resolver = remoteResolver;
		// Null when no resolver is set or the UUID is null.
		return resolver == null || uuid == null ? null : resolver.apply(uuid);
	}

	static boolean hasResolver() {
		return remoteResolver != null;
	}
}

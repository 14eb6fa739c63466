/*
 * The emote module's context on the modern releases, over the adapter's LocalEmotes port. capture
 * and movementKey ask the port; the port poses the local player itself each frame from the sampler
 * handed to it here, which samples the local playback EmotesModule publishes through EmoteEvents,
 * and poses other players from the badges' lookups, which sample theirs through pose.
 * The game's own camera follows the player there, so there is no terrain to refresh, and nothing
 * calls pose on a model.
 */
package neutron.core.module.mods.emotes;

import neutron.core.portable.emotes.EmotePlayback;
import neutron.spi.port.LocalEmotes;

/** Emote access through the adapter's port. */
public final class LocalEmoteAccess implements EmotesModule.Context {
	private final LocalEmotes port;

	public LocalEmoteAccess(LocalEmotes port) {
		this.port = port;
		port.sampler(() -> pose(EmoteEvents.local()));
	}

	/** The playback's pose now; null while none plays. */
	public static LocalEmotes.Pose pose(EmotePlayback playing) {
		long now = System.nanoTime();
		return playing == null || !playing.active(now) ? null : playing.emote.sample(now - playing.startNanos);
	}

	@Override
	public EmoteOrigin capture(boolean firstPerson) {
		LocalEmotes.Origin origin = port.capture();
		return origin == null ? null : new EmoteOrigin(origin.player, origin.world, origin.session, origin.mount,
			origin.x, origin.y, origin.z);
	}

	@Override
	public void refreshTerrain() {
	}

	@Override
	public void pose(Object biped, Object actor, EmotePlayback playback, long nanos) {
	}

	@Override
	public boolean movementKey(int code) {
		return port.movement(code);
	}
}

/*
 * Plays emotes on the local player. The wheel key opens the emote wheel, which NeutronUi draws in
 * place of the menu while wheelOpen is true; choose closes it and starts the picked emote when the
 * context can capture an origin. While an emote plays, each tick checks that it still runs, that
 * the player, world, session and mount are those it started with and that the player has not
 * moved away; a movement key press stops it at once. Every start and stop goes to EmoteEvents and
 * has the terrain refreshed for the camera. pose adds the playing emote to the player model the
 * game sets up.
 */
package neutron.core.module.mods.emotes;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;

/** The emote wheel and the local player's emote. */
public final class EmotesModule extends Module {

	/** What the module needs from the game; EmoteAccess answers it on 1.8.9. */
	public interface Context {
		/** Where an emote may start now, or null while it may not. */
		EmoteOrigin capture(boolean firstPerson) throws ReflectiveOperationException;

		/** Has the world renderer recompute its visible chunks after the camera changed. */
		void refreshTerrain();

		/** Adds the pose of the actor's playback at nanos to the biped model. */
		void pose(Object biped, Object actor, EmotePlayback playback, long nanos)
				throws ReflectiveOperationException;

		/** Whether the key code is bound to a movement key. */
		boolean movementKey(int code) throws IllegalAccessException;
	}

	/** Farthest the player may move from where the emote started, squared (half a block). */
	private static final double MAX_DRIFT_SQUARED = 0.25;

	private final KeybindSetting wheelKey = register(new KeybindSetting("Wheel Key", 0, true));
	private final Context context;
	private boolean wheelOpen;
	private EmotePlayback playing;
	private EmoteOrigin origin;

	public EmotesModule(GameAccess game, Context context) {
		super(game, "Emotes", "Plays emotes picked from a wheel.", Category.PLAYER);
		this.context = context;
	}

	/** True while the wheel replaces the menu screen. */
	public boolean wheelOpen() {
		return wheelOpen;
	}

	/**
	 * Closes the wheel and starts the emote; null only closes it. The screen is closed while the
	 * wheel still counts as open, so its close reaches wheelClosed rather than the menu.
	 */
	public void choose(Emote emote) {
		game.closeScreen();
		wheelOpen = false;
		if (emote == null) return;
		EmoteOrigin start = capture();
		if (start == null) return;
		origin = start;
		playing = new EmotePlayback(emote, System.nanoTime());
		EmoteEvents.changed(playing);
		context.refreshTerrain();
	}

	/** The wheel's screen was closed. */
	public void wheelClosed() {
		wheelOpen = false;
	}

	@Override
	public void onKeyPressed(int keyCode) {
		try {
			if (playing != null && context.movementKey(keyCode)) stop();
		} catch (IllegalAccessException failure) {
			throw new IllegalStateException(failure);
		}
		if (keyCode == wheelKey.get() && !game.isScreenOpen() && game.isInWorld()) {
			wheelOpen = true;
			game.openClickGui();
		}
	}

	@Override
	public void onTick() {
		if (playing == null) return;
		if (!playing.active(System.nanoTime())) {
			stop();
			return;
		}
		EmoteOrigin now = capture();
		if (now == null || now.player != origin.player || now.world != origin.world
				|| now.session != origin.session || now.mount != origin.mount
				|| drift(now) > MAX_DRIFT_SQUARED) stop();
	}

	/** Poses a biped the game just set up: the local player's emote, or a remote player's. */
	public void pose(Object biped, Object actor) {
		if (!isEnabled()) return;
		try {
			context.pose(biped, actor, playing, System.nanoTime());
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Could not pose the player model", failure);
		}
	}

	@Override
	protected void onDisable() {
		wheelOpen = false;
		if (playing != null) stop();
	}

	private double drift(EmoteOrigin now) {
		double dx = now.x - origin.x, dy = now.y - origin.y, dz = now.z - origin.z;
		return dx * dx + dy * dy + dz * dz;
	}

	private EmoteOrigin capture() {
		try {
			return context.capture(true);
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Could not read the player for emotes", failure);
		}
	}

	private void stop() {
		playing = null;
		origin = null;
		EmoteEvents.changed(null);
		context.refreshTerrain();
	}
}

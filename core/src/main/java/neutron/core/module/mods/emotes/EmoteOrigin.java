/*
 * Passes the captured player, world, session, mount and start coordinates straight to
 * LocalEmotes.Origin.
 */
package neutron.core.module.mods.emotes;

import neutron.spi.port.LocalEmotes;

/** Game state captured when an emote starts. */
final class EmoteOrigin extends LocalEmotes.Origin {

	EmoteOrigin(Object player, Object world, Object session, Object mount, double x, double y, double z) {
		super(player, world, session, mount, x, y, z);
	}
}

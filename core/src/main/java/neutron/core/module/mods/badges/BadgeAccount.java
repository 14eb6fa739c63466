/*
 * Sign-in account type for badges, with challenge validation delegated to the shared badge
 * service.
 */
package neutron.core.module.mods.badges;

import neutron.bridge.BadgeSessions;
import neutron.core.portable.badges.BadgeService;

/** Microsoft sign-in account for the Badges mod. */
public interface BadgeAccount extends BadgeSessions.Account {
    static boolean validChallenge(String raw) { return BadgeService.validChallenge(raw); }
}

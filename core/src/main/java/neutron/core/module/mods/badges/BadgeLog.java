/*
 * Sends badge diagnostics to a named log4j logger at info level, with a fixed prefix.
 */
package neutron.core.module.mods.badges;

import org.apache.logging.log4j.LogManager;

/** Log-only diagnostics for the Badges mod. */
final class BadgeLog { private BadgeLog() {}
    static void info(final String message) {
        LogManager.getLogger("Neutron Badges").info("[Neutron badges] " + message);
    }
}

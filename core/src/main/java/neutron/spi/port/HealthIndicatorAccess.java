/*
 * Draws a health label above players and mobs, and heart sprites for a HUD. The Policy picks which
 * entities get a label and what it shows, from health, maximum health and absorption; null removes
 * the labels.
 */
package neutron.spi.port;

import java.util.Locale;

import neutron.spi.Canvas;
import neutron.spi.HookInstaller;

public interface HealthIndicatorAccess {
    void policy(Policy policy);

    boolean available(HookInstaller hooks);

    /** Draws one heart sprite, 9 units wide, at x, y. */
    void heart(Canvas canvas, Heart heart, float x, float y);

    /**
     * Whether a scoreboard objective holds health: one drawn as hearts, or one whose name or title
     * says health ("health", "hp" or a heart sign).
     */
    static boolean healthObjective(boolean hearts, String name, String title) {
        if (hearts) return true;
        String text = (name + " " + title).toLowerCase(Locale.ROOT);
        return text.contains("health") || text.contains("\u2764") || text.matches("(?s).*\\bhp\\b.*");
    }

    interface Policy {
        boolean accepts(boolean player, boolean own);

        /** The label to draw, or null for none; health is NaN when unknown. */
        Label label(float health, float maximum, float absorption);
    }

    /** Text and ARGB colour of one label. */
    record Label(String text, int color) {
    }

    /** The heart sprites. */
    enum Heart { CONTAINER, FULL, HALF, ABSORBING_FULL, ABSORBING_HALF }
}

/*
 * Reads the player a target HUD shows: the nearest visible player within range, with its health,
 * and draws that player's face from its skin.
 */
package neutron.spi.port;

import neutron.spi.Canvas;

public interface TargetHudAccess {
    /** Null when no player qualifies or there is no world. */
    Target nearest(double range, boolean teammates);

    void face(Canvas canvas, Object skin, float x, float y, float size);

    /** One reading of an entity's health; health may be NaN when it is not known. */
    final class Target {
        public final Object actor;
        public final Object skin;
        public final String name;
        public final float health;
        public final float maximum;
        public final float absorption;

        public Target(Object actor, Object skin, String name, float health, float maximum,
                float absorption) {
            this.actor = actor;
            this.skin = skin;
            this.name = name;
            this.health = health;
            this.maximum = maximum;
            this.absorption = absorption;
        }
    }

    /**
     * Keeps the nearest player offered to consider within range. The local player, spectators and
     * invisible players never count, and teammates only when they are wanted.
     */
    final class Nearest {
        private final double rangeSquared;
        private final boolean teammates;
        private double best = Double.POSITIVE_INFINITY;
        public Object actor;
        public String name;

        public Nearest(double range, boolean teammates) {
            this.rangeSquared = range * range;
            this.teammates = teammates;
        }

        public void consider(Object candidate, String candidateName, double distanceSquared,
                boolean self, boolean teammate, boolean spectator, boolean invisible) {
            if (self || spectator || invisible || teammate && !teammates) return;
            // A player exactly at the range still counts; a farther or equally near later one
            // does not replace the one kept.
            if (distanceSquared > rangeSquared || distanceSquared >= best) return;
            best = distanceSquared;
            actor = candidate;
            name = candidateName;
        }
    }
}

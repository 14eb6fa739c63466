/*
 * One saved waypoint: a stable id, its number (counted apart for death points and others), its
 * position and whether it marks a death. Death points are named "Death N" and drawn red; others
 * are named "Waypoint N" and take a colour of their own from their number.
 */
package neutron.core.features.waypoints;

import java.awt.Color;

public final class Waypoint {
    /** Hue step between numbers, the golden ratio's fraction, so neighbours differ clearly. */
    private static final float HUE_STEP = 0.618034F;
    private static final int DEATH_COLOR = 0xFF4040;

    public final String id;
    public final int number;
    public final double x;
    public final double y;
    public final double z;
    public final boolean death;

    public Waypoint(String id, int number, double x, double y, double z, boolean death) {
        this.id = id;
        this.number = number;
        this.x = x;
        this.y = y;
        this.z = z;
        this.death = death;
    }

    public String name() {
        return (death ? "Death " : "Waypoint ") + number;
    }

    /** 0xRRGGBB. */
    public int color() {
        if (death) return DEATH_COLOR;
        float hue = (number - 1) * HUE_STEP;
        return Color.HSBtoRGB(hue - (float) Math.floor(hue), 0.65F, 1.0F) & 0xFFFFFF;
    }

    public double distanceSquared(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}

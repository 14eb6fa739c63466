/*
 * The emote wheel's layout: a ring around the screen centre with one sector per emote, the first
 * centred straight up and the rest following clockwise. The ring runs from 0.29 of the outer
 * radius to the outer radius, which is 0.35 of the smaller screen side. hit gives the slot under a
 * point, and none for the centre (Cancel) or outside the ring.
 */
package neutron.core.portable.emotes;

public final class EmoteSlot {
    /** Where the ring starts, as a share of the outer radius. */
    private static final double INNER = 0.29;
    private static final EmoteSlot[] SLOTS = new EmoteSlot[Emote.values().length];

    static {
        for (int i = 0; i < SLOTS.length; i++) SLOTS[i] = new EmoteSlot(i);
    }

    /** Position on the wheel, which Emote.byId turns into its emote. */
    public final int id;

    private EmoteSlot(int id) {
        this.id = id;
    }

    /** Outer radius of the ring in the same units as width and height. */
    public static float radius(int width, int height) {
        return Math.min(width, height) * 0.35F;
    }

    public static EmoteSlot hit(float mouseX, float mouseY, int width, int height) {
        double outer = radius(width, height);
        double dx = mouseX - width * 0.5, dy = mouseY - height * 0.5;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance < outer * INNER || distance > outer) return null;
        double arc = Math.PI * 2 / SLOTS.length;
        // Turning so sector 0 (centred at -π/2) starts at angle 0; screen y points down, so the
        // angle grows clockwise.
        double angle = Math.atan2(dy, dx) + Math.PI / 2 + arc / 2;
        return SLOTS[Math.floorMod((int) Math.floor(angle / arc), SLOTS.length)];
    }
}

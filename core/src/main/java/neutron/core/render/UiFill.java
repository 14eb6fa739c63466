/*
 * One analytic fill: a rounded rectangle in ARGB, optionally coloured by hue along its width or
 * cut down to a ring of ringWidth inside its edge. The radius is held between 0 and half the
 * shorter side, so a large radius such as 999 gives fully rounded ends.
 */
package neutron.core.render;

public final class UiFill {
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final float radius;
    public final int argb;
    public final boolean hue;
    public final boolean ring;
    public final float ringWidth;

    public UiFill(float left, float top, float width, float height, float radius, int argb, boolean hue,
                  boolean ring, float ringWidth) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.radius = Math.max(0f, Math.min(radius, Math.min(width, height) / 2f));
        this.argb = argb;
        this.hue = hue;
        this.ring = ring;
        this.ringWidth = ringWidth;
    }

    /** False for an empty box, a fully transparent colour or a ring without width. */
    public boolean drawable() {
        return width > 0f && height > 0f && (argb >>> 24) != 0 && (!ring || ringWidth > 0f);
    }
}

/*
 * One soft shadow: a black box of the given bounds whose edge fades out over blur, at the given
 * peak alpha.
 */
package neutron.core.render;

public final class UiShadow {
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final float blur;
    public final float alpha;

    public UiShadow(float x, float y, float width, float height, float blur, float alpha) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.blur = blur;
        this.alpha = alpha;
    }

    /** False for an empty box or a shadow without alpha. */
    public boolean drawable() {
        return width > 0f && height > 0f && alpha > 0f;
    }
}

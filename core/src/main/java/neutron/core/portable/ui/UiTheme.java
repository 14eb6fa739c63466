/*
 * The menu look the portable pages draw with: backdrop, window, tile and border colours, the
 * window and tile corner radii and the accent, all as the style holds them at the time it is made.
 */
package neutron.core.portable.ui;

public final class UiTheme {
    public final int scrim, window, tile, border;
    public final float windowRadius, tileRadius;
    public final int accent;

    public UiTheme(int scrim, int window, int tile, int border, float windowRadius, float tileRadius, int accent) {
        this.scrim = scrim;
        this.window = window;
        this.tile = tile;
        this.border = border;
        this.windowRadius = windowRadius;
        this.tileRadius = tileRadius;
        this.accent = accent;
    }
}

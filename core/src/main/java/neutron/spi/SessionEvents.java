/*
 * What the game reports to the core during a session: ticks, key bindings, typed text, pointer
 * buttons and scrolling in framebuffer pixels, HUD and screen frames to draw, closed screens and
 * finished resource reloads.
 */
package neutron.spi;

public interface SessionEvents {
    void tick();

    void key(int binding, boolean pressed, boolean repeat);

    void text(int codePoint);

    /** button is a mouse button number as Keys.mouseButton gives it. */
    void pointer(float x, float y, int button, boolean pressed);

    void scroll(float x, float y, double lines);

    void hud(Frame frame);

    /** A core screen of the given kind is drawn, with the pointer at x, y. */
    void screen(ScreenKind kind, Frame frame, float x, float y);

    void closed(ScreenKind kind);

    void resourcesReloaded();
}

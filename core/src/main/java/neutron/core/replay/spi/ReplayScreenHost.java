/*
 * Receives drawing, mouse, keyboard and close events for the replay screen once registered through
 * setReplayScreenHost.
 */
package neutron.core.replay.spi;

public interface ReplayScreenHost {
    void drawScreen(int mouseX, int mouseY, int scaledW, int scaledH, float partialTicks);

    void mouseClicked(int x, int y, int button);

    void mouseReleased(int x, int y, int button);

    void mouseInput(int width, int height);

    /**
     * On the modern releases: the pointer at x, y in GUI units on each frame of the screen, with
     * the wheel's notches when it turns (0 for none).
     */
    void mouseMoved(int x, int y, int wheel);

    boolean keyTyped(char keyChar, int keyCode);

    void screenClosed();
}

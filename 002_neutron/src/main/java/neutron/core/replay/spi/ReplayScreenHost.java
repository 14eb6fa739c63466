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

    boolean keyTyped(char keyChar, int keyCode);

    void screenClosed();
}

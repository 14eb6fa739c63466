/*
 * Defines the calls a game-version entrypoint makes into the in-game UI: ticks, key presses, HUD
 * and menu drawing, mouse input, menu close, resource reload and disposal.
 */
package neutron.core.ui;

/**
 * The contract between a game-version entrypoint and the in-game UI; {@link NeutronUi} implements it.
 */
public interface InGameUi {
    void onTick();
    void toggleModule(String name);
    void onKeyPressed(int keyCode);
    void renderHud(int framebufferWidth, int framebufferHeight, float partialTicks);
    void renderClickGui(int mouseX, int mouseY, int framebufferWidth, int framebufferHeight, float partialTicks);
    void mouseClicked(int mouseX, int mouseY, int button);
    void mouseReleased(int mouseX, int mouseY, int button);
    void mouseScrolled(int mouseX, int mouseY, int amount);
    boolean keyTyped(char typedChar, int keyCode);
    void onClickGuiClosed();
    /** Called on resource reload. Default no-op. */
    default void onResourceReload() {}
    void dispose();
}

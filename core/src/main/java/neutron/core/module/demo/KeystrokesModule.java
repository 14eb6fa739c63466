/*
 * Draws the movement keys W, A, S, D, the two mouse buttons and the space bar as a grid of key
 * plates, lighting a key while it is held. Key state is polled from the input backend the game serves.
 * Mouse presses reach the module as mouse bindings through onKeyPressed and are counted, so each
 * mouse key shows its clicks over the last second.
 */
package neutron.core.module.demo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.MousePressCounts;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;
import neutron.spi.InputBackend;
import neutron.spi.Keys;

/** Movement keys, mouse buttons and space bar, lit while held. */
public final class KeystrokesModule extends HudElement {
    private static final float KEY = 24f, GAP = 2f;
    /** LWJGL key codes of W, A, S, D and space. */
    private static final int W = 17, A = 30, S = 31, D = 32, SPACE = 57;

    private final MousePressCounts presses = new MousePressCounts();
    /** Press times of the last second per mouse button, and the counts already turned into times. */
    private final Deque<Long>[] recent = newQueues();
    private final long[] seen = new long[2];

    public KeystrokesModule(GameAccess game) {
        super(game, "Keystrokes", "Shows the movement keys and mouse buttons as they are pressed.",
                Category.HUD, 0, 60, HudLayout.Anchor.LEFT, 8, 0, 0xFFFFFFFF);
    }

    @SuppressWarnings("unchecked")
    private static Deque<Long>[] newQueues() {
        return new Deque[] {new ArrayDeque<Long>(), new ArrayDeque<Long>()};
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (Keys.isMouse(keyCode)) presses.observe(Keys.mouseButton(keyCode), true);
    }

    /** Clicks of a mouse button (0 or 1) over the last second. */
    int cps(int button) {
        long now = System.currentTimeMillis();
        long count = presses.count(button);
        Deque<Long> times = recent[button];
        for (; seen[button] < count; seen[button]++) times.addLast(now);
        while (!times.isEmpty() && now - times.peekFirst() >= 1000L) times.removeFirst();
        return times.size();
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        HudFont font = style.font(r, r.label);
        float width = 3 * KEY + 2 * GAP;
        float half = (width - GAP) / 2f;
        float height = 4 * KEY + 3 * GAP;
        placement.begin(screenWidth, screenHeight, width, height);
        try {
            key(r, font, "W", KEY + GAP, 0, KEY, KEY, keyDown(W));
            key(r, font, "A", 0, KEY + GAP, KEY, KEY, keyDown(A));
            key(r, font, "S", KEY + GAP, KEY + GAP, KEY, KEY, keyDown(S));
            key(r, font, "D", 2 * (KEY + GAP), KEY + GAP, KEY, KEY, keyDown(D));
            float mouseY = 2 * (KEY + GAP);
            key(r, font, cps(0) + " CPS", 0, mouseY, half, KEY, mouseDown(0));
            key(r, font, cps(1) + " CPS", half + GAP, mouseY, half, KEY, mouseDown(1));
            key(r, font, "\u2014", 0, 3 * (KEY + GAP), width, KEY, keyDown(SPACE));
        } finally { placement.end(); }
    }

    /** One key plate, filled with the text colour while held, its label centred. */
    private void key(Renderer r, HudFont font, String text, float x, float y, float w, float h,
                     boolean down) {
        style.plate(r, x, y, w, h, 1f);
        if (down) r.rounded(x, y, w, h, style.radius(), Theme.alpha(color(), 0.6f));
        style.label(r, font, text, x + (w - font.width(text)) / 2f, y + (h - font.drawHeight) / 2f,
                down ? 0xFF000000 : color(), 1f);
    }

    private boolean keyDown(int binding) {
        return game.feature(InputBackend.class).map(input -> input.down(binding)).orElse(false);
    }

    /** Mouse bindings run from -100, button 0. */
    private boolean mouseDown(int button) {
        return keyDown(button - 100);
    }
}

/*
 * Sample content of a HUD placement for the editor and the settings pane, drawn when the HUD has
 * no live bounds of its own. width and height are its natural size; draw scales it into whatever
 * box it is given. placeholder is the default: the placement's name on a plain plate.
 */
package neutron.core.ui.hud;

import neutron.spi.Canvas;

public abstract class HudPreview {
    private static final String FACE = "medium";
    private static final float SIZE = 14f, PAD_X = 8f, PAD_Y = 5f;

    public final float width;
    public final float height;

    protected HudPreview(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Draws the sample fitted to the given box. */
    public abstract void draw(Canvas canvas, float x, float y, float w, float h);

    public static HudPreview placeholder(Canvas measure, final String name) {
        float textWidth = measure.textWidth(FACE, SIZE, name);
        final float textHeight = measure.lineHeight(FACE, SIZE);
        return new HudPreview(textWidth + 2 * PAD_X, textHeight + 2 * PAD_Y) {
            @Override
            public void draw(Canvas canvas, float x, float y, float w, float h) {
                canvas.pushTransform(x, y, w / width, h / height, 0f);
                try {
                    canvas.rounded(0, 0, width, height, 6, 0xB8101010);
                    canvas.text(FACE, SIZE, name, PAD_X, PAD_Y, 0xFFFFFFFF, 0xFFFFFFFF);
                } finally {
                    canvas.popTransform();
                }
            }
        };
    }
}

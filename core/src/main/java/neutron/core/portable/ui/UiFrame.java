/*
 * One frame of portable UI drawing: the canvas it goes to and the size of the drawable area in
 * the frame's own units. scaled runs a drawing step inside a uniform scale, where the area shrinks
 * by the same factor; clipped runs one inside a clip rectangle. Both undo their state even when
 * the step throws. ellipsis and button are the small pieces the portable pages share.
 */
package neutron.core.portable.ui;

import java.util.function.Consumer;

import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

public final class UiFrame {
    public final Canvas canvas;
    public final float width, height;

    public UiFrame(Canvas canvas, float width, float height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
    }

    /** Draws with every unit scale framebuffer units wide; the frame covers width / scale. */
    public static void scaled(Canvas canvas, int width, int height, float scale, Consumer<UiFrame> draw) {
        canvas.pushTransform(0, 0, scale, scale, 0);
        try {
            draw.accept(new UiFrame(canvas, width / scale, height / scale));
        } finally {
            canvas.popTransform();
        }
    }

    public void clipped(PixelRect area, Runnable draw) {
        canvas.pushClip(area.x, area.y, area.width, area.height);
        try {
            draw.run();
        } finally {
            canvas.popClip();
        }
    }

    /** The text, or its longest prefix followed by "..." that fits; "" when not even that fits. */
    public String ellipsis(String face, float size, String text, float width) {
        if (canvas.textWidth(face, size, text) <= width) return text;
        for (int end = text.length() - 1; end > 0; end--) {
            if (Character.isLowSurrogate(text.charAt(end))) continue;
            String cut = text.substring(0, end) + "...";
            if (canvas.textWidth(face, size, cut) <= width) return cut;
        }
        return "";
    }

    /** A rounded text button; active ones take the accent, hovered ones lighten. */
    public void button(PixelRect b, String label, boolean hovered, boolean active, int accent, float opacity) {
        int fill = active ? Theme.alpha(accent, 0.18f) : hovered ? 0xFF2A2A2A : 0xFF202020;
        canvas.rounded(b.x, b.y, b.width, b.height, 6, Theme.fade(fill, opacity));
        canvas.ring(b.x, b.y, b.width, b.height, 6, 1, Theme.fade(active ? Theme.alpha(accent, 0.55f) : 0x14FFFFFF, opacity));
        String shown = ellipsis("medium", 13, label, b.width - 10);
        canvas.centeredTextY("medium", 13, shown, b.x + (b.width - canvas.textWidth("medium", 13, shown)) / 2,
                b.y + b.height / 2, Theme.fade(active ? accent : 0xFFFFFFFF, opacity));
    }
}

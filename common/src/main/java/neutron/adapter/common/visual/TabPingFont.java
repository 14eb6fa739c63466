/*
 * Measures and draws ping text in a bundled monospace face through the render backend. available
 * loads the font once to get the width of '0', and width multiplies that by the text length. draw
 * renders the text right-aligned inside a GUI frame. A failure while drawing zeroes the digit
 * width, so available reports false from then on.
 */
package neutron.adapter.common.visual;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.io.IOException;

import neutron.core.features.tab.TabStyle;
import neutron.core.render.FontAtlas;
import neutron.spi.Canvas;
import neutron.spi.Host;
import neutron.spi.RenderBackend;

/** Draws the tab ping column with the bundled monospace font. */
final class TabPingFont {
    private final RenderBackend render;
    private final Host host;
    private final ParticleHooks.GuiFrames frames;
    private float digitWidth;
    private boolean measured;

    TabPingFont(Host host, RenderBackend render, ParticleHooks.GuiFrames frames) {
        this.host = host;
        this.render = render;
        this.frames = frames;
    }

    boolean available() {
        // Measurement runs only on the first call, even when loading fails; after a failed load,
        // later calls see digitWidth as zero.
        if (!measured) {
            measured = true;
            try {
                Font font = FontAtlas
                        .load(TabStyle.class.getClassLoader(), "JetBrainsMono-Regular")
                        .deriveFont(8F);
                FontRenderContext context = new FontRenderContext(null, true, true);
                digitWidth = FontAtlas.width(FontAtlas.layout(font, context, new char[] {'0'}));
            } catch (IOException | FontFormatException unavailable) {
                return false;
            }
        }
        return digitWidth > 0;
    }

    int width(String text) {
        // Treats every character as wide as '0'; for example, a digit width of 4.8 and "123" give
        // ceil(14.4) = 15.
        return (int) Math.ceil(digitWidth * text.length());
    }

    boolean draw(Object gui, String text, float right, float y, int color,
                 boolean shadow, TabHooks.TabTransform transform) {
        // An array lets the callback set the result. It stays false when the frame has no size or
        // the callback never runs.
        boolean[] drawn = {false};
        try {
        frames.draw(gui, 0F, frame -> {
            if (frame.guiWidth() <= 0 || frame.guiHeight() <= 0) return;
            Canvas canvas = render.begin(frame);
            try {
                // Pixels per GUI unit on each axis, so the transform's offset and scale are
                // applied in pixel space.
                float sx = (float) frame.pixelWidth() / frame.guiWidth();
                float sy = (float) frame.pixelHeight() / frame.guiHeight();
                canvas.pushTransform(transform.x() * sx, transform.y() * sy,
                        transform.scale() * sx, transform.scale() * sy, 0F);
                try {
                    float x = right - canvas.textWidth("mono", 8F, text);
                    // The shadow is drawn first, one unit right and down, so the main text lands
                    // on top of it.
                    if (shadow) canvas.centeredTextY("mono", 8F, text, x + 1F, y + 5.5F, 0x66000000);
                    canvas.centeredTextY("mono", 8F, text, x, y + 4.5F, color);
                } finally {
                    canvas.popTransform();
                }
            } finally {
                render.end(canvas);
            }
            drawn[0] = true;
        });
        } catch (RuntimeException | LinkageError unavailable) {
            digitWidth = 0F;
            host.log("Neutron tab font unavailable", unavailable);
        }
        return drawn[0];
    }
}

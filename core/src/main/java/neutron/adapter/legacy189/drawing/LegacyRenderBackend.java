/*
 * Runs the legacy canvas frame lifecycle. begin creates the renderer on first use, with the game's
 * font for the "Minecraft" family, initialises it,
 * applies the chosen text family and hands out a fresh canvas; end closes the renderer frame and
 * expires that canvas. Only one frame may be open at a time, and resources can be invalidated only
 * between frames.
 */
package neutron.adapter.legacy189.drawing;

import java.util.Objects;

import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameText;
import neutron.spi.RenderBackend;

/** Owns the 1.8 legacy-GL renderer and presents an isolated draw frame. */
public final class LegacyRenderBackend implements RenderBackend {
    private final Theme theme;
    /** The game's font, or null where it could not be bound. */
    private final GameText text;
    /**
     * The image cache outlives canvases and renderers, so textures persist across frames until
     * invalidateResources clears them.
     */
    private final ImageTextures images = new ImageTextures(new GlImageTextures());
    private Renderer renderer;
    private LegacyCanvas active;
    private boolean closed;
    private String family = "Neutron";

    public LegacyRenderBackend(Theme theme, GameText text) {
        this.theme = Objects.requireNonNull(theme, "theme");
        this.text = text;
    }

    @Override
    public Canvas begin(Frame frame) {
        // A second begin before end, or any begin after close, throws.
        if (closed || active != null) throw new IllegalStateException("Cannot begin legacy frame");
        int width = frame.pixelWidth(), height = frame.pixelHeight();
        if (renderer == null) renderer = new Renderer(theme, text);
        // init and the family run on every begin, so a textFamily change takes effect at the next
        // frame.
        renderer.init();
        renderer.textFamily(family);
        LegacyCanvas canvas = new LegacyCanvas(renderer, images);
        renderer.begin(width, height);
        active = canvas;
        return canvas;
    }

    @Override
    public void end(Canvas canvas) {
        // Only the canvas from the open begin is accepted; ending it twice throws because active
        // is already null.
        if (active == null || canvas != active) throw new IllegalArgumentException("Foreign or expired canvas");
        renderer.end(); active.expire(); active = null;
    }

    @Override public void textFamily(String name) { family = Objects.requireNonNull(name); }

    @Override
    public void invalidateResources() {
        if (active != null) throw new IllegalStateException("Cannot invalidate during a frame");
        // Textures are deleted before the renderer is disposed, and the next begin creates a new
        // renderer.
        images.clear();
        if (renderer != null) { renderer.dispose(); renderer = null; }
    }

    @Override
    public void close() {
        // An open frame is ended first so invalidateResources does not throw on it.
        if (active != null) end(active);
        invalidateResources();
        closed = true;
    }
}

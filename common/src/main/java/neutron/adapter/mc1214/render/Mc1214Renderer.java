/*
 * Adapts the shared ModernRenderBackend to a GUI graphics object that the game supplies for each
 * draw call. A caller gets a GuiFrame from frame or withFrame and hands it to begin. The backend's
 * frame factory accepts only that pending frame and builds a GuiDraw that lives until end.
 * pending, current and draw are one piece of per-draw state: frames may not nest, end must receive
 * the canvas that begin returned, and end or close clears all three. Textures uploads images into
 * the game's texture manager through GuiBindings calls and gives each image its own render type.
 */
package neutron.adapter.mc1214.render;

import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.draw.DirectGuiShapes;
import neutron.adapter.common.draw.ModernGameText;
import neutron.adapter.common.draw.ModernRenderBackend;
import neutron.adapter.mc1214.game.Mc1214Game;
import neutron.core.render.TextureStore;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;

public final class Mc1214Renderer implements RenderBackend {

    /**
     * Holds the borrowed graphics only weakly, so a frame kept past its draw does not keep the
     * graphics object alive. Once that object is collected, graphics() fails with "expired
     * graphics" instead of drawing into it.
     */
    record GuiFrame(WeakReference<Object> borrowed, int pixelWidth, int pixelHeight, int guiWidth, int guiHeight,
            double scale, float partialTicks, boolean callerPose) implements Frame {
        Object graphics() {
            return Objects.requireNonNull(borrowed.get(), "expired graphics");
        }
    }

    private final Mc1214Game game;
    private final GuiBindings api;
    private final DirectGuiShapes shapes;
    private final ModernRenderBackend backend;
    private final TextureStore textures;
    /**
     * Set by the frame factory when backend.begin accepts the pending frame, and cleared in end.
     * It is non-null only while a canvas is open, which retire relies on before it flushes.
     */
    private GuiDraw draw;
    private Canvas current;
    private GuiFrame pending;
    /**
     * Runs in close before the backend and shapes are closed; the three-argument constructor
     * passes a no-op.
     */
    private final Runnable onClose;

    public Mc1214Renderer(Host host, NameResolver names, Mc1214Game game) throws ReflectiveOperationException {
        this(host, names, game, () -> { });
    }

    public Mc1214Renderer(Host host, NameResolver names, Mc1214Game game, Runnable onClose)
            throws ReflectiveOperationException {
        this.onClose = onClose;
        this.game = game;
        api = new GuiBindings(host, names);
        shapes = new DirectGuiShapes(host.clientClass().getClassLoader());
        // The texture manager is read from the game once, here, and every upload and release in
        // Textures shares it.
        Object manager = api.call(GuiMember.MANAGER, game.minecraft());
        textures = new Textures(manager);
        // The factory rejects any frame other than the one frame() last produced, so a frame from
        // another renderer or an earlier draw never reaches GuiDraw. The text binding is passed as
        // a supplier, so it is built when the backend asks for it, not here.
        backend = new ModernRenderBackend(game.assets(), textures, frame -> {
            if (frame instanceof GuiFrame gui && pending == frame) {
                return draw = new GuiDraw(api, gui, shapes);
            }
            throw new IllegalArgumentException("foreign frame");
        }, () -> ModernGameText.bind(new MemberBindings(host, names), game.minecraft(), host.releaseId()));
    }

    public Frame frame(Object graphics, float partialTicks) {
        return frame(graphics, partialTicks, false);
    }

    /**
     * Refuses to start while a canvas is open; a pending frame that was never begun is simply
     * replaced. Size and scale are sampled now, so a resize later in the draw is not seen by this
     * frame.
     */
    private Frame frame(Object graphics, float partialTicks, boolean callerPose) {
        if (current != null) throw new IllegalStateException("Nested GUI draw");
        var size = game.size();
        return pending = new GuiFrame(new WeakReference<>(Objects.requireNonNull(graphics)),
                size.width(), size.height(), size.guiWidth(), size.guiHeight(), game.guiScale(),
                partialTicks, callerPose);
    }

    public void withFrame(Object graphics, float partialTicks, java.util.function.Consumer<Frame> callback) {
        withFrame(graphics, partialTicks, callback, false);
    }

    public void withCallerPose(Object graphics, float partialTicks,
            java.util.function.Consumer<Frame> callback) {
        withFrame(graphics, partialTicks, callback, true);
    }

    /**
     * If the callback began a canvas but did not end it, that canvas is ended here. The inner
     * finally clears pending even when end throws, so the factory never accepts a stale frame
     * afterwards.
     */
    private void withFrame(Object graphics, float partialTicks,
            java.util.function.Consumer<Frame> callback, boolean callerPose) {
        var frame = frame(graphics, partialTicks, callerPose);
        try {
            callback.accept(frame);
        } finally {
            try {
                if (current != null) end(current);
            } finally {
                pending = null;
            }
        }
    }

    /**
     * Stores the backend's canvas as current; frame() then refuses to run until end or close
     * clears it.
     */
    @Override
    public Canvas begin(Frame frame) {
        return current = backend.begin(frame);
    }

    /**
     * Accepts only the canvas that begin returned, compared by identity. The finally ends the
     * backend canvas and resets all per-draw state even if draw.finish throws, so the renderer is
     * ready for the next frame.
     */
    @Override
    public void end(Canvas canvas) {
        if (current == null || current != canvas) {
            throw new IllegalArgumentException("expected current canvas");
        }
        try {
            draw.finish();
        } finally {
            backend.end(canvas);
            pending = null;
            current = null;
            draw = null;
        }
    }

    public TextureStore textures() {
        return textures;
    }

    public void bindWearables(WearableRuntime runtime) {
        backend.bindWearables(runtime);
    }

    public void invalidateResources() {
        backend.invalidateResources();
    }

    public void textFamily(String family) {
        backend.textFamily(family);
    }

    /**
     * Ends an open canvas first, so its GuiDraw finishes before the backend it draws through is
     * closed.
     */
    @Override
    public void close() {
        if (current != null) end(current);
        pending = null;
        onClose.run();
        backend.close();
        shapes.close();
    }

    /**
     * Ids are unique per renderer through the random UUID in the path and per upload through the
     * counter next. For example, the third upload gets path suffix 2 under namespace "neutron".
     */
    private final class Textures implements TextureStore {
        private final String prefix = "gui/" + UUID.randomUUID() + "/";
        private final Object manager;
        private long next;

        Textures(Object manager) {
            this.manager = manager;
        }

        @Override
        public Object upload(BufferedImage pixels) {
            Object id = api.call(GuiMember.ID, "neutron", prefix + next++);
            int w = pixels.getWidth(), h = pixels.getHeight();
            Object image = api.call(GuiMember.IMAGE, w, h, false);
            // texture stays null until the image is turned into a texture; the catch uses it to
            // decide whether to close the image or the texture.
            Object texture = null;
            try {
                // Copies one row of ARGB ints at a time into the game image through api.pixel.
                // With a width or height of zero, nothing is copied.
                int[] row = new int[w];
                for (int y = 0; y < h; y++) {
                    pixels.getRGB(0, y, w, 1, row, 0, w);
                    for (int x = 0; x < w; x++) {
                        api.pixel(image, x, y, row[x]);
                    }
                }
                texture = api.call(GuiMember.TEXTURE, image);
                api.call(GuiMember.FILTER, texture, true, false);
                api.call(GuiMember.CLAMP, texture, true);
                // Builds a render state for this texture alone: it binds the new id and applies
                // the SHADER, BLEND, NO_CULL and NO_DEPTH members, then CREATE_TYPE turns it into
                // a quad render type.
                Object state = api.call(GuiMember.BUILDER);
                api.call(GuiMember.SET_TEXTURE, state, api.call(GuiMember.TEXTURE_STATE,
                        id, api.call(GuiMember.LINEAR), false));
                api.call(GuiMember.SET_SHADER, state, api.call(GuiMember.SHADER));
                api.call(GuiMember.SET_BLEND, state, api.call(GuiMember.BLEND));
                api.call(GuiMember.SET_CULL, state, api.call(GuiMember.NO_CULL));
                api.call(GuiMember.SET_DEPTH, state, api.call(GuiMember.NO_DEPTH));
                Object type = api.call(GuiMember.CREATE_TYPE, "neutron_gui", api.call(GuiMember.FORMAT),
                        api.call(GuiMember.QUADS), 1536, api.call(GuiMember.COMPOSITE, state, false));
                // The handle returns the same render type for every request and ignores its
                // argument. Registering with the manager is the last step, so any earlier failure
                // leaves nothing registered.
                var handle = new GuiDraw.Texture(id, ignored -> type);
                api.call(GuiMember.REGISTER, manager, id, texture);
                return handle;
            } catch (RuntimeException | Error e) {
                if (texture == null) api.call(GuiMember.CLOSE_IMAGE, image);
                else api.call(GuiMember.CLOSE_TEXTURE, texture);
                throw e;
            }
        }

        /**
         * Expects a GuiDraw.Texture from upload; any other handle fails with ClassCastException.
         */
        @Override
        public Object identifier(Object handle) {
            return ((GuiDraw.Texture) handle).id();
        }

        /**
         * Flushes what an open GuiDraw still holds before the texture is released. The argument is
         * the handle returned by upload, not the id from identifier.
         */
        @Override
        public void retire(Object id) {
            if (draw != null) draw.flush();
            api.call(GuiMember.RELEASE, manager, ((GuiDraw.Texture) id).id());
        }
    }
}

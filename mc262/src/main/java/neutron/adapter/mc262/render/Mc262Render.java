/*
 * Connects the core renderer to the game's GUI extractor one frame at a time. withFrame lends a
 * graphics object and a Borrowed frame to a draw callback, and ModernRenderBackend calls drawing
 * to turn that frame into a UiSubmission through ExtractorDraw. Each frame gives at most one
 * submission, nested frames are refused, and a canvas still open is ended when the callback
 * returns. afterSubmission and close forward to the textures, deferred shapes and frame history,
 * if one is bound.
 */
package neutron.adapter.mc262.render;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.draw.DeferredShapes;
import neutron.adapter.common.draw.ModernGameText;
import neutron.adapter.common.draw.ModernRenderBackend;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.motionblur.FrameHistory;
import neutron.adapter.common.motionblur.ModernFrameHistory;
import neutron.adapter.mc262.game.Mc262Game;
import neutron.core.render.TextureStore;
import neutron.core.render.UiSubmission;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.RenderBackend;
import neutron.spi.SessionEvents;

public final class Mc262Render implements RenderBackend {
    private final GuiBindings api;
    private final Mc262Game game;
    private final GameTextures textures;
    private final DeferredShapes shapes;
    private final ModernRenderBackend backend;
    /**
     * Set only during a withFrame callback and cleared once drawing uses it.
     */
    private Borrowed pending;
    /**
     * Non-null while a callback is running; withFrame uses it to refuse nesting.
     */
    private Object extractor;
    /**
     * The last canvas from begin; end clears it.
     */
    private Canvas canvas;
    private PearlFrameHistory history;

    /**
     * drawing checks this record by identity, not by value, so an equal frame built elsewhere is
     * rejected.
     */
    private record Borrowed(
            Mc262Game.Size size,
            double scale,
            float partialTicks,
            boolean callerPose
    ) implements Frame {
        @Override
        public int pixelWidth() {
            return size.width();
        }

        @Override
        public int pixelHeight() {
            return size.height();
        }

        @Override
        public int guiWidth() {
            return size.guiWidth();
        }

        @Override
        public int guiHeight() {
            return size.guiHeight();
        }
    }

    public Mc262Render(MemberBindings members, Mc262Game game, String release)
            throws ReflectiveOperationException {
        this.game = game;
        api = new GuiBindings(members, release);
        Object minecraft = game.minecraft();
        // Uses the game's class loader and the same fenced-task and schedule calls as the
        // textures; the fourth argument is true only for release 26.3.
        shapes = new DeferredShapes(
                minecraft.getClass().getClassLoader(),
                task -> api.call(GuiMember.FENCE, task),
                task -> api.call(GuiMember.SCHEDULE, minecraft, task),
                "26.3".equals(release),
                false
        );
        textures = new GameTextures(api, minecraft);
        // drawing serves as the backend's submission factory; game text binding is passed as a
        // factory, not built here.
        backend = new ModernRenderBackend(
                game.assets(),
                textures,
                this::drawing,
                () -> ModernGameText.bind(members, minecraft, release)
        );
    }

    public void withFrame(Object graphics, float partial, Consumer<Frame> draw) {
        withFrame(graphics, partial, draw, false);
    }

    public void withCallerPose(Object graphics, float partial, Consumer<Frame> draw) {
        withFrame(graphics, partial, draw, true);
    }

    private void withFrame(
            Object graphics,
            float partial,
            Consumer<Frame> draw,
            boolean callerPose
    ) {
        // A nested call would overwrite pending and extractor mid-callback, so it fails instead.
        if (extractor != null) {
            throw new IllegalStateException("Nested extractor callback");
        }
        // Size and GUI scale are sampled once for the whole callback.
        pending = new Borrowed(game.size(), game.guiScale(), partial, callerPose);
        extractor = Objects.requireNonNull(graphics);
        try {
            draw.accept(pending);
        } finally {
            pending = null;
            extractor = null;
            if (canvas != null) {
                end(canvas);
            }
        }
    }

    public void hud(SessionEvents events, Object graphics, float partial) {
        withFrame(graphics, partial, events::hud);
    }

    private UiSubmission drawing(Frame frame) {
        // Rejects calls outside withFrame, a second call for the same frame and frames not made
        // here.
        if (pending == null || frame != pending) {
            throw new IllegalStateException("Inactive extractor frame");
        }
        Borrowed borrowed = pending;
        // Clearing pending makes the frame single-use.
        pending = null;
        return api.extractor.draw(
                extractor,
                borrowed.scale(),
                shapes,
                borrowed.callerPose()
        );
    }

    public FrameHistory bindHistory(
            Host host,
            ModernFrameHistory.ClientDispatch dispatch,
            List<HookSpec> specs
    ) {
        history = PearlFrameHistory.bind(host, game, api, dispatch, specs);
        return history;
    }

    public void afterSubmission() {
        // Clears any frame still pending, then lets textures and history handle their work for the
        // submitted frame.
        pending = null;
        textures.afterSubmission();
        if (history != null) {
            history.afterSubmission();
        }
    }

    @Override
    public Canvas begin(Frame frame) {
        // The canvas is kept so withFrame can end it if the callback does not.
        return canvas = backend.begin(frame);
    }

    @Override
    public void end(Canvas canvas) {
        backend.end(canvas);
        this.canvas = null;
    }

    public TextureStore textures() {
        return textures;
    }

    public void bindWearables(WearableRuntime runtime) {
        backend.bindWearables(runtime);
    }

    @Override
    public void invalidateResources() {
        backend.invalidateResources();
    }

    @Override
    public void textFamily(String family) {
        backend.textFamily(family);
    }

    @Override
    public void close() {
        // Closes the backend first, then the textures, shapes and the bound history.
        pending = null;
        backend.close();
        textures.close();
        shapes.close();
        if (history != null) {
            history.close();
        }
    }
}

/*
 * Renders the replay's current world state into an offscreen framebuffer sized by the export
 * settings and reads it back as RGBA bytes. begin creates that framebuffer through GameBridge and
 * checks it really binds and is complete. captureFrame briefly swaps in the game's framebuffer and
 * display size, renders one world frame, reads the pixels and restores the originals. end deletes
 * the framebuffer. Every GL-touching step runs inside a GlScope, which snapshots bindings, matrix
 * stacks and attribute stacks and puts them back on close.
 */
package neutron.core.replay.export;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Objects;

import neutron.core.replay.playback.ReplayPlayer;
import neutron.core.replay.spi.GameBridge;
import neutron.core.ui.render.GlCacheMirror;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBFramebufferObject;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/**
 * Captures rendered world frames of the replay player into an offscreen
 * framebuffer. Uses OpenGL 3.0, ARB or EXT framebuffer objects, depending on
 * what the context supports.
 */
public final class FrameCapture implements FrameSource {
    /**
     * Shared by all instances; true only while a frame renders, and it blocks a nested
     * captureFrame.
     */
    private static boolean capturing;
    private final GameBridge game;
    private ReplayPlayer player;
    private GlCacheMirror cache;
    /**
     * The game's framebuffer object, null when no capture is open.
     */
    private Object target;
    /**
     * GL name read back after binding target, compared on every later bind.
     */
    private int targetName;
    private int width;
    private int height;
    /**
     * Reused for every frame. The returned Frame is a read-only view of this same memory, so the
     * next capture overwrites it; ExportPipeline captures again only after the previous write is
     * done.
     */
    private ByteBuffer pixels;

    public FrameCapture(GameBridge game) { this.game = Objects.requireNonNull(game); }

    public static boolean isCapturing() { return capturing; }

    @Override
    public void begin(ExportSettings settings, ReplayPlayer player) {
        // Only one open capture per instance.
        if (target != null) throw new IllegalStateException("Capture already open");
        settings.validate();
        this.player = Objects.requireNonNull(player);
        cache = new GlCacheMirror(game.gameClass("GL_STATE_MANAGER"));
        width = settings.width;
        height = settings.height;
        // Four bytes per RGBA pixel; 1920x1080 gives 8,294,400 bytes.
        pixels = BufferUtils.createByteBuffer(width * height * 4);
        try {
            try (GlScope gl = new GlScope(cache)) {
                target = Objects.requireNonNull(
                    game.newFramebuffer(width, height), "Offscreen framebuffer");
                game.bindFramebuffer(target);
                targetName = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
                // A zero name, or one equal to the binding before the call, means the game did not
                // bind a framebuffer of its own.
                if (targetName == 0 || targetName == gl.draw || !gl.complete())
                    throw new IllegalStateException(
                        "Offscreen framebuffer unavailable. Enable Minecraft framebuffers.");
            }
        } catch (RuntimeException | Error e) {
            // end releases whatever was created and clears state; its own failures are attached to
            // the original error.
            try { end(); } catch (RuntimeException | Error cleanup) { e.addSuppressed(cleanup); }
            throw e;
        }
    }

    private void bindTarget(GlScope gl) {
        game.bindFramebuffer(target);
        // The read binding is checked too where read and draw can differ, because glReadPixels
        // uses it.
        if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != targetName
                || (gl.split && GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) != targetName))
            throw new IllegalStateException("Could not bind the export framebuffer");
    }

    @Override
    public Frame captureFrame() {
        if (target == null || capturing) throw new IllegalStateException("Capture unavailable");
        // Saved so the finally below can put the game's framebuffer and size back.
        Object original = game.framebuffer();
        int[] size = game.framebufferSize();
        capturing = true;
        try (GlScope gl = new GlScope(cache)) {
            try {
                game.setFramebuffer(target);
                game.setDisplaySize(width, height);
                bindTarget(gl);
                // Fraction of a 50 ms step. Example: time 1,125,000,000 ns leaves 25,000,000,
                // giving 0.5.
                float partialTick = (player.timeNanos() % 50_000_000L) / 50_000_000F;
                game.renderWorldFrame(partialTick, System.nanoTime());
                // Rendering may bind other framebuffers, so the target is bound and checked again
                // before reading.
                bindTarget(gl);
                GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                // With no pixel-pack buffer bound, glReadPixels writes into client memory; the
                // pack settings give tightly packed rows.
                if (gl.pixelBuffers) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
                GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
                GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
                // Resets position and limit so the read fills the buffer from the start.
                pixels.clear();
                GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE, pixels);
                return new Frame(width, height, pixels.asReadOnlyBuffer());
            } finally {
                // Nested so the display size is restored even if restoring the framebuffer throws.
                try {
                    game.setFramebuffer(original);
                } finally {
                    game.setDisplaySize(size[0], size[1]);
                }
            }
        } finally {
            // Runs after the GlScope has closed, so the flag covers the GL restore as well.
            capturing = false;
        }
    }

    @Override
    public void end() {
        // Can be called more than once and after a failed begin; later calls only clear fields.
        pixels = null;
        player = null;
        if (target == null) {
            cache = null;
            return;
        }
        Object old = target;
        target = null;
        // cache is cleared even if deletion throws.
        try (GlScope ignored = new GlScope(cache)) {
            game.deleteFramebuffer(old);
        } finally {
            cache = null;
        }
    }

    /** Single save/restore boundary around every capture-driven GL mutation. */
    private static final class GlScope implements AutoCloseable {
        final ContextCapabilities caps = GLContext.getCapabilities();
        /**
         * True when only the EXT framebuffer API is present.
         */
        final boolean ext = !caps.OpenGL30 && !caps.GL_ARB_framebuffer_object;
        /**
         * Read and draw bindings are separate with GL 3.0 or ARB, and with EXT only when the EXT
         * blit extension exists.
         */
        final boolean split = !ext || caps.GL_EXT_framebuffer_blit;
        final boolean pixelBuffers = caps.OpenGL21 || caps.GL_ARB_pixel_buffer_object;
        final int draw;
        final int read;
        final int depth;
        final int program;
        final int matrixMode;
        final int pack;
        final Matrix model;
        final Matrix projection;
        final GlCacheMirror cache;
        final int activeTexture;
        final int attribDepth;
        final int clientAttribDepth;
        final Matrix[] textures;

        GlScope(GlCacheMirror cache) {
            this.cache = cache;
            // Fails before any state is read when no framebuffer API is available.
            if (ext && !caps.GL_EXT_framebuffer_object)
                throw new IllegalStateException("OpenGL framebuffer objects unavailable");
            draw = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            read = split ? GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) : draw;
            depth = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
            pack = pixelBuffers ? GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING) : 0;
            program = caps.OpenGL20 ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) : 0;
            matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
            model = new Matrix(GL11.GL_MODELVIEW, GL11.GL_MODELVIEW_MATRIX,
                    GL11.GL_MODELVIEW_STACK_DEPTH);
            projection = new Matrix(GL11.GL_PROJECTION, GL11.GL_PROJECTION_MATRIX,
                    GL11.GL_PROJECTION_STACK_DEPTH);
            activeTexture = caps.OpenGL13 ? GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE)
                    : GL13.GL_TEXTURE0;
            // One texture matrix per unit; without GL 1.3 only the current one is saved.
            textures = new Matrix[caps.OpenGL13 ? GL11.glGetInteger(GL13.GL_MAX_TEXTURE_UNITS) : 1];
            try {
                for (int i = 0; i < textures.length; i++) {
                    if (caps.OpenGL13) GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                    textures[i] = new Matrix(GL11.GL_TEXTURE, GL11.GL_TEXTURE_MATRIX,
                            GL11.GL_TEXTURE_STACK_DEPTH);
                }
            } finally {
                // The active unit is restored even if reading a matrix throws.
                if (caps.OpenGL13) GL13.glActiveTexture(activeTexture);
            }
            cache.transfer(false);
            // Depths are recorded before the pushes below, so close pops back to them, including
            // pushes left over by rendering.
            attribDepth = GL11.glGetInteger(GL11.GL_ATTRIB_STACK_DEPTH);
            clientAttribDepth = GL11.glGetInteger(GL11.GL_CLIENT_ATTRIB_STACK_DEPTH);
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT | GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
        }

        boolean complete() {
            int status = ext
                    ? EXTFramebufferObject.glCheckFramebufferStatusEXT(GL30.GL_FRAMEBUFFER)
                    : caps.OpenGL30
                    ? GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                    : ARBFramebufferObject.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            return status == GL30.GL_FRAMEBUFFER_COMPLETE;
        }

        private void bind(int binding, int handle) {
            if (ext) EXTFramebufferObject.glBindFramebufferEXT(binding, handle);
            else if (caps.OpenGL30) GL30.glBindFramebuffer(binding, handle);
            else ARBFramebufferObject.glBindFramebuffer(binding, handle);
        }

        @Override
        public void close() {
            // Restores read and draw bindings separately where they can differ.
            if (split) {
                bind(GL30.GL_READ_FRAMEBUFFER, read);
                bind(GL30.GL_DRAW_FRAMEBUFFER, draw);
            } else {
                bind(GL30.GL_FRAMEBUFFER, draw);
            }
            if (ext) EXTFramebufferObject.glBindRenderbufferEXT(GL30.GL_RENDERBUFFER, depth);
            else if (caps.OpenGL30) GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
            else ARBFramebufferObject.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
            if (caps.OpenGL20) GL20.glUseProgram(program);
            model.restore();
            projection.restore();
            for (int i = 0; i < textures.length; i++) {
                if (caps.OpenGL13) GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                textures[i].restore();
            }
            // Matrix.restore leaves the last unit and mode selected, so the saved unit and mode
            // are set again.
            if (caps.OpenGL13) GL13.glActiveTexture(activeTexture);
            GL11.glMatrixMode(matrixMode);
            // Pops client and server attributes down to the recorded depths, undoing the
            // constructor's pushes.
            for (int i = GL11.glGetInteger(GL11.GL_CLIENT_ATTRIB_STACK_DEPTH);
                    i > clientAttribDepth; i--) GL11.glPopClientAttrib();
            for (int i = GL11.glGetInteger(GL11.GL_ATTRIB_STACK_DEPTH);
                    i > attribDepth; i--) GL11.glPopAttrib();
            if (pixelBuffers) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pack);
            // Paired with the transfer(false) done before the pushes.
            cache.transfer(true);
        }
    }

    /**
     * Snapshot of one matrix stack: its depth and top matrix; restore pops any extra entries, then
     * reloads the saved top.
     */
    private static final class Matrix {
        private final int mode;
        private final int depthQuery;
        private final int depth;
        private final FloatBuffer value = BufferUtils.createFloatBuffer(16);

        Matrix(int mode, int matrixQuery, int depthQuery) {
            this.mode = mode;
            this.depthQuery = depthQuery;
            this.depth = GL11.glGetInteger(depthQuery);
            GL11.glGetFloat(matrixQuery, value);
        }

        void restore() {
            GL11.glMatrixMode(mode);
            for (int i = GL11.glGetInteger(depthQuery); i > depth; i--) GL11.glPopMatrix();
            GL11.glLoadMatrix(value);
        }
    }
}

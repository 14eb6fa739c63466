/*
 * Renders a cosmetics preview in two passes. Each call first draws into a private SIZE x SIZE
 * framebuffer, which bindTarget creates on first use and then reuses. It then composites that
 * framebuffer's color texture as one quad at the caller's position. The mannequin pass draws a
 * skin or a plain body, then every slot, preferring the player's locally imported asset over the
 * module's model. The single-item pass draws one slot through model, using its own Scene so the
 * two previews never share a texture cache or animation clock. Every GL object created here lives
 * until release is called.
 */
package neutron.core.cosmetics;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.EnumMap;
import java.util.Objects;

import neutron.core.portable.cosmetics.Attachment;
import neutron.core.portable.cosmetics.LocalCosmeticStore;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/**
 * The player preview renderer. Draws the mannequin with every equipped cosmetic slot, or a single
 * cosmetic, through the shared {@link Models} into an offscreen target, then composites that target
 * as a textured quad.
 */
public final class PlayerPreview {

    /**
     * SIZE is the side, in texels, of the square offscreen target; RADIUS is half the width of the
     * orthographic view in model pixels, so the target always shows a 56 x 56 model-pixel square
     * centered on the origin.
     */
    private static final int SIZE = 512, RADIUS = 28;
    /**
     * Cached once so the per-frame slot loop does not allocate a fresh values() array on every
     * draw.
     */
    private static final Slot[] SLOTS = Slot.values();

    /**
     * Holds the caller's projection matrix while the preview's own orthographic projection is
     * loaded; it is reloaded in render's finally block.
     */
    private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);

    // the mannequin owns one frame/texture cache, the single-item preview another
    private final Scene mannequin = new Scene(), thumbnail = new Scene();
    /**
     * True when neither OpenGL 3.0 nor ARB_framebuffer_object is available, so the EXT framebuffer
     * entry points are used; it is recomputed on every render and read by bind, bindTarget and
     * releaseTarget.
     */
    private boolean ext;
    /**
     * Framebuffer, color texture and depth renderbuffer of the offscreen target; all three are
     * zero until bindTarget succeeds and return to zero in releaseTarget.
     */
    private int target, color, depth;

    /** Cached upload of the preview skin. */
    private int skinTexture;
    /**
     * Compared by reference, so a new PreviewSkin object causes a re-upload even if its pixels are
     * identical.
     */
    private PreviewSkin uploadedSkin;

    // the player's own cosmetics, uploaded once per asset for the in-inventory preview
    private LocalCosmeticStore local;
    /**
     * Records which asset each slot's texture was built from; localModel compares it by reference
     * to decide when to re-upload.
     */
    private final EnumMap<Slot, LocalCosmeticStore.Asset> localAssets = new EnumMap<>(Slot.class);
    /**
     * Texture names keyed by slot; an entry exists exactly when localAssets holds an asset for the
     * same slot.
     */
    private final EnumMap<Slot, Integer> localTextures = new EnumMap<>(Slot.class);

    /** Give the preview access to the player's locally-imported cosmetics (call once after loading them). */
    public void localCosmetics(LocalCosmeticStore store) { local = store; }

    /** Mutable render state for one preview occurrence: its cosmetic frame and texture cache. */
    private static final class Scene {

        /** The cosmetic frame for this preview. */
        final Frame frame = new Frame();

        /** The cosmetic provider whose resources are currently uploaded. */
        CosmeticsModule module;

        /** The cosmetics data directory represented by the uploaded resources. */
        File directory;

        /** Texture uploads for this preview's frame. */
        TextureCache textures;

        /** Update the frame for one draw. The animation clock is preview-scoped. */
        void update(CosmeticsModule cosmetics) {
            // The texture cache is rebuilt on first use, when a different module instance arrives,
            // or when its data directory changes (null-safe through Objects.equals); otherwise
            // uploads are reused across frames.
            File dir = cosmetics.dataDirectory();
            if (textures == null || module != cosmetics || !Objects.equals(dir, directory)) {
                release();
                textures = new TextureCache(frame, dir, cosmetics);
                module = cosmetics;
                directory = dir;
            }

            // dt must be computed before time is overwritten; a time of zero marks a cold scene,
            // so the first frame after creation or release gets dt 0 rather than the whole
            // nanoTime value (for example, times 10.00 then 10.02 give dt 0.02).
            double now = System.nanoTime() * 1.0e-9;
            frame.dt = frame.time == 0 ? 0 : now - frame.time;
            frame.time = now;

            frame.player = cosmetics;
            frame.preview = true;
            // configure runs after player, preview and the clock are set, and blocking is derived
            // afterwards so it reflects whatever shieldOnBack holds once configure returns.
            cosmetics.configure(frame);
            frame.blocking = !frame.shieldOnBack; // a shield not worn on the back is held up
        }

        /** Free this preview's GL handles and return it to a cold state. */
        void release() {
            // Clearing time back to zero below makes the next update start with dt 0 again.
            if (textures != null) textures.release();
            textures = null;
            frame.texture = null;
            frame.player = null;
            frame.time = 0;
            module = null;
            directory = null;
        }
    }

    /** Draw the equipped mannequin centered at (centerX, centerY), scaled and turned by {@code yawDegrees}. */
    public void draw(CosmeticsModule m, float centerX, float centerY, float pixelsPerModelPixel, float yawDegrees) {
        // A null focus selects the mannequin scene and the full-body path in render.
        render(null, null, m, centerX, centerY, pixelsPerModelPixel, yawDegrees);
    }

    /**
     * Draw one cosmetic in isolation (the same {@link Models} a mannequin uses) for the row hover
     * preview.
     */
    public void item(Slot slot, String id, CosmeticsModule m, float centerX, float centerY, float scale, float yaw) {
        // The "none" id marks an empty slot, so nothing is drawn and no GL state is touched.
        if (slot == null || id == null || "none".equals(id)) return;
        render(slot, id, m, centerX, centerY, scale, yaw);
    }

    /**
     * half is screen units per model pixel; a non-positive or non-finite scale, or a missing
     * module, returns before any GL call.
     */
    private void render(Slot focus, String id, CosmeticsModule cosmetics, float cx, float cy, float half, float spin) {
        if (cosmetics == null || half <= 0 || !Float.isFinite(half)) {
            return;
        }
        ContextCapabilities caps = GLContext.getCapabilities();
        // Without core or ARB framebuffers, the EXT extension must be present or no preview is
        // drawn.
        ext = !(caps.OpenGL30 || caps.GL_ARB_framebuffer_object);
        if (ext && !caps.GL_EXT_framebuffer_object) {
            return;
        }
        // The draw-only binding point is used unless only the bare EXT extension exists without
        // EXT_framebuffer_blit, in which case the combined framebuffer target is the only one
        // defined.
        int bindingEnum = ext && !caps.GL_EXT_framebuffer_blit
                ? EXTFramebufferObject.GL_FRAMEBUFFER_EXT
                : GL30.GL_DRAW_FRAMEBUFFER;
        // Captured before anything is bound so the finally block can put back the caller's
        // framebuffer and shader program, neither of which the attribute stack saves.
        int previousFrame = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);

        // The outer push restores state changed by the composite step; the inner push below
        // restores state changed for the offscreen pass, so the caller's viewport and blend
        // settings are back in place before the quad is drawn.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            // fixed-function drawing on texture unit 0; the caller's program is restored on exit
            GL20.glUseProgram(0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
            try {
                // Returning here still runs both finally blocks, which rebind the previous
                // framebuffer, pop both attribute sets and restore the program.
                if (!bindTarget(bindingEnum)) return;

                // The viewport must cover the whole target; the caller's viewport returns when the
                // inner attributes are popped.
                GL11.glViewport(0, 0, SIZE, SIZE);
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glDisable(GL11.GL_FOG);
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthRange(0.0D, 1.0D);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                GL11.glDepthMask(true);
                GL11.glColorMask(true, true, true, true);
                GL11.glClearColor(0, 0, 0, 0);
                GL11.glClearDepth(1.0D);
                // Clearing to transparent black is what lets the later composite treat untouched
                // texels as fully transparent.
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

                // the offscreen target accumulates premultiplied color over a transparent clear
                GL11.glEnable(GL11.GL_ALPHA_TEST);
                // Fragments with alpha exactly zero are discarded, so transparent texels of a
                // cosmetic never write depth and hide what is behind them.
                GL11.glAlphaFunc(GL11.GL_GREATER, 0.0F);
                GL11.glEnable(GL11.GL_BLEND);
                GL14.glBlendEquation(GL14.GL_FUNC_ADD);
                // Color is blended with source alpha while alpha accumulates as ONE plus the
                // remainder. Over the transparent clear this stores premultiplied color: a red
                // fragment at alpha 0.5 leaves color 0.5 and alpha 0.5.
                GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);

                // Each preview kind keeps its own Scene so switching between them does not discard
                // the other's textures or reset its clock.
                Scene scene = focus == null ? mannequin : thumbnail;
                scene.update(cosmetics);

                // Saving must happen before the projection is replaced.
                GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
                GL11.glMatrixMode(GL11.GL_PROJECTION);
                GL11.glLoadIdentity();
                // Top and bottom are swapped so y grows downward, matching the models, whose head
                // sits at negative y.
                GL11.glOrtho(-RADIUS, RADIUS, RADIUS, -RADIUS, -64.0D, 64.0D);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                GL11.glPushMatrix();
                try {
                    GL11.glLoadIdentity();
                    // The negated z, together with the ortho depth mapping, puts the model's
                    // negative-z side nearest the viewer; the face and glasses sit at z near
                    // -4.05.
                    GL11.glScalef(1.0F, 1.0F, -1.0F);
                    // Tips the figure 8 degrees about x before the caller's yaw is applied about
                    // the vertical axis.
                    GL11.glRotatef(8.0F, 1.0F, 0.0F, 0.0F);
                    GL11.glRotatef(spin, 0.0F, 1.0F, 0.0F);

                    if (focus == null) {
                        // The mannequin spans y -8 to 24, centered at 8, so shifting by -8 centers
                        // it in the view.
                        GL11.glTranslatef(0.0F, -8.0F, 0.0F);
                        boolean skinDrawn = skin(cosmetics.previewSkin());
                        if (!skinDrawn) {
                            body();
                        }
                        for (Slot slot : SLOTS) {
                            String asset = cosmetics.item(slot);
                            // localModel is tried for every slot, even one set to "none", so the
                            // player's own import wins; the module's model is drawn only when
                            // there is no local asset and the slot is not "none".
                            if (!localModel(slot, scene.frame) && !"none".equals(asset)) {
                                model(slot, asset, scene.frame, true);
                            }
                        }
                    } else {
                        // onBody false selects the standalone offsets in model that center an item
                        // by itself.
                        model(focus, id, scene.frame, false);
                    }
                } finally {
                    GL11.glPopMatrix();
                    // restore the caller's projection matrix
                    GL11.glMatrixMode(GL11.GL_PROJECTION);
                    GL11.glLoadMatrix(projection);
                }
            } finally {
                // The previous framebuffer is rebound before popping, so the composite below draws
                // to the caller's target.
                bind(bindingEnum, previousFrame);
                GL11.glPopAttrib();
            }

            // The quad spans 2 * RADIUS model pixels at half screen units each; with half 2 it
            // reaches 56 units from the center on every side.
            float d = RADIUS * half;
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            // These settings are made in the caller's restored state and are undone by the outer
            // pop.
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, color);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // the offscreen samples are premultiplied by alpha
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(1, 1, 1, 1);
            GL11.glBegin(GL11.GL_QUADS);
            // Texture row 0 of the target is the bottom of the rendered image, so v = 1 is given
            // to the quad's top (smaller y) edge.
            GL11.glTexCoord2f(0, 1);
            GL11.glVertex2f(cx - d, cy - d);
            GL11.glTexCoord2f(0, 0);
            GL11.glVertex2f(cx - d, cy + d);
            GL11.glTexCoord2f(1, 0);
            GL11.glVertex2f(cx + d, cy + d);
            GL11.glTexCoord2f(1, 1);
            GL11.glVertex2f(cx + d, cy - d);
            GL11.glEnd();
        } finally {
            // The program is restored explicitly because the attribute stack does not cover it.
            GL20.glUseProgram(previousProgram);
            GL11.glPopAttrib();
        }
    }

    /**
     * Draw the player's OWN cosmetic from a local {@link LocalCosmeticStore.Asset} (a mesh at its imported
     * attachment, or a cape image). Uploads the image to a GL texture once per asset (cached). Returns false
     * if no local asset exists, so the caller falls back to the slot's model.
     */
    private boolean localModel(Slot slot, Frame frame) {
        // With no store attached, every slot behaves as if it had no local asset.
        LocalCosmeticStore.Asset asset = local == null ? null : local.get(slot);
        // (re)upload only when this slot's asset changed (import/unequip)
        if (localAssets.get(slot) != asset) {
            Integer old = localTextures.remove(slot);
            if (old != null) GL11.glDeleteTextures(old);
            localAssets.remove(slot);
            if (asset != null) {
                int id = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST); // crisp pixels
                int[] pixels = asset.image.pixels();
                ByteBuffer buf = BufferUtils.createByteBuffer(pixels.length * 4);
                // Packed ARGB ints are reordered into RGBA bytes to match the GL_RGBA upload
                // format.
                for (int argb : pixels) buf.put((byte) (argb >> 16)).put((byte) (argb >> 8))
                        .put((byte) argb).put((byte) (argb >>> 24));
                buf.flip();
                // A bound pixel-unpack buffer would make glTexImage2D read from it, so it is
                // unbound for the upload and rebound afterwards.
                int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
                try {
                    if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                    // Alignment 1 and zeroed row length and skips make GL read the buffer as
                    // tightly packed rows from the start.
                    GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                    GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, asset.image.width,
                            asset.image.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
                } finally {
                    GL11.glPopClientAttrib();
                    if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
                }
                localTextures.put(slot, id);
                localAssets.put(slot, asset);
            }
        }
        // False tells render to fall back to the slot's module model.
        if (asset == null) return false;
        // Safe to unbox, because the upload above puts a texture for every non-null asset it
        // records.
        int tex = localTextures.get(slot);

        GL11.glPushMatrix();
        // Pushing keeps the bound texture, enable bits and current color from leaking into later
        // slots.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            GL11.glColor4f(1, 1, 1, 1);

            if (slot == Slot.CAPE) {
                // a cape image is drawn on the rigid cape model, bound to the uploaded texture
                GL11.glTranslatef(0.0F, 0.0F, 2.5F);
                Frame.Texture previous = frame.texture;
                int previousFrames = frame.frames;
                try {
                    // The frame's texture hook is swapped so RigidCape binds the uploaded image,
                    // and it is restored in finally so the scene's own hook serves other slots.
                    frame.texture = item -> {
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
                        return true;
                    };
                    // each animation frame is half as tall as the image is wide; taller images stack frames
                    frame.frames = Math.max(1,
                            asset.image.height / Math.max(1, asset.image.width / 2));
                    RigidCape.draw("custom", frame);
                } finally {
                    frame.texture = previous;
                    frame.frames = previousFrames;
                }
            } else if (asset.mesh != null) {
                Attachment a = asset.mesh.attachment; // the per-slot transform captured at import
                GL11.glTranslatef(a.x, a.y, a.z);
                GL11.glRotatef(a.yaw, 0, 1, 0);
                // The vertices emitted inside this block are drawn as quads.
                GL11.glBegin(GL11.GL_QUADS);
                try {
                    asset.mesh.emit((x, y, z, nx, ny, nz, u, v, rgb, textured) -> {
                        // Per-vertex color is modulated with the bound texture, since texturing
                        // stays enabled here.
                        GL11.glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
                        GL11.glNormal3f(nx, ny, nz);
                        GL11.glTexCoord2f(u, v);
                        GL11.glVertex3f(x, y, z);
                    });
                } finally {
                    GL11.glEnd();
                }
            }
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
        return true;
    }

    /**
     * Draw the preview skin on the mannequin with a fixed shade per face direction. Returns false when
     * there is no usable skin, so the caller draws the plain body instead.
     */
    private boolean skin(PreviewSkin s) {
        if (s == null) return false;
        int w = s.image.getWidth(), h = s.image.getHeight();
        // Any other size makes the caller draw the untextured body.
        if (w != 64 || (h != 32 && h != 64)) return false; // only 64x32 and 64x64 skins

        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // The texture name is created once and reused for every skin; only its contents change.
        if (skinTexture == 0) skinTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, skinTexture);
        // The rest of the upload runs only when a different skin object arrives.
        if (uploadedSkin != s) {
            ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = s.image.getRGB(x, y);
                    buf.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                }
            }
            buf.flip();
            // a bound pixel-unpack buffer would turn this CPU buffer into a GPU offset
            int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
            try {
                if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            } finally {
                GL11.glPopClientAttrib();
                if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            }
            uploadedSkin = s;
        }

        GL11.glBegin(GL11.GL_QUADS);
        try {
            // The return value of emit becomes skinDrawn in render.
            return PreviewSkinMesh.emit(s, (x, y, z, nx, ny, nz, u, v, rgb, textured) -> {
                // With y pointing down, a normal with negative y faces up and gets full
                // brightness; downward faces get 0.6, front and back 0.85, left and right 0.7.
                float shade = ny < 0 ? 1.0F : (ny > 0 ? 0.6F : (nz != 0 ? 0.85F : 0.7F));
                GL11.glColor4f(shade, shade, shade, 1.0F);
                GL11.glNormal3f(nx, ny, nz);
                GL11.glTexCoord2f(u, v);
                GL11.glVertex3f(x, y, z);
            });
        } finally {
            GL11.glEnd();
        }
    }

    /** A plain untextured mannequin body (head, hair, glasses, torso, arms, legs, boots), drawn when no skin is available. */
    private static void body() {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        // Each box is an origin followed by a size, so for example an arm spans x -8 to -4 or 4 to
        // 8.
        int skin = 0xC79372, shirt = 0x365968, pants = 0x303E50, shirtDark = 0x254654,
                hair = 0x4C3934, glasses = 0x40333A, boot = 0x26303B;
        // head spans y -8..0; the boots end at y 24
        Mesh.box(-4, -8, -4, 8, 8, 8, skin);
        // The hair cap is slightly larger than the head so it covers the top without depth
        // fighting.
        Mesh.box(-4.06f, -8.06f, -4.06f, 8.12f, 2.25f, 8.12f, hair);
        // glasses, barely proud of the face
        Mesh.box(-2.55f, -4.65f, -4.05f, 1.25f, 0.68f, 0.10f, glasses);
        Mesh.box(1.30f, -4.65f, -4.05f, 1.25f, 0.68f, 0.10f, glasses);
        // body
        Mesh.box(-4, 0, -2, 8, 12, 4, shirt);
        Mesh.box(-0.35f, 0.20f, -2.05f, 0.70f, 11.60f, 0.10f, shirtDark);
        // arms with hands, legs with boots
        for (int side = -1; side <= 1; side += 2) {
            // The right leg starts at 0.04, leaving a thin gap between the legs.
            float ax = side < 0 ? -8f : 4f, legX = side < 0 ? -4f : 0.04f;
            Mesh.box(ax, 0, -2, 4, 8.5f, 4, shirt);
            Mesh.box(ax + 0.10f, 8.5f, -1.90f, 3.80f, 3.50f, 3.80f, skin);
            Mesh.box(legX, 12, -2, 3.96f, 10.0f, 4, pants);
            Mesh.box(legX, 22.0f, -2.20f, 3.96f, 2.0f, 4.20f, boot);
        }
    }

    /**
     * onBody selects on-mannequin offsets; otherwise the item is turned and shifted so it sits
     * centered by itself in the thumbnail.
     */
    private static void model(Slot s, String id, Frame f, boolean onBody) {
        GL11.glPushMatrix();
        // The push undoes whatever Models.draw changes in color, enables and texture binding.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(1, 1, 1, 1);
            switch (s) {
                case CAPE -> {
                    if (onBody) GL11.glTranslatef(0, 0, 2.5f);
                    else { GL11.glRotatef(180, 0, 1, 0); GL11.glTranslatef(0, -8, 0); }
                }
                case WINGS -> {
                    if (onBody) GL11.glTranslatef(0, 0, 2.5f);
                    else { GL11.glRotatef(180, 0, 1, 0); GL11.glTranslatef(0, -3, 0); }
                }
                case SHIELD -> {
                    // A shield worn on the back goes behind the torso; one held in hand is offset
                    // to the side and turned.
                    if (onBody && f.shieldOnBack) GL11.glTranslatef(0, 6, 3.5f);
                    else {
                        if (onBody) GL11.glTranslatef(6, 8, -3); // held in hand
                        GL11.glRotatef(180, 0, 1, 0);
                    }
                }
                case PET -> {
                    if (onBody) GL11.glTranslatef(6, 0, 0);
                    else GL11.glTranslatef(0, 2.5f, 0);
                }
                case HEAD -> { if (!onBody) GL11.glTranslatef(0, 7, 0); }
                case FACE -> { if (!onBody) GL11.glTranslatef(0, 3.5f, 0); }
                default -> {}
            }
            // All slot-specific placement has been applied to the modelview matrix before drawing.
            Models.draw(s, id, f);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }

    private void bind(int binding, int id) {
        // The binding point value comes from render, and the entry point follows the same ext
        // flag.
        if (ext) EXTFramebufferObject.glBindFramebufferEXT(binding, id);
        else GL30.glBindFramebuffer(binding, id);
    }

    /**
     * The target is created once; later calls only bind it.
     */
    private boolean bindTarget(int binding) {
        if (target != 0) {
            bind(binding, target);
            return true;
        }

        target = ext ? EXTFramebufferObject.glGenFramebuffersEXT() : GL30.glGenFramebuffers();
        bind(binding, target);
        color = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, color);
        // Linear filtering because the composite quad is scaled to any screen size.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Storage must be a NULL allocation, not a read from a bound pixel-unpack buffer.
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        try {
            if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            // The null buffer allocates storage without reading pixels.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, SIZE, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        } finally {
            if (pbo != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
        }

        // The caller's renderbuffer binding is saved and restored after the depth buffer is set
        // up.
        int lastDepth = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
        int status;
        if (ext) {
            depth = EXTFramebufferObject.glGenRenderbuffersEXT();
            EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, depth);
            EXTFramebufferObject.glRenderbufferStorageEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT,
                    GL14.GL_DEPTH_COMPONENT24, SIZE, SIZE);
            EXTFramebufferObject.glFramebufferRenderbufferEXT(binding,
                    EXTFramebufferObject.GL_DEPTH_ATTACHMENT_EXT,
                    EXTFramebufferObject.GL_RENDERBUFFER_EXT, depth);
            EXTFramebufferObject.glFramebufferTexture2DEXT(binding,
                    EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT,
                    GL11.GL_TEXTURE_2D, color, 0);
            EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, lastDepth);
            status = EXTFramebufferObject.glCheckFramebufferStatusEXT(binding);
        } else {
            depth = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER,
                    GL14.GL_DEPTH_COMPONENT24, SIZE, SIZE);
            GL30.glFramebufferRenderbuffer(binding, GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_RENDERBUFFER, depth);
            GL30.glFramebufferTexture2D(binding, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, color, 0);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, lastDepth);
            status = GL30.glCheckFramebufferStatus(binding);
        }
        // A status other than complete deletes everything, so the next render tries creation again
        // and this one draws nothing.
        if (status == (ext ? EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT
                : GL30.GL_FRAMEBUFFER_COMPLETE)) {
            return true;
        }
        releaseTarget();
        return false;
    }

    private void releaseTarget() {
        // Zero means nothing was created, so repeated calls are harmless.
        if (target == 0) return;
        if (ext) {
            EXTFramebufferObject.glDeleteFramebuffersEXT(target);
            EXTFramebufferObject.glDeleteRenderbuffersEXT(depth);
        } else {
            GL30.glDeleteFramebuffers(target);
            GL30.glDeleteRenderbuffers(depth);
        }
        GL11.glDeleteTextures(color);
        target = color = depth = 0;
    }

    /**
     * Frees every GL object this instance owns and resets the caches; a later draw recreates what
     * it needs.
     */
    public void release() {
        for (Integer id : localTextures.values()) GL11.glDeleteTextures(id);
        localTextures.clear();
        localAssets.clear();
        if (skinTexture != 0) GL11.glDeleteTextures(skinTexture);
        skinTexture = 0;
        uploadedSkin = null;
        mannequin.release();
        thumbnail.release();
        releaseTarget();
    }
}

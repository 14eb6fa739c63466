/*
 * Draws core UI into the 1.20.1 GuiGraphics the game lends for one callback. withFrame builds a
 * frame for the borrowed graphics and runs the callback; drawing accepts only that frame and
 * returns a Draw that places each fill, blit and native draw through the graphics' PoseStack, and
 * turns clips into GL scissor boxes inside the game's own. When the callback returns, the Draw
 * flushes what it batched and restores the scissor. Textures are uploaded as DynamicTextures
 * registered under fresh ids in the game's texture manager.
 */
package neutron.adapter.mc1201.render;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.draw.DirectGuiShapes;
import neutron.core.render.TextureStore;
import neutron.core.render.UiFill;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.NameResolver;

/** The 1.20.1 GUI drawing bridge of one session. */
public final class Mc1201Render {
    private static final String MC = "net/minecraft/client/Minecraft#";
    private static final String WINDOW = "com/mojang/blaze3d/platform/Window#";
    private static final String GUI = "net/minecraft/client/gui/GuiGraphics#";
    private static final String STACK = "com/mojang/blaze3d/vertex/PoseStack";
    private static final String SYSTEM = "com/mojang/blaze3d/systems/RenderSystem#";
    private static final String IMAGE = "com/mojang/blaze3d/platform/NativeImage#";
    private static final String LOCATION = "Lnet/minecraft/resources/ResourceLocation;";
    private static final String MANAGER = "net/minecraft/client/renderer/texture/TextureManager#";

    /** The graphics are held weakly, so a frame kept past its callback does not keep them. */
    private record GuiFrame(WeakReference<Object> borrowed, int pixelWidth, int pixelHeight,
            int guiWidth, int guiHeight, double scale) implements Frame {
        Object graphics() {
            return Objects.requireNonNull(borrowed.get(), "expired graphics");
        }
    }

    /** Window size in pixels and in GUI units. */
    public record Size(int width, int height, int guiWidth, int guiHeight) {}

    private final Object minecraft;
    private final MethodHandle window, width, height, guiWidth, guiHeight, guiScale;
    private final MethodHandle pose, push, pop, identity, multiply, fill, blit,
            color, flush, clip, unclip, blend, unblend;
    private final MethodHandle location, image, pixel, closeImage, texture, closeTexture, filter,
            register, release;
    private final MethodHandle matrix, scissorEnabled, scissorBox;
    private final DirectGuiShapes shapes;
    private final Textures textures;
    private GuiFrame pending;
    private Draw draw;

    public Mc1201Render(Host host, NameResolver names) throws ReflectiveOperationException {
        MemberBindings b = new MemberBindings(host, names);
        minecraft = Objects.requireNonNull(MemberBindings.call(b.bind(
                MC + "getInstance()Lnet/minecraft/client/Minecraft;", MemberBindings.Kind.STATIC)));
        window = b.bind(MC + "getWindow()Lcom/mojang/blaze3d/platform/Window;", MemberBindings.Kind.VIRTUAL);
        width = b.bind(WINDOW + "getWidth()I", MemberBindings.Kind.VIRTUAL);
        height = b.bind(WINDOW + "getHeight()I", MemberBindings.Kind.VIRTUAL);
        guiWidth = b.bind(WINDOW + "getGuiScaledWidth()I", MemberBindings.Kind.VIRTUAL);
        guiHeight = b.bind(WINDOW + "getGuiScaledHeight()I", MemberBindings.Kind.VIRTUAL);
        guiScale = b.bind(WINDOW + "getGuiScale()D", MemberBindings.Kind.VIRTUAL);
        pose = b.bind(GUI + "pose()L" + STACK + ";", MemberBindings.Kind.VIRTUAL);
        push = b.bind(STACK + "#pushPose()V", MemberBindings.Kind.VIRTUAL);
        pop = b.bind(STACK + "#popPose()V", MemberBindings.Kind.VIRTUAL);
        identity = b.bind(STACK + "#setIdentity()V", MemberBindings.Kind.VIRTUAL);
        multiply = b.bind(STACK + "#mulPoseMatrix(Lorg/joml/Matrix4f;)V", MemberBindings.Kind.VIRTUAL);
        fill = b.bind(GUI + "fill(IIIII)V", MemberBindings.Kind.VIRTUAL);
        blit = b.bind(GUI + "blit(" + LOCATION + "IIIIFFIIII)V", MemberBindings.Kind.VIRTUAL);
        color = b.bind(GUI + "setColor(FFFF)V", MemberBindings.Kind.VIRTUAL);
        flush = b.bind(GUI + "flush()V", MemberBindings.Kind.VIRTUAL);
        clip = b.bind(SYSTEM + "enableScissor(IIII)V", MemberBindings.Kind.STATIC);
        unclip = b.bind(SYSTEM + "disableScissor()V", MemberBindings.Kind.STATIC);
        blend = b.bind(SYSTEM + "enableBlend()V", MemberBindings.Kind.STATIC);
        unblend = b.bind(SYSTEM + "disableBlend()V", MemberBindings.Kind.STATIC);
        location = b.bind("net/minecraft/resources/ResourceLocation#<init>(Ljava/lang/String;Ljava/lang/String;)V",
                MemberBindings.Kind.CONSTRUCTOR);
        image = b.bind(IMAGE + "<init>(IIZ)V", MemberBindings.Kind.CONSTRUCTOR);
        pixel = b.bind(IMAGE + "setPixelRGBA(III)V", MemberBindings.Kind.VIRTUAL)
                .asType(MethodType.methodType(void.class, Object.class, int.class, int.class, int.class));
        closeImage = b.bind(IMAGE + "close()V", MemberBindings.Kind.VIRTUAL);
        texture = b.bind("net/minecraft/client/renderer/texture/DynamicTexture#<init>(Lcom/mojang/blaze3d/platform/NativeImage;)V",
                MemberBindings.Kind.CONSTRUCTOR);
        closeTexture = b.bind("net/minecraft/client/renderer/texture/DynamicTexture#close()V", MemberBindings.Kind.VIRTUAL);
        filter = b.bind("net/minecraft/client/renderer/texture/AbstractTexture#setFilter(ZZ)V", MemberBindings.Kind.VIRTUAL);
        register = b.bind(MANAGER + "register(" + LOCATION + "Lnet/minecraft/client/renderer/texture/AbstractTexture;)V",
                MemberBindings.Kind.VIRTUAL);
        release = b.bind(MANAGER + "release(" + LOCATION + ")V", MemberBindings.Kind.VIRTUAL);
        // JOML and LWJGL are taken from the game's own loader.
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> matrixType = Class.forName("org.joml.Matrix4f", false, loader);
        Class<?> gl = Class.forName("org.lwjgl.opengl.GL11", false, loader);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        scissorEnabled = lookup.findStatic(gl, "glIsEnabled", MethodType.methodType(boolean.class, int.class));
        scissorBox = lookup.findStatic(gl, "glGetIntegerv", MethodType.methodType(void.class, int.class, int[].class));
        matrix = MethodHandles.collectArguments(
                lookup.findVirtual(matrixType, "set", MethodType.methodType(matrixType, float[].class)), 0,
                lookup.findConstructor(matrixType, MethodType.methodType(void.class)))
                .asType(MethodType.methodType(Object.class, float[].class));
        shapes = new DirectGuiShapes(loader);
        textures = new Textures(MemberBindings.call(b.bind(MC + "getTextureManager()"
                + "Lnet/minecraft/client/renderer/texture/TextureManager;", MemberBindings.Kind.VIRTUAL), minecraft));
    }

    public Object minecraft() {
        return minecraft;
    }

    public TextureStore textures() {
        return textures;
    }

    public Size size() {
        Object current = MemberBindings.call(window, minecraft);
        return new Size((int) MemberBindings.call(width, current), (int) MemberBindings.call(height, current),
                (int) MemberBindings.call(guiWidth, current), (int) MemberBindings.call(guiHeight, current));
    }

    /** Lends the graphics to one callback; a draw it began is finished when it returns. */
    public void withFrame(Object graphics, float partialTicks, Consumer<Frame> callback) {
        if (pending != null) throw new IllegalStateException("Nested GUI draw");
        Size size = size();
        pending = new GuiFrame(new WeakReference<>(Objects.requireNonNull(graphics)), size.width(),
                size.height(), size.guiWidth(), size.guiHeight(),
                (double) MemberBindings.call(guiScale, MemberBindings.call(window, minecraft)));
        try {
            callback.accept(pending);
        } finally {
            try {
                if (draw != null) draw.finish();
            } finally {
                draw = null;
                pending = null;
            }
        }
    }

    /** The submission for the frame withFrame lent; any other frame is refused. */
    public UiSubmission drawing(Frame frame) {
        if (frame != pending || draw != null) throw new IllegalArgumentException("foreign frame");
        return draw = new Draw(pending);
    }

    public void close() {
        pending = null;
        draw = null;
        shapes.close();
    }

    private Object matrix(float[] columns) {
        try {
            return matrix.invokeExact(columns);
        } catch (Throwable failure) {
            throw failure(failure);
        }
    }

    /** Errors are thrown as they are, runtime exceptions returned, checked ones wrapped. */
    private static RuntimeException failure(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) return runtime;
        return new IllegalStateException(failure);
    }

    /** Places one draw through the graphics' PoseStack and GL scissor boxes. */
    private final class Draw implements UiSubmission {
        private final GuiFrame frame;
        private final Object graphics, stack;
        private final Clip full;
        private final int[] hostBox = new int[4];
        private boolean captured, scissoring;
        private Clip applied;
        private Object batch;

        Draw(GuiFrame frame) {
            this.frame = frame;
            graphics = frame.graphics();
            stack = MemberBindings.call(pose, graphics);
            full = new Clip(0, 0, frame.pixelWidth(), frame.pixelHeight());
            applied = full;
        }

        /** A unit square mapped by the pose onto x, y, w, h, in GUI units. */
        private float[] columns(Pose p, float x, float y, float w, float h) {
            double s = frame.scale();
            return new float[] {
                (float) (p.xx() * w / s), (float) (p.yx() * w / s), 0, 0,
                (float) (p.xy() * h / s), (float) (p.yy() * h / s), 0, 0,
                0, 0, 1, 0,
                (float) ((p.xx() * x + p.xy() * y + p.dx()) / s),
                (float) ((p.yx() * x + p.yy() * y + p.dy()) / s), 0, 1
            };
        }

        /** Flushes before a clip or batch change and intersects the clip with the game's box. */
        private void prepareClip(Clip c, Object type) {
            if (!applied.equals(c) || batch != type) flush();
            if (!applied.equals(c)) {
                if (!captured) {
                    try {
                        // GL_SCISSOR_BOX, then GL_SCISSOR_TEST
                        scissorBox.invokeExact(3088, hostBox);
                        scissoring = (boolean) scissorEnabled.invokeExact(3089);
                    } catch (Throwable failure) {
                        throw failure(failure);
                    }
                    captured = true;
                }
                if (c.equals(full)) {
                    restoreClip();
                } else {
                    int left = c.left(), right = c.right();
                    int bottom = frame.pixelHeight() - c.bottom(), top = frame.pixelHeight() - c.top();
                    if (scissoring) {
                        left = Math.max(left, hostBox[0]);
                        bottom = Math.max(bottom, hostBox[1]);
                        right = Math.min(right, hostBox[0] + hostBox[2]);
                        top = Math.min(top, hostBox[1] + hostBox[3]);
                    }
                    MemberBindings.call(clip, left, bottom, Math.max(0, right - left), Math.max(0, top - bottom));
                }
                applied = c;
            }
            batch = type;
        }

        private void prepare(Pose p, Clip c, Object type, float x, float y, float w, float h) {
            prepareClip(c, type);
            Object placed = matrix(columns(p, x, y, w, h));
            MemberBindings.call(push, stack);
            try {
                MemberBindings.call(identity, stack);
                MemberBindings.call(multiply, stack, placed);
            } catch (RuntimeException | Error e) {
                MemberBindings.call(pop, stack);
                throw e;
            }
        }

        @Override public void nativeGui(Pose p, Clip c, float x, float y, Consumer<Object> paint) {
            prepare(p, c, paint, x, y, 1, 1);
            try {
                paint.accept(graphics);
            } finally {
                MemberBindings.call(pop, stack);
            }
        }

        @Override public void fill(Pose p, Clip c, float x, float y, float w, float h, int argb) {
            // A mirrored pose would turn the unit square inside out, so its x extent is flipped.
            if (p.xx() * p.yy() < p.xy() * p.yx()) {
                x += w;
                w = -w;
            }
            prepare(p, c, fill, x, y, w, h);
            try {
                MemberBindings.call(fill, graphics, 0, 0, 1, 1, argb);
            } finally {
                MemberBindings.call(pop, stack);
            }
        }

        @Override public boolean analyticFill(Pose p, Clip c, UiFill shape) {
            prepareClip(c, null);
            return shapes.fill(p, frame.scale(), null, shape);
        }

        @Override public boolean analyticShadow(Pose p, Clip c, UiShadow shadow) {
            prepareClip(c, null);
            return shapes.shadow(p, frame.scale(), null, shadow);
        }

        /** Blits draw at once with the shader colour as tint, blended, and then reset it. */
        @Override public void blit(Pose p, Clip c, Object id, int tw, int th, int u, int v, int sw,
                int sh, float x, float y, float w, float h, int tint) {
            prepare(p, c, id, x, y, w, h);
            try {
                MemberBindings.call(color, graphics, (tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f,
                        (tint & 255) / 255f, (tint >>> 24) / 255f);
                MemberBindings.call(blend);
                MemberBindings.call(blit, graphics, id, 0, 0, 1, 1, (float) u, (float) v, sw, sh, tw, th);
            } finally {
                MemberBindings.call(unblend);
                MemberBindings.call(color, graphics, 1f, 1f, 1f, 1f);
                MemberBindings.call(pop, stack);
            }
        }

        void flush() {
            MemberBindings.call(flush, graphics);
            batch = null;
        }

        private void restoreClip() {
            MemberBindings.call(clip, hostBox[0], hostBox[1], hostBox[2], hostBox[3]);
            if (!scissoring) MemberBindings.call(unclip);
        }

        void finish() {
            try {
                if (batch != null) flush();
            } finally {
                if (!applied.equals(full)) {
                    restoreClip();
                    applied = full;
                }
            }
        }
    }

    /** Ids are unique per bridge through a random path prefix and per upload through a counter. */
    private final class Textures implements TextureStore {
        private final String prefix = "gui/" + UUID.randomUUID() + "/";
        private final Object manager;
        private long next;

        Textures(Object manager) {
            this.manager = manager;
        }

        @Override public Object upload(BufferedImage pixels) {
            Object id = MemberBindings.call(location, "neutron", prefix + next++);
            int w = pixels.getWidth(), h = pixels.getHeight();
            Object nativeImage = MemberBindings.call(image, w, h, false);
            Object uploaded = null;
            try {
                int[] row = new int[w];
                for (int y = 0; y < h; y++) {
                    pixels.getRGB(0, y, w, 1, row, 0, w);
                    for (int x = 0; x < w; x++) {
                        // NativeImage stores ABGR, so red and blue swap places.
                        int argb = row[x];
                        pixel.invokeExact(nativeImage, x, y,
                                argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
                    }
                }
                uploaded = MemberBindings.call(texture, nativeImage);
                MemberBindings.call(filter, uploaded, true, false);
                MemberBindings.call(register, manager, id, uploaded);
                return id;
            } catch (Throwable failure) {
                if (uploaded == null) MemberBindings.call(closeImage, nativeImage);
                else MemberBindings.call(closeTexture, uploaded);
                throw failure(failure);
            }
        }

        /** Flushes an open draw before the texture it may still use goes. */
        @Override public void retire(Object id) {
            if (draw != null) draw.flush();
            MemberBindings.call(release, manager, id);
        }
    }
}

/*
 * Motion blur and world post effects for 26.2 clients on the Vulkan backend and for 26.3 clients
 * on the renderpearl API; OpenGL 26.2 clients are left to FrameHistory26. bind checks that no
 * rendering-replacing mod is loaded and builds two PearlWorldColorPass objects, one blending the
 * previous frame and one applying the post effects, then registers the world-frame hook and the
 * two hooks that reset when the tracked target is destroyed or the client disconnects. Each frame
 * compares world, main target, colour texture, size, camera entity and perspective with the
 * recorded values, and any change drops the history and issues a new token. GPU objects the
 * passes give up are released behind a fence after the next submission. Any runtime failure
 * stops the recorder for good.
 */
package neutron.adapter.mc262.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.draw.FencedTextureRetirements;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.motionblur.FrameHistory;
import neutron.adapter.common.motionblur.ModernFrameHistory;
import neutron.adapter.common.posteffects.WorldPostState;
import neutron.adapter.mc262.game.Mc262Game;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.port.WorldPostEffects;

final class PearlFrameHistory implements FrameHistory {
    /** Hook ids; available also needs the session's "level-change" hook. */
    private static final String FRAME = "world-frame-history";
    private static final String DESTROY = "world-frame-destroy";
    private static final String LOSS = "world-frame-loss";

    /** Null when motion blur cannot run here; a failure is logged first. */
    static PearlFrameHistory bind(Host host, Mc262Game game, GuiBindings api,
            ModernFrameHistory.ClientDispatch dispatch, List<HookSpec> specs) {
        try {
            Object client = game.minecraft();
            ClassLoader loader = client.getClass().getClassLoader();
            // Only resources are looked up, so none of these mods' classes is loaded.
            for (String marker : List.of("net/optifine/Config", "net/irisshaders/iris/Iris",
                    "net/coderbot/iris/Iris", "grondag/canvas/CanvasMod",
                    "net/vulkanmod/Initializer", "org/embeddedt/embeddium/impl/Embeddium",
                    "me/jellysquid/mods/sodium/client/SodiumClientMod",
                    "net/caffeinemc/mods/sodium/client/SodiumClientMod")) {
                if (loader.getResource(marker + ".class") != null) {
                    return null;
                }
            }
            MethodHandle getDevice = method(Class.forName("com.mojang.blaze3d.systems.RenderSystem",
                    false, loader), "getDevice");
            Object device = MemberBindings.call(getDevice);
            if (device == null) {
                return null;
            }
            // 26.3 draws through the renderpearl device itself; on 26.2 the device's backend
            // must be the Vulkan one, whose pipeline cache the passes keep in step with.
            Object vulkan = null;
            if (!"26.3".equals(host.releaseId())) {
                Field backend = device.getClass().getDeclaredField("backend");
                backend.setAccessible(true);
                vulkan = backend.get(device);
                if (vulkan == null || vulkan.getClass().getName().equals("com.mojang.blaze3d.opengl.GlDevice")) {
                    return null;
                }
            }
            FencedTextureRetirements retirements = new FencedTextureRetirements(
                    PearlFrameHistory::dispose,
                    task -> api.call(GuiMember.FENCE, task),
                    task -> api.call(GuiMember.SCHEDULE, client, task));
            PearlFrameHistory history = new PearlFrameHistory(host, game, dispatch, retirements,
                    getDevice, device,
                    new PearlWorldColorPass(loader, device, vulkan, retirements::retire, false),
                    new PearlWorldColorPass(loader, device, vulkan, retirements::retire, true));
            specs.add(new HookSpec(FRAME,
                    "net/minecraft/client/renderer/GameRenderer#render(Lnet/minecraft/client/DeltaTracker;Z)V",
                    HookSpec.Site.WORLD_FRAME_PEARL, 1, List.of(), false,
                    (events, args) -> history.frame()));
            specs.add(new HookSpec(DESTROY, "com/mojang/blaze3d/pipeline/RenderTarget#destroyBuffers()V",
                    HookSpec.Site.ENTRY, 1, List.of(-1), false, (events, args) -> {
                        // Only the target the history was recorded from clears it.
                        if (args[0] == history.target) {
                            history.reset();
                        }
                    }));
            specs.add(new HookSpec(LOSS,
                    "net/minecraft/client/Minecraft#disconnect(Lnet/minecraft/client/gui/screens/Screen;ZZ)V",
                    HookSpec.Site.ENTRY, 1, List.of(), false, (events, args) -> history.reset()));
            return history;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            host.log(host.releaseId() + " Motion Blur unavailable", unavailable);
            return null;
        }
    }

    private final Host host;
    private final Mc262Game game;
    private final ModernFrameHistory.ClientDispatch dispatch;
    private final FencedTextureRetirements retirements;
    private final MethodHandle getDevice;
    private final Object device;
    private final PearlWorldColorPass blur;
    private final PearlWorldColorPass post;
    private final WorldPostState state = new WorldPostState();
    private final MethodHandle gameRenderer, mainTarget, color, colorView, width, height,
            cameraEntity, options, cameraType;
    private Object world, target, texture, camera, perspective, token;
    private int w, h;
    /** Whether each pass holds a history texture for the current target. */
    private boolean blurReady, postReady;
    private boolean failed;
    /** Null means no motion blur; the post effects may still run. */
    private Blend blend;

    private PearlFrameHistory(Host host, Mc262Game game, ModernFrameHistory.ClientDispatch dispatch,
            FencedTextureRetirements retirements, MethodHandle getDevice, Object device,
            PearlWorldColorPass blur, PearlWorldColorPass post) throws ReflectiveOperationException {
        this.host = host;
        this.game = game;
        this.dispatch = dispatch;
        this.retirements = retirements;
        this.getDevice = getDevice;
        this.device = device;
        this.blur = blur;
        this.post = post;
        ClassLoader loader = game.minecraft().getClass().getClassLoader();
        Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", false, loader);
        Class<?> renderer = Class.forName("net.minecraft.client.renderer.GameRenderer", false, loader);
        Class<?> renderTarget = Class.forName("com.mojang.blaze3d.pipeline.RenderTarget", false, loader);
        gameRenderer = field(minecraft, "gameRenderer");
        mainTarget = method(renderer, "mainRenderTarget");
        color = method(renderTarget, "getColorTexture");
        colorView = method(renderTarget, "getColorTextureView");
        width = field(renderTarget, "width");
        height = field(renderTarget, "height");
        cameraEntity = method(minecraft, "getCameraEntity");
        options = field(minecraft, "options");
        cameraType = method(Class.forName("net.minecraft.client.Options", false, loader), "getCameraType");
    }

    private static MethodHandle method(Class<?> owner, String name) throws ReflectiveOperationException {
        return MethodHandles.publicLookup().unreflect(owner.getMethod(name));
    }

    private static MethodHandle field(Class<?> owner, String name) throws ReflectiveOperationException {
        return MethodHandles.publicLookup().unreflectGetter(owner.getField(name));
    }

    /** Closes a retired GPU object; compiled Vulkan pipelines are destroyed instead. */
    private static void dispose(Object resource) {
        try {
            Method release;
            try {
                release = resource.getClass().getMethod("close");
            } catch (NoSuchMethodException noClose) {
                release = resource.getClass().getMethod("destroy");
            }
            release.setAccessible(true);
            release.invoke(resource);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot release " + resource, failure);
        }
    }

    @Override
    public boolean available(HookInstaller hooks) {
        return !failed && hooks.active(FRAME) && hooks.active(DESTROY)
                && hooks.active(LOSS) && hooks.active("level-change");
    }

    @Override
    public WorldPostEffects postEffects(HookInstaller hooks) {
        return available(hooks) ? state : null;
    }

    @Override
    public void onWorldFrame(Blend next) {
        try {
            // A new callback always starts from an empty history and a new token.
            dispatch.run(() -> {
                blend = next;
                reset();
                return null;
            });
        } catch (Exception error) {
            throw new IllegalStateException("Cannot change world frame callback", error);
        }
    }

    /** Drops both history textures and the recorded values, so the next frame reallocates. */
    @Override
    public void reset() {
        blur.reset();
        post.reset();
        blurReady = false;
        postReady = false;
        world = null;
        target = null;
        texture = null;
        camera = null;
        perspective = null;
        token = null;
    }

    private void frame() {
        state.update();
        WorldPostState.Frame effects = state.frame();
        if (failed || blend == null && !effects.active() && !postReady) {
            return;
        }
        try {
            // A replaced device stops the recorder without touching the old device's objects.
            if (MemberBindings.call(getDevice) != device) {
                failed = true;
                return;
            }
            Object client = game.minecraft();
            Object level = game.level();
            Object main = MemberBindings.call(mainTarget, MemberBindings.call(gameRenderer, client));
            Object attachment = MemberBindings.call(color, main);
            if (level == null || !game.isInWorld() || attachment == null) {
                reset();
                return;
            }
            Object entity = MemberBindings.call(cameraEntity, client);
            Object mode = MemberBindings.call(cameraType, MemberBindings.call(options, client));
            int widthNow = (Integer) MemberBindings.call(width, main);
            int heightNow = (Integer) MemberBindings.call(height, main);
            if (level != world || main != target || attachment != texture || widthNow != w
                    || heightNow != h || entity != camera || mode != perspective) {
                reset();
                world = level;
                target = main;
                texture = attachment;
                camera = entity;
                perspective = mode;
                w = widthNow;
                h = heightNow;
                token = new Object();
            }
            Object view = MemberBindings.call(colorView, main);
            // The history keeps the blended frame without the post effects, which are applied
            // afterwards.
            if (blend != null) {
                if (!blurReady) {
                    blur.allocate(texture, w, h);
                    blurReady = true;
                }
                blur.frame(texture, view, blend.weight(token, System.nanoTime()));
            }
            if (effects.active()) {
                if (!postReady) {
                    post.allocate(texture, w, h);
                    postReady = true;
                }
                post.frame(texture, view, effects);
            } else if (postReady) {
                post.reset();
                postReady = false;
            }
        } catch (RuntimeException | LinkageError failure) {
            failed = true;
            reset();
            host.log(host.releaseId() + " Motion Blur stopped", failure);
        }
    }

    /** Fences the GPU objects retired since the last submission. */
    void afterSubmission() {
        retirements.afterSubmission();
    }

    /** Retires every GPU object of both passes and releases them behind one last fence. */
    void close() {
        blur.release();
        post.release();
        retirements.close();
    }
}

/*
 * Keeps a world-frame history and optional color post effects on the game client's main render
 * target, driven by hooks that bind registers. A per-frame hook runs frame, which reads client
 * state through method handles, resets when the world, camera, perspective, target, size or GL ids
 * change, and blends through FrameComposite with a weight from the callback. It then runs
 * GlWorldPostEffect on the color texture. Destruction of the tracked target and a loss event both
 * call reset, and a failure disables the feature permanently.
 */
package neutron.adapter.common.motionblur;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;

/** Modern Minecraft host implementation for world frame history and color effects. */
public final class ModernFrameHistory implements WorldFrameHistory {
  /** Runs a task through the client's dispatcher. */
  @FunctionalInterface
  public interface ClientDispatch {
    void run(Callable<Void> task) throws Exception;
  }

  /**
   * Hook names; available checks these same strings, so a hook that did not install disables the
   * feature.
   */
  static final String FRAME = "world-frame-history";
  static final String DESTROY = "world-frame-destroy";
  static final String LOSS = "world-frame-loss";
  private static final String MC = "net/minecraft/client/Minecraft#";
  private static final String TARGET = "com/mojang/blaze3d/pipeline/RenderTarget";
  private final ClientDispatch dispatch;
  private final Object client;
  private final BooleanSupplier inWorld;
  private final Host host;
  private final FrameComposite composite;
  private final GlWorldPostEffect post;
  /**
   * Handles into the client and its main render target, bound once in the constructor from
   * descriptor strings.
   */
  private final MethodHandle level, target, width, height, framebuffer, color;
  private final MethodHandle cameraEntity, options, cameraType, viewWidth, viewHeight;
  private WorldFrameHistory.Blend callback;
  /**
   * State seen on the previous frame, where any identity change forces a reset; token is a fresh
   * object per tracked state and is passed to the blend callback with the frame time.
   */
  private Object world, surface, camera, perspective, token;
  private int w, h, fbo, texture;
  private boolean failed;

  /**
   * Returns null when a listed marker class is present, when FrameGl cannot be opened, or when
   * binding fails; otherwise it adds three hooks to specs, each capturing the new instance.
   */
  public static ModernFrameHistory bind(Host host, NameResolver names, Object client,
      BooleanSupplier inWorld, ClientDispatch dispatch, List<HookSpec> specs,
      String renderMethod, String lossMethod) {
    try {
      ClassLoader loader = host.clientClass().getClassLoader();
      // Renderer mods that replace the vanilla pipeline disable this feature.
      for (String marker : List.of("net/optifine/Config",
          "net/irisshaders/iris/Iris",
          "net/coderbot/iris/Iris",
          "grondag/canvas/CanvasMod", "net/vulkanmod/Initializer",
          "org/embeddedt/embeddium/impl/Embeddium",
          "me/jellysquid/mods/sodium/client/SodiumClientMod",
          "net/caffeinemc/mods/sodium/client/SodiumClientMod"))
        if (loader.getResource(marker + ".class") != null) return null;
      FrameGl gl = FrameGl.open(loader);
      if (gl == null) return null;
      ModernFrameHistory history = new ModernFrameHistory(
          host, names, client, inWorld, dispatch, gl);
      specs.add(new HookSpec(FRAME, renderMethod, HookSpec.Site.WORLD_FRAME_REBIND,
          1, List.of(), false, (events, args) -> history.frame()));
      // Only destruction of the tracked main target resets history; destroying any other render
      // target is ignored.
      specs.add(new HookSpec(DESTROY, TARGET + "#destroyBuffers()V",
          HookSpec.Site.ENTRY, 1, List.of(-1), false,
          (events, args) -> { if (args[0] == history.surface) history.reset(); }));
      specs.add(new HookSpec(LOSS, lossMethod, HookSpec.Site.ENTRY, 1,
          List.of(), false, (events, args) -> history.reset()));
      return history;
    } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
      host.log(host.releaseId() + " Motion Blur unavailable", unavailable);
      return null;
    }
  }
  /**
   * Binding failures here escape to the catch in bind, so a partly built instance is never
   * returned.
   */
  private ModernFrameHistory(Host host, NameResolver names, Object client,
      BooleanSupplier inWorld, ClientDispatch dispatch, FrameGl gl) {
    this.host = host;
    this.client = client;
    this.inWorld = inWorld;
    this.dispatch = dispatch;
    composite = new FrameComposite(gl);
    post = new GlWorldPostEffect(host, gl);
    var bindings = new MemberBindings(host, names);
    cameraEntity = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;",
        MemberBindings.Kind.VIRTUAL);
    options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
    cameraType = bindings.bind("net/minecraft/client/Options#getCameraType()Lnet/minecraft/client/CameraType;",
        MemberBindings.Kind.VIRTUAL);
    viewWidth = bindings.bind(TARGET + "#viewWidth", MemberBindings.Kind.GET);
    viewHeight = bindings.bind(TARGET + "#viewHeight", MemberBindings.Kind.GET);
    level = bindings.bind(MC + "level", MemberBindings.Kind.GET);
    target = bindings.bind(MC + "getMainRenderTarget()L" + TARGET + ";", MemberBindings.Kind.VIRTUAL);
    width = bindings.bind(TARGET + "#width", MemberBindings.Kind.GET);
    height = bindings.bind(TARGET + "#height", MemberBindings.Kind.GET);
    framebuffer = bindings.bind(TARGET + "#frameBufferId", MemberBindings.Kind.GET);
    color = bindings.bind(TARGET + "#colorTextureId", MemberBindings.Kind.GET);
  }
  /** True when nothing has failed and all required hooks are installed. */
  public boolean available(HookInstaller hooks) {
    // Also requires the hook named level-change.
    return !failed && hooks.active(FRAME) && hooks.active(DESTROY) && hooks.active(LOSS)
        && hooks.active("level-change");
  }

  /** Returns the post-effect controls when they can be used, otherwise null. */
  public WorldPostEffects postEffects(HookInstaller hooks) {
    return available(hooks) && post.available() ? post.controls() : null;
  }

  public void onWorldFrame(WorldFrameHistory.Blend next) {
    try {
      // The callback swap and reset go through dispatch. reset nulls the tracked world, so the
      // next frame takes the change branch and allocates the composite for the new callback. Any
      // failure from dispatch, checked or not, surfaces as IllegalStateException.
      dispatch.run(() -> { callback = next; reset(); return null; });
    } catch (Exception failure) {
      throw new IllegalStateException("Cannot update world frame callback", failure);
    }
  }

  public void reset() {
    // Frees composite and post-effect resources and forgets tracked references. The numeric fields
    // keep their values, but the nulled references alone make the next frame see a change.
    composite.clear();
    post.clear();
    perspective = world = surface = camera = token = null;
  }

  /**
   * Unchecked exceptions and errors pass through unchanged so the catch in frame still handles
   * them; checked ones are wrapped.
   */
  private static Object read(MethodHandle handle, Object receiver) {
    try {
      return handle.invoke(receiver);
    } catch (RuntimeException | Error failure) {
      throw failure;
    } catch (Throwable failure) {
      throw new IllegalStateException("Cannot read client state", failure);
    }
  }

  private void frame() {
    // Settings update every frame even without a callback, so turning the effect on is noticed;
    // objects left from an active period are freed once it turns off.
    post.controls().update();
    if (!post.active() && post.allocated()) post.clear();
    // Parses as (no callback and no active post effect) or failed.
    if (callback == null && !post.active() || failed) return;
    try {
      var currentWorld = read(level, client);
      var main = read(target, client);
      var currentCamera = read(cameraEntity, client);
      var mode = read(cameraType, read(options, client));
      // These are unboxing casts, so a null from a handle throws NullPointerException, which the
      // catch treats as a failure.
      int widthNow = (Integer) read(width, main), heightNow = (Integer) read(height, main);
      int framebufferNow = (Integer) read(framebuffer, main), colorNow = (Integer) read(color, main);
      // An unusable frame, such as one outside a world or a target whose view size differs from
      // its size, drops history instead of blending.
      if (currentWorld == null || widthNow <= 0 || heightNow <= 0
          || !inWorld.getAsBoolean()
          || (Integer) read(viewWidth, main) != widthNow
          || (Integer) read(viewHeight, main) != heightNow
          || !composite.supports(framebufferNow, colorNow, widthNow, heightNow)) {
        reset();
        return;
      }
      // Objects are compared by identity: a new world, camera entity, perspective or target
      // object, or any changed size or GL id, restarts history with a new token.
      if (world != currentWorld || currentCamera != camera || mode != perspective
          || surface != main || w != widthNow || h != heightNow
          || fbo != framebufferNow || texture != colorNow) {
        reset();
        world = currentWorld;
        camera = currentCamera;
        perspective = mode;
        surface = main;
        w = widthNow;
        h = heightNow;
        fbo = framebufferNow;
        texture = colorNow;
        // Composite storage is allocated only while a blend callback exists; the post effect keeps
        // its own scratch texture.
        if (callback != null) composite.allocate(texture, w, h);
        token = new Object();
      }
      // Blending runs before the post effect, so the color adjustment applies to the blended
      // image.
      if (callback != null) composite.frame(callback.weight(token, System.nanoTime()));
      if (post.active()) post.frame(texture, w, h);
    } catch (RuntimeException | LinkageError failure) {
      // After this, available reports false and frame returns at once.
      failed = true;
      reset();
      host.log(host.releaseId() + " Motion Blur stopped", failure);
    }
  }
}

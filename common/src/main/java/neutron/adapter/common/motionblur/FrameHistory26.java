/*
 * Drives motion blur and GL post effects for a game client whose render device uses an OpenGL
 * backend, reaching game classes only through MemberBindings handles. bind checks that no
 * rendering-replacing mod is loaded, that the device is GL-backed and that OpenGL 4.5 is present.
 * It then registers three hooks: one per rendered world frame that calls frame, and two that call
 * reset when the main render target is destroyed or the client disconnects. frame rebuilds history
 * whenever the world, target, texture, size, camera entity or camera type changes, then blends and
 * applies post effects.
 */
package neutron.adapter.common.motionblur;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;

public final class FrameHistory26 implements FrameHistory {
  private static final String MC = "net/minecraft/client/Minecraft#";

  private static final String TARGET = "com/mojang/blaze3d/pipeline/RenderTarget";
  private static final String FRAME = "world-frame-history";
  private static final String DESTROY = "world-frame-destroy";
  private static final String LOSS = "world-frame-loss";
  private final Host host;
  private final Object client;
  private final Supplier<?> currentLevel;
  private final BooleanSupplier inWorld;
  private final ModernFrameHistory.ClientDispatch dispatch;
  private final TextureComposite26 composite;
  private final GlWorldPostEffect post;
  private final Object device;
  private final Class<?> textureClass;
  private final MethodHandle getDevice;
  private final MethodHandle mainTarget;
  private final MethodHandle color;
  private final MethodHandle glId;
  private final MethodHandle closed;
  private final MethodHandle width;
  private final MethodHandle height;
  private final MethodHandle cameraEntity;
  private final MethodHandle options;
  private final MethodHandle cameraType;
  /**
   * Identities the current history was built for. frame compares each one by reference, and reset
   * nulls them all to force a rebuild on the next frame.
   */
  private Object world, target, texture, camera, perspective, token;
  private int w, h;
  /**
   * Set on any failure and never cleared in this class, so frames stop for the life of this
   * instance and available reports false.
   */
  private boolean failed;
  /**
   * Null means no blend is requested, and frame then only runs post effects.
   */
  private WorldFrameHistory.Blend blend;

  /**
   * Returns null whenever motion blur cannot run, logging first if an exception was the cause.
   * Hooks are added to specs only on success, so otherwise the caller has nothing to install.
   */
  public static FrameHistory26 bind(
      Host host,
      MemberBindings bindings,
      Object client,
      Supplier<?> currentLevel,
      BooleanSupplier inWorld,
      ModernFrameHistory.ClientDispatch dispatch,
      List<HookSpec> specs) {
    try {
      ClassLoader loader = host.clientClass().getClassLoader();
      // Stay off when a mod that takes over rendering is present.
      for (String marker :
          List.of(
              "net/optifine/Config",
              "net/irisshaders/iris/Iris",
              "net/coderbot/iris/Iris",
              "grondag/canvas/CanvasMod",
              "net/vulkanmod/Initializer",
              "org/embeddedt/embeddium/impl/Embeddium",
              "me/jellysquid/mods/sodium/client/SodiumClientMod",
              "net/caffeinemc/mods/sodium/client/SodiumClientMod"))
        if (loader.getResource(marker + ".class") != null) return null;
      MethodHandle getDevice =
          bindings.bind(
              "com/mojang/blaze3d/systems/RenderSystem#tryGetDevice()Lcom/mojang/blaze3d/systems/GpuDevice;",
              MemberBindings.Kind.STATIC);
      // Without a device there is nothing to bind to.
      Object device = MemberBindings.call(getDevice);
      if (device == null) return null;
      Object backend =
          MemberBindings.call(
              bindings.bind("com/mojang/blaze3d/systems/GpuDevice#backend", MemberBindings.Kind.GET),
              device);
      // The comparison is by exact class, so any other backend class is rejected.
      if (backend == null
          || backend.getClass()
              != bindings.type("com/mojang/blaze3d/opengl/GlDevice")) return null;
      TextureComposite26 gl = TextureComposite26.open(loader);
      if (gl == null) return null;
      FrameHistory26 history =
          new FrameHistory26(
              host,
              bindings,
              client,
              currentLevel,
              inWorld,
              dispatch,
              gl,
              device,
              getDevice);
      Object main = MemberBindings.call(history.mainTarget, client);
      // The main target's color texture must pass the GL checks before any hook is registered.
      if (!history.supports(main, MemberBindings.call(history.color, main))) return null;
      specs.add(
          new HookSpec(
              FRAME,
              "net/minecraft/client/renderer/GameRenderer#render(Lnet/minecraft/client/DeltaTracker;Z)V",
              HookSpec.Site.WORLD_FRAME_12111,
              1,
              List.of(),
              false,
              (events, args) -> history.frame()));
      specs.add(
          new HookSpec(
              DESTROY,
              TARGET + "#destroyBuffers()V",
              HookSpec.Site.ENTRY,
              1,
              List.of(-1),
              false,
              (events, args) -> {
                // Only destroying the target the history was built for triggers a reset; other
                // render targets are ignored.
                if (args[0] == history.target) history.reset();
              }));
      specs.add(
          new HookSpec(
              LOSS,
              MC
                  + "disconnect(Lnet/minecraft/client/gui/screens/Screen;ZZ)V",
              HookSpec.Site.ENTRY,
              1,
              List.of(),
              false,
              (events, args) -> history.reset()));
      return history;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      host.log(host.releaseId() + " Motion Blur unavailable", unavailable);
      return null;
    }
  }

  private FrameHistory26(
      Host host,
      MemberBindings bindings,
      Object client,
      Supplier<?> currentLevel,
      BooleanSupplier inWorld,
      ModernFrameHistory.ClientDispatch dispatch,
      TextureComposite26 gl,
      Object device,
      MethodHandle getDevice) {
    this.host = host;
    this.client = client;
    this.currentLevel = currentLevel;
    this.inWorld = inWorld;
    this.dispatch = dispatch;
    composite = gl;
    post = new GlWorldPostEffect(host, gl.api());
    this.device = device;
    this.getDevice = getDevice;
    // On 26.2 the main target is reached through the game renderer's accessor; other releases call
    // the client's getter directly.
    if (host.releaseId().equals("26.2")) {
      MethodHandle game = bindings.bind(MC + "gameRenderer", MemberBindings.Kind.GET);
      mainTarget = MethodHandles.filterReturnValue(game,
          bindings.bind("net/minecraft/client/renderer/GameRenderer#mainRenderTarget()L" + TARGET + ";", MemberBindings.Kind.VIRTUAL));
    } else {
      mainTarget = bindings.bind(MC + "getMainRenderTarget()L" + TARGET + ";", MemberBindings.Kind.VIRTUAL);
    }
    color = bindings.bind(TARGET + "#getColorTexture()Lcom/mojang/blaze3d/textures/GpuTexture;", MemberBindings.Kind.VIRTUAL);
    width = bindings.bind(TARGET + "#width", MemberBindings.Kind.GET);
    height = bindings.bind(TARGET + "#height", MemberBindings.Kind.GET);
    glId = bindings.bind("com/mojang/blaze3d/opengl/GlTexture#glId()I", MemberBindings.Kind.VIRTUAL);
    // The GL texture class is the receiver type of glId, so supports can reject non-GL textures by
    // exact class.
    textureClass = glId.type().parameterType(0);
    closed = bindings.bind("com/mojang/blaze3d/textures/GpuTexture#isClosed()Z", MemberBindings.Kind.VIRTUAL);
    cameraEntity = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
    options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
    cameraType = bindings.bind("net/minecraft/client/Options#getCameraType()Lnet/minecraft/client/CameraType;", MemberBindings.Kind.VIRTUAL);
  }

  /**
   * Rejects missing, non-GL or closed attachments before reading their GL name and the target's
   * current size.
   */
  private boolean supports(Object main, Object attachment) {
    if (attachment == null || attachment.getClass() != textureClass || (boolean) MemberBindings.call(closed, attachment))
      return false;
    int id = (int) MemberBindings.call(glId, attachment);
    int widthNow = (int) MemberBindings.call(width, main);
    int heightNow = (int) MemberBindings.call(height, main);
    return composite.supportsTexture(id, widthNow, heightNow);
  }

  @Override
  public boolean available(HookInstaller hooks) {
    // Besides the three hooks bind registers, the level-change hook must also be active.
    return !failed
        && hooks.active(FRAME)
        && hooks.active(DESTROY)
        && hooks.active(LOSS)
        && hooks.active("level-change");
  }

  @Override
  public WorldPostEffects postEffects(HookInstaller hooks) {
    // Post controls are offered only when the history is available and the post effect reports
    // itself available.
    return available(hooks) && post.available() ? post.controls() : null;
  }

  /**
   * Runs through dispatch. Swapping the blend also drops the history, so the new callback starts
   * fresh, and any exception is rethrown as IllegalStateException.
   */
  public void onWorldFrame(WorldFrameHistory.Blend next) {
    try {
      dispatch.run(
          () -> {
            blend = next;
            reset();
            return null;
          });
    } catch (Exception error) {
      throw new IllegalStateException("Cannot change world frame callback", error);
    }
  }

  @Override
  public void reset() {
    // GL objects are deleted only while the device seen at bind time is still current; otherwise
    // only the cached references are dropped.
    if (MemberBindings.call(getDevice) == device) {
      composite.clear();
      post.clear();
    }
    texture = target = world = perspective = camera = token = null;
  }

  private void frame() {
    // Controls are updated every frame, even when nothing else runs.
    post.controls().update();
    // There is nothing to do when no blend is set and post effects are neither active nor holding
    // resources.
    if ((blend == null && !post.active() && !post.allocated()) || failed) return;
    try {
      // A changed device stops this instance for good.
      if (MemberBindings.call(getDevice) != device) {
        failed = true;
        return;
      }
      Object level = currentLevel.get();
      Object main = MemberBindings.call(mainTarget, client);
      Object attachment = MemberBindings.call(color, main);
      // Leaving the world or meeting an unsuitable target drops the history without failing, so
      // blur resumes when conditions return.
      if (level == null
          || !inWorld.getAsBoolean()
          || !supports(main, attachment)
          || !composite.canSwitchProgram()) {
        reset();
        return;
      }
      Object entity = MemberBindings.call(cameraEntity, client);
      Object mode = MemberBindings.call(cameraType, MemberBindings.call(options, client));
      int widthNow = (int) MemberBindings.call(width, main);
      int heightNow = (int) MemberBindings.call(height, main);

      // Any change invalidates the history. Example: a resize from 1920x1080 to 1280x720 resets,
      // stores the new size and allocates at 1280x720, and the fresh token passed to blend.weight
      // marks frames of the new history.
      if (level != world
          || main != target
          || texture != attachment
          || w != widthNow
          || h != heightNow
          || camera != entity
          || perspective != mode) {
        reset();
        world = level;
        target = main;
        texture = attachment;
        camera = entity;
        perspective = mode;
        w = widthNow;
        h = heightNow;
        // Allocation happens only when a blend is set; post effects receive the size on every
        // frame.
        if (blend != null) composite.allocate((int) MemberBindings.call(glId, texture), w, h);
        token = new Object();
      }
      // The weight comes from the blend callback, given the token and the current time in
      // nanoseconds.
      if (blend != null) composite.frame(blend.weight(token, System.nanoTime()));
      if (post.active() || post.allocated()) {
        post.frame((int) MemberBindings.call(glId, texture), w, h);
      }
    } catch (RuntimeException | LinkageError failure) {
      failed = true;
      reset();
      host.log(host.releaseId() + " Motion Blur stopped", failure);
    }
  }
}

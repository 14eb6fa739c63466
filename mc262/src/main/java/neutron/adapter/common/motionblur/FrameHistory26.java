/*
 * Records blended world frames for clients rendering through a GpuDevice whose backend is the
 * OpenGL GlDevice, and feeds the same colour texture to the post effect. bind runs every check up
 * front and only then registers three hooks: the world-frame hook calls frame, while destruction
 * of the tracked render target and disconnect call reset. Each frame compares world, main target,
 * colour texture, size, camera entity and perspective with the recorded values; any change resets,
 * reallocates and issues a new token before the composite blends with the callback's weight. Any
 * runtime failure disables the recorder for good.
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

/**
 * OpenGL world-frame recorder for clients that render through the
 * GpuDevice render system.
 */
public final class FrameHistory26 implements FrameHistory {
	/**
	 * Hook ids; available requires all three plus the shared "level-change" hook to be active.
	 */
	private static final String MC = "net/minecraft/client/Minecraft#";
	private static final String TARGET = "com/mojang/blaze3d/pipeline/RenderTarget";
	private static final String FRAME = "world-frame-history";
	private static final String DESTROY = "world-frame-destroy";
	private static final String LOSS = "world-frame-loss";

	public static FrameHistory26 bind(Host host, MemberBindings bindings, Object client,
	                                  Supplier<?> currentLevel, BooleanSupplier inWorld,
	                                  ModernFrameHistory.ClientDispatch dispatch, List<HookSpec> specs) {
		try {
			// Stay off when a conflicting renderer mod is installed.
			ClassLoader loader = host.clientClass().getClassLoader();
			for (String marker : List.of("net/optifine/Config", "net/irisshaders/iris/Iris",
					"net/coderbot/iris/Iris", "grondag/canvas/CanvasMod",
					"net/vulkanmod/Initializer", "org/embeddedt/embeddium/impl/Embeddium",
					"me/jellysquid/mods/sodium/client/SodiumClientMod",
					"net/caffeinemc/mods/sodium/client/SodiumClientMod")) {
				// Only resources are looked up, so none of these classes is loaded; finding any
				// one returns null before any hook is registered.
				if (loader.getResource(marker + ".class") != null) {
					return null;
				}
			}
			// The handle is kept so reset and frame can compare the current device by identity
			// with the one captured here.
			MethodHandle getDevice = bindings.bind(
					"com/mojang/blaze3d/systems/RenderSystem#tryGetDevice()Lcom/mojang/blaze3d/systems/GpuDevice;",
					MemberBindings.Kind.STATIC);
			Object device = MemberBindings.call(getDevice);
			if (device == null) {
				return null;
			}
			Object backend = MemberBindings.call(bindings.bind(
					"com/mojang/blaze3d/systems/GpuDevice#backend", MemberBindings.Kind.GET), device);
			if (backend == null || backend.getClass() != bindings.type("com/mojang/blaze3d/opengl/GlDevice")) {
				return null;
			}
			TextureComposite26 gl = TextureComposite26.open(loader);
			if (gl == null) {
				return null;
			}
			FrameHistory26 history = new FrameHistory26(host, bindings, client, currentLevel,
					inWorld, dispatch, gl, device, getDevice);
			// Checked once before registering hooks: if the main target's colour texture is not
			// supported now, no hooks are added at all.
			Object main = MemberBindings.call(history.mainTarget, client);
			if (!history.supports(main, MemberBindings.call(history.color, main))) {
				return null;
			}
			specs.add(new HookSpec(FRAME,
					"net/minecraft/client/renderer/GameRenderer#render(Lnet/minecraft/client/DeltaTracker;Z)V",
					HookSpec.Site.WORLD_FRAME_12111, 1, List.of(), false,
					(events, args) -> history.frame()));
			specs.add(new HookSpec(DESTROY, TARGET + "#destroyBuffers()V", HookSpec.Site.ENTRY,
					1, List.of(-1), false, (events, args) -> {
						// Only the destruction of the render target that frame last recorded
						// clears the history; other targets are ignored.
						if (args[0] == history.target) {
							history.reset();
						}
					}));
			specs.add(new HookSpec(LOSS, MC + "disconnect(Lnet/minecraft/client/gui/screens/Screen;ZZ)V",
					HookSpec.Site.ENTRY, 1, List.of(), false, (events, args) -> history.reset()));
			return history;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
			host.log(host.releaseId() + " Motion Blur unavailable", unavailable);
			return null;
		}
	}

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
	private Object world;
	private Object target;
	private Object texture;
	private Object camera;
	private Object perspective;
	private Object token;
	private int w;
	private int h;
	private boolean failed;
	private WorldFrameHistory.Blend blend;

	private FrameHistory26(Host host, MemberBindings bindings, Object client,
	                       Supplier<?> currentLevel, BooleanSupplier inWorld,
	                       ModernFrameHistory.ClientDispatch dispatch, TextureComposite26 gl,
	                       Object device, MethodHandle getDevice) {
		this.host = host;
		this.client = client;
		this.currentLevel = currentLevel;
		this.inWorld = inWorld;
		this.dispatch = dispatch;
		this.composite = gl;
		this.post = new GlWorldPostEffect(host, gl.api());
		this.device = device;
		this.getDevice = getDevice;
		// On release "26.2" the main target is reached through the game renderer;
		// filterReturnValue composes the two handles so mainTarget still takes the client as its
		// only argument.
		this.mainTarget = host.releaseId().equals("26.2")
				? MethodHandles.filterReturnValue(bindings.bind(MC + "gameRenderer", MemberBindings.Kind.GET),
				bindings.bind("net/minecraft/client/renderer/GameRenderer#mainRenderTarget()L" + TARGET + ";",
						MemberBindings.Kind.VIRTUAL))
				: bindings.bind(MC + "getMainRenderTarget()L" + TARGET + ";", MemberBindings.Kind.VIRTUAL);
		this.color = bindings.bind(TARGET + "#getColorTexture()Lcom/mojang/blaze3d/textures/GpuTexture;",
				MemberBindings.Kind.VIRTUAL);
		this.width = bindings.bind(TARGET + "#width", MemberBindings.Kind.GET);
		this.height = bindings.bind(TARGET + "#height", MemberBindings.Kind.GET);
		this.glId = bindings.bind("com/mojang/blaze3d/opengl/GlTexture#glId()I", MemberBindings.Kind.VIRTUAL);
		// The first parameter type of the glId handle is the GlTexture class, which supports uses
		// for its exact-class check.
		this.textureClass = glId.type().parameterType(0);
		this.closed = bindings.bind("com/mojang/blaze3d/textures/GpuTexture#isClosed()Z", MemberBindings.Kind.VIRTUAL);
		this.cameraEntity = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;",
				MemberBindings.Kind.VIRTUAL);
		this.options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
		this.cameraType = bindings.bind("net/minecraft/client/Options#getCameraType()Lnet/minecraft/client/CameraType;",
				MemberBindings.Kind.VIRTUAL);
	}

	/**
	 * Rejects a missing, non-GlTexture or closed colour attachment, then asks the composite
	 * whether it can work with that texture id at the main target's current size.
	 */
	private boolean supports(Object main, Object attachment) {
		if (attachment == null || attachment.getClass() != textureClass
				|| (Boolean) MemberBindings.call(closed, attachment)) {
			return false;
		}
		int id = (Integer) MemberBindings.call(glId, attachment);
		int widthNow = (Integer) MemberBindings.call(width, main);
		int heightNow = (Integer) MemberBindings.call(height, main);
		return composite.supportsTexture(id, widthNow, heightNow);
	}

	@Override
	public boolean available(HookInstaller hooks) {
		return !failed && hooks.active(FRAME) && hooks.active(DESTROY)
				&& hooks.active(LOSS) && hooks.active("level-change");
	}

	@Override
	public WorldPostEffects postEffects(HookInstaller hooks) {
		return available(hooks) && post.available() ? post.controls() : null;
	}

	@Override
	public void onWorldFrame(WorldFrameHistory.Blend next) {
		try {
			// Changing the callback always resets, so the new blend starts with an empty history
			// and a new token; a failure inside dispatch is rethrown wrapped in
			// IllegalStateException.
			dispatch.run(() -> {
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
		// GL resources are only released while the device captured at bind is still current;
		// otherwise just the references are dropped. Clearing target and world is enough to force
		// the change branch in frame, so w and h are left as they are.
		if (MemberBindings.call(getDevice) == device) {
			composite.clear();
			post.clear();
		}
		texture = null;
		target = null;
		world = null;
		perspective = null;
		camera = null;
		token = null;
	}

	private void frame() {
		post.controls().update();
		// Work continues while a post effect is still allocated even if it is no longer active;
		// once failed is set nothing runs again.
		if ((blend != null || post.active() || post.allocated()) && !failed) {
			try {
				// A replaced device stops recording for good, without touching resources that
				// belonged to the old device.
				if (MemberBindings.call(getDevice) != device) {
					failed = true;
					return;
				}
				Object level = currentLevel.get();
				Object main = MemberBindings.call(mainTarget, client);
				Object attachment = MemberBindings.call(color, main);
				// Leaving the world, an unusable colour texture or a composite that cannot switch
				// program drops the history for this frame.
				if (level == null || !inWorld.getAsBoolean() || !supports(main, attachment)
						|| !composite.canSwitchProgram()) {
					reset();
					return;
				}
				Object entity = MemberBindings.call(cameraEntity, client);
				Object mode = MemberBindings.call(cameraType, MemberBindings.call(options, client));
				int widthNow = (Integer) MemberBindings.call(width, main);
				int heightNow = (Integer) MemberBindings.call(height, main);
				// All checks are by identity or exact value: resizing from 1920x1080 to 1280x720
				// changes w and h, so the history resets, is reallocated at 1280x720 and gets a
				// new token.
				if (level != world || main != target || texture != attachment || w != widthNow
						|| h != heightNow || camera != entity || perspective != mode) {
					reset();
					world = level;
					target = main;
					texture = attachment;
					camera = entity;
					perspective = mode;
					w = widthNow;
					h = heightNow;
					if (blend != null) {
						// The composite is only allocated when a blend is set; post-effect-only
						// frames skip it.
						composite.allocate((Integer) MemberBindings.call(glId, texture), w, h);
					}
					// A fresh token marks a new history run and is passed to every weight call
					// until the next change.
					token = new Object();
				}
				if (blend != null) {
					composite.frame(blend.weight(token, System.nanoTime()));
				}
				if (post.active() || post.allocated()) {
					post.frame((Integer) MemberBindings.call(glId, texture), w, h);
				}
			} catch (RuntimeException | LinkageError failure) {
				// The failure is permanent: available reports false from now on and frame does
				// nothing.
				failed = true;
				reset();
				host.log(host.releaseId() + " Motion Blur stopped", failure);
			}
		}
	}
}

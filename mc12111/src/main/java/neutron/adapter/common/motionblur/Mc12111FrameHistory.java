/*
 * Tracks the world's main render target and its colour texture from frame to frame, so a temporal
 * composite and a world post effect can run on it. bind checks the environment and registers three
 * hooks. Each world frame calls frame(), while buffer destruction on the tracked target and a
 * disconnect both call reset(). frame() compares the level, target, texture, size, camera entity
 * and camera type against the stored values, and any change resets the history and issues a new
 * token. A runtime failure inside frame sets failed, which stops all later work and makes
 * available return false.
 */
package neutron.adapter.common.motionblur;

import java.lang.invoke.MethodHandle;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.mc12111.game.Mc12111Game;
import neutron.adapter.mc12111.game.Mc12111Session;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;

/// 1.21.11 world-frame history.
public final class Mc12111FrameHistory implements WorldFrameHistory {
	private static final String MC = "net/minecraft/client/Minecraft#";
	private static final String TARGET = "com/mojang/blaze3d/pipeline/RenderTarget";
	/**
	 * Hook ids, registered by bind and checked by available.
	 */
	private static final String FRAME = "world-frame-history";
	private static final String DESTROY = "world-frame-destroy";
	private static final String LOSS = "world-frame-loss";
	private final Host host;
	private final Mc12111Game game;
	private final Mc12111TextureComposite composite;
	private final GlWorldPostEffect post;
	private final Object device;
	private final Class<?> textureClass;
	private final MethodHandle getDevice;
	private final MethodHandle mainTarget, color, glId, closed, width, height, cameraEntity, options, cameraType;
	/**
	 * Stored identities from the last accepted frame, always compared by reference. token is a
	 * fresh object for each stretch of unchanged state.
	 */
	private Object world, target, texture, camera, perspective, token;
	private int w, h;
	/**
	 * Only frame sets this, and nothing in this class clears it.
	 */
	private boolean failed;
	private Blend blend;

	public static Mc12111FrameHistory bind(
			final Host host,
			final MemberBindings bindings,
			final Mc12111Game game,
			final List<HookSpec> specs
	) {
		try {
			final ClassLoader loader = host.clientClass().getClassLoader();
			// If any of these marker classes can be found through the client loader, bind returns
			// null without registering hooks.
			for (final String marker : List.of(
					"net/optifine/Config", "net/irisshaders/iris/Iris", "net/coderbot/iris/Iris",
					"grondag/canvas/CanvasMod",
					"net/vulkanmod/Initializer",
					"org/embeddedt/embeddium/impl/Embeddium", "me/jellysquid/mods/sodium/client/SodiumClientMod",
					"net/caffeinemc/mods/sodium/client/SodiumClientMod"))
				if (loader.getResource(marker + ".class") != null) return null;
			final MethodHandle getDevice =
					bindings.bind(
							"com/mojang/blaze3d/systems/RenderSystem#getDevice()"
									+ "Lcom/mojang/blaze3d/systems/GpuDevice;",
							MemberBindings.Kind.STATIC
					);
			final Object device = MemberBindings.call(getDevice);
			// Requires the device's class to be exactly the bound GlDevice type, so a subclass is
			// rejected too.
			if (device == null || device.getClass() != bindings.type("com/mojang/blaze3d/opengl/GlDevice")) return null;
			final Mc12111TextureComposite gl = Mc12111TextureComposite.open(loader);
			if (gl == null) return null;
			final var history = new Mc12111FrameHistory(host, bindings, game, gl, device, getDevice);
			final Object main = MemberBindings.call(history.mainTarget, game.minecraft());
			// Checks the current colour attachment once at startup. If it is unsupported, no hooks
			// are added.
			if (!history.supports(main, MemberBindings.call(history.color, main))) return null;
			specs.add(
					new HookSpec(
							FRAME,
							"net/minecraft/client/renderer/GameRenderer#render(Lnet/minecraft/client/DeltaTracker;Z)V",
							HookSpec.Site.WORLD_FRAME_12111, 1, List.of(),
							false,
							(events, args) -> history.frame()
					)
			);
			specs.add(
					new HookSpec(
							DESTROY,
							TARGET + "#destroyBuffers()V",
							HookSpec.Site.ENTRY,
							1, List.of(-1), false,
							(events, args) -> {
								// Compares the hook's first argument with the tracked target by
								// identity, so destroying any other target leaves the history
								// alone.
								if (args[0] == history.target) history.reset();
							}
					)
			);
			specs.add(
					new HookSpec(
							LOSS, MC + "disconnect(Lnet/minecraft/client/gui/screens/Screen;ZZ)V",
							HookSpec.Site.ENTRY,
							1, List.of(),
							false,
							(events, args) -> history.reset()
					)
			);
			return history;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			// Any binding or linkage failure during setup is logged, and the caller gets null
			// instead of an exception.
			host.log("1.21.11 Motion Blur unavailable", failure);
			return null;
		}
	}

	private Mc12111FrameHistory(
			final Host host,
			final MemberBindings bindings,
			final Mc12111Game game,
			final Mc12111TextureComposite composite,
			final Object device,
			final MethodHandle getDevice
	) throws ReflectiveOperationException {
		this.host = host;
		this.game = game;
		this.composite = composite;
		post = new GlWorldPostEffect(host, composite.api());
		this.device = device;
		this.getDevice = getDevice;
		mainTarget = bindings.bind(MC + "getMainRenderTarget()L" + TARGET + ';', MemberBindings.Kind.VIRTUAL);
		color = bindings.bind(TARGET + "#getColorTexture()Lcom/mojang/blaze3d/textures/GpuTexture;",
				MemberBindings.Kind.VIRTUAL);
		width = bindings.bind(TARGET + "#width", MemberBindings.Kind.GET);
		height = bindings.bind(TARGET + "#height", MemberBindings.Kind.GET);
		glId = bindings.bind("com/mojang/blaze3d/opengl/GlTexture#glId()I", MemberBindings.Kind.VIRTUAL);
		// Takes the receiver type of glId, so supports accepts only attachments of that exact
		// class.
		textureClass = glId.type().parameterType(0);
		closed = bindings.bind("com/mojang/blaze3d/textures/GpuTexture#isClosed()Z", MemberBindings.Kind.VIRTUAL);
		cameraEntity = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;",
				MemberBindings.Kind.VIRTUAL);
		options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
		cameraType = bindings.bind("net/minecraft/client/Options#getCameraType()Lnet/minecraft/client/CameraType;",
				MemberBindings.Kind.VIRTUAL);
	}

	/**
	 * True only for a non-null, unclosed attachment of textureClass whose texture passes the
	 * composite's check at the main target's current width and height.
	 */
	private boolean supports(final Object main, final Object attachment) {
		return attachment != null
				&& attachment.getClass() == textureClass
				&& !(boolean) MemberBindings.call(closed, attachment) &&
				composite.supportsTexture(
						(int) MemberBindings.call(glId, attachment),
						(int) MemberBindings.call(width, main),
						(int) MemberBindings.call(height, main)
				);
	}

	/**
	 * All four hook ids must be active, and no earlier failure may have been recorded.
	 */
	public boolean available(final HookInstaller hooks) {
		return !failed
				&& hooks.active(FRAME) && hooks.active(DESTROY)
				&& hooks.active(LOSS) && hooks.active("level-change");
	}

	public WorldPostEffects postEffects(final HookInstaller hooks) {
		return available(hooks) && post.available() ? post.controls() : null;
	}

	public void onWorldFrame(final Blend next) {
		try {
			// Runs on the client thread, so the blend swap and reset do not interleave with frame.
			// Any error is rethrown as IllegalStateException.
			Mc12111Session.onClient(game.clientThread(), () -> {
				blend = next;
				reset();
				return null;
			});
		} catch (final Exception error) {
			throw new IllegalStateException("Cannot change world frame callback", error);
		}
	}

	public void reset() {
		composite.clear();
		post.clear();
		// w and h are left as they are. Because texture is now null, the next frame still sees a
		// change and overwrites them.
		texture = target = world = perspective = camera = null;
		token = null;
	}

	private void frame() {
		post.controls().update();
		// update runs even when failed. Work is skipped when there is no blend and the post effect
		// is neither active nor allocated, or when failed is set.
		if (blend == null && !post.active() && !post.allocated() || failed) return;
		try {
			final Object level = game.level(), client = game.minecraft();
			final Object main = MemberBindings.call(mainTarget, client);
			final Object attachment = MemberBindings.call(color, main);
			// Any of these conditions drops the history without marking failure, so a later frame
			// can start again.
			if (level == null
					|| !game.isInWorld()
					|| MemberBindings.call(getDevice) != device
					|| !supports(main, attachment)
					|| !composite.canSwitchProgram()
			) {
				reset();
				return;
			}
			final Object entity = MemberBindings.call(cameraEntity, client);
			final Object mode = MemberBindings.call(cameraType, MemberBindings.call(options, client));
			final int widthNow = (int) MemberBindings.call(width, main);
			final int heightNow = (int) MemberBindings.call(height, main);
			// Example: a resize from 1920x1080 to 1280x720 changes w, so the history resets,
			// reallocates at 1280x720 and gets a new token.
			if (level != world
					|| main != target
					|| texture != attachment
					|| w != widthNow
					|| h != heightNow
					|| camera != entity
					|| perspective != mode
			) {
				reset();
				world = level;
				target = main;
				texture = attachment;
				camera = entity;
				perspective = mode;
				w = widthNow;
				h = heightNow;
				// The composite's textures are allocated only while a blend is set. The post
				// effect does not use them.
				if (blend != null) composite.allocate((int) MemberBindings.call(glId, texture), w, h);
				token = new Object();
			}
			// The blend gets the current token and time, so a new token lets it treat the history
			// as freshly started.
			if (blend != null) composite.frame(blend.weight(token, System.nanoTime()));
			if (post.active() || post.allocated()) post.frame((int) MemberBindings.call(glId, texture), w, h);
		} catch (final RuntimeException | LinkageError failure) {
			// From this point frame returns at its first check, and available reports false.
			failed = true;
			reset();
			host.log("1.21.11 Motion Blur stopped", failure);
		}
	}
}

/*
 * Records blended world frames on clients whose main render target exposes GL framebuffer and
 * colour texture ids directly. bind checks marker resources and opens FrameGl, then registers a
 * world-frame hook at the caller's render method plus target-destruction and disconnect hooks that
 * reset. Each frame reads level, target, camera entity, camera type and the target's sizes and
 * ids, resets on any change, then feeds the composite and the post effect. ClientDispatch is
 * shared with FrameHistory26 and carries callback changes, which always reset the history.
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

/**
 * OpenGL world-frame recorder that reads the main render target's
 * framebuffer and colour texture ids.  Disconnect and target destruction
 * clear the recorded state, and failures stay inside this recorder.
 */
public final class ModernFrameHistory implements WorldFrameHistory {
	/**
	 * Runs a task through the caller's dispatcher; any exception it throws is wrapped by
	 * onWorldFrame in both recorders.
	 */
	@FunctionalInterface
	public interface ClientDispatch {
		void run(Callable<Void> task) throws Exception;
	}

	/**
	 * The render and disconnect methods are supplied by the caller as member descriptors, unlike
	 * FrameHistory26, which fixes them.
	 */
	public static ModernFrameHistory bind(Host host, NameResolver names, Object client,
	                                      BooleanSupplier inWorld,
	                                      ClientDispatch dispatch, List<HookSpec> specs,
	                                      String renderMethod, String lossMethod) {
		try {
			ClassLoader loader = host.clientClass().getClassLoader();
			for (String marker : List.of("net/optifine/Config", "net/irisshaders/iris/Iris",
					"net/coderbot/iris/Iris", "grondag/canvas/CanvasMod",
					"net/vulkanmod/Initializer", "org/embeddedt/embeddium/impl/Embeddium",
					"me/jellysquid/mods/sodium/client/SodiumClientMod",
					"net/caffeinemc/mods/sodium/client/SodiumClientMod")) {
				// Same marker-resource check as FrameHistory26: any match leaves the feature off
				// with no hooks registered.
				if (loader.getResource(marker + ".class") != null) {
					return null;
				}
			}
			FrameGl gl = FrameGl.open(loader);
			if (gl == null) {
				return null;
			}
			ModernFrameHistory history = new ModernFrameHistory(host, names, client, inWorld,
					dispatch, gl);
			specs.add(new HookSpec(FRAME, renderMethod, HookSpec.Site.WORLD_FRAME_REBIND,
					1, List.of(), false, (events, args) -> history.frame()));
			specs.add(new HookSpec(DESTROY, TARGET + "#destroyBuffers()V", HookSpec.Site.ENTRY,
					1, List.of(-1), false, (events, args) -> {
						// args[0] is compared by identity with the recorded surface, so only
						// destruction of that render target clears the history.
						if (args[0] == history.surface) {
							history.reset();
						}
					}));
			specs.add(new HookSpec(LOSS, lossMethod, HookSpec.Site.ENTRY,
					1, List.of(), false, (events, args) -> history.reset()));
			return history;
		} catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
			host.log(host.releaseId() + " Motion Blur unavailable", unavailable);
			return null;
		}
	}

	/**
	 * Package-visible hook ids; available also needs the shared "level-change" hook.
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
	private final MethodHandle level;
	private final MethodHandle target;
	private final MethodHandle width;
	private final MethodHandle height;
	private final MethodHandle framebuffer;
	private final MethodHandle color;
	private final MethodHandle cameraEntity;
	private final MethodHandle options;
	private final MethodHandle cameraType;
	private final MethodHandle viewWidth;
	private final MethodHandle viewHeight;
	private Blend callback;
	private Object world;
	private Object surface;
	private Object camera;
	private Object perspective;
	private Object token;
	private int w;
	private int h;
	private int fbo;
	private int texture;
	private boolean failed;

	private ModernFrameHistory(Host host, NameResolver names, Object client,
	                           BooleanSupplier inWorld, ClientDispatch dispatch, FrameGl gl) {
		this.host = host;
		this.client = client;
		this.inWorld = inWorld;
		this.dispatch = dispatch;
		this.composite = new FrameComposite(gl);
		this.post = new GlWorldPostEffect(host, gl);
		MemberBindings bindings = new MemberBindings(host, names);
		this.cameraEntity = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;",
				MemberBindings.Kind.VIRTUAL);
		this.options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
		this.cameraType = bindings.bind("net/minecraft/client/Options#getCameraType()Lnet/minecraft/client/CameraType;",
				MemberBindings.Kind.VIRTUAL);
		this.viewWidth = bindings.bind(TARGET + "#viewWidth", MemberBindings.Kind.GET);
		this.viewHeight = bindings.bind(TARGET + "#viewHeight", MemberBindings.Kind.GET);
		this.level = bindings.bind(MC + "level", MemberBindings.Kind.GET);
		this.target = bindings.bind(MC + "getMainRenderTarget()L" + TARGET + ";", MemberBindings.Kind.VIRTUAL);
		this.width = bindings.bind(TARGET + "#width", MemberBindings.Kind.GET);
		this.height = bindings.bind(TARGET + "#height", MemberBindings.Kind.GET);
		this.framebuffer = bindings.bind(TARGET + "#frameBufferId", MemberBindings.Kind.GET);
		this.color = bindings.bind(TARGET + "#colorTextureId", MemberBindings.Kind.GET);
	}

	public boolean available(HookInstaller hooks) {
		return !failed && hooks.active(FRAME) && hooks.active(DESTROY)
				&& hooks.active(LOSS) && hooks.active("level-change");
	}

	public WorldPostEffects postEffects(HookInstaller hooks) {
		return available(hooks) && post.available() ? post.controls() : null;
	}

	@Override
	public void onWorldFrame(Blend next) {
		try {
			dispatch.run(() -> {
				callback = next;
				reset();
				return null;
			});
		} catch (Exception failure) {
			throw new IllegalStateException("Cannot update world frame callback", failure);
		}
	}

	/**
	 * Unlike FrameHistory26, GL resources are cleared unconditionally. w, h, fbo and texture are
	 * kept, but the null surface forces the change branch on the next frame.
	 */
	public void reset() {
		composite.clear();
		post.clear();
		perspective = null;
		camera = null;
		world = null;
		surface = null;
		token = null;
	}

	/**
	 * Unchecked exceptions and errors pass through unchanged; only a checked Throwable from invoke
	 * is wrapped, so the catch in frame still sees it as a RuntimeException.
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
		post.controls().update();
		// Release the post effect's resources once it has been switched off.
		if (!post.active() && post.allocated()) {
			post.clear();
		}
		// Unlike FrameHistory26, an allocated but inactive post effect does not keep this running,
		// because it was just cleared above.
		if ((callback != null || post.active()) && !failed) {
			try {
			Object world = read(level, client);
			Object main = read(target, client);
			Object camera = read(cameraEntity, client);
			Object perspective = read(cameraType, read(options, client));
			int widthNow = (Integer) read(width, main);
			int heightNow = (Integer) read(height, main);
			// The framebuffer and colour texture ids are read from the target's own fields rather
			// than from a texture object.
			int fboNow = (Integer) read(framebuffer, main);
			int textureNow = (Integer) read(color, main);
			// The target must have a positive size whose view size matches it: a 1920x1080 target
			// with a 1920x1017 view resets and skips this frame.
			if (world == null || widthNow <= 0 || heightNow <= 0 || !inWorld.getAsBoolean()
					|| ((Integer) read(viewWidth, main)).intValue() != widthNow
					|| ((Integer) read(viewHeight, main)).intValue() != heightNow
					|| !composite.supports(fboNow, textureNow, widthNow, heightNow)) {
				reset();
				return;
			}
			// Any change of world, camera, view mode or target restarts the history.
			if (this.world != world || camera != this.camera
					|| perspective != this.perspective || surface != main
					|| w != widthNow || h != heightNow || fbo != fboNow
					|| texture != textureNow) {
				reset();
				this.world = world;
				this.camera = camera;
				this.perspective = perspective;
				surface = main;
				w = widthNow;
				h = heightNow;
				fbo = fboNow;
				texture = textureNow;
				if (callback != null) {
					// Only allocated when a blend callback is set; a post-effect-only frame skips
					// the composite.
					composite.allocate(texture, w, h);
				}
				// A fresh token marks a new history run and is passed to every weight call until
				// the next change.
				token = new Object();
			}
			if (callback != null) {
				composite.frame(callback.weight(token, System.nanoTime()));
			}
			if (post.active()) {
				// The post effect reads the colour texture by its GL id at the recorded size.
				post.frame(texture, w, h);
			}
			} catch (RuntimeException | LinkageError failure) {
				// Permanent: available reports false and frame does nothing from now on.
				failed = true;
				reset();
				host.log(host.releaseId() + " Motion Blur stopped", failure);
			}
		}
	}
}

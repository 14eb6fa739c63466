/*
 * Recolors the hurt tint by overwriting one row of the overlay texture's pixels, and tells a
 * separately loaded relay class which color armor should take. The constructor binds method
 * handles that walk from the client instance to the overlay image. It also loads or defines
 * neutron.bridge.HitColorRelay in the client's class loader and prepares a VisualInstallation with
 * HitColorPatch's edits. install applies those edits, setTint and clearTint edit and undo the
 * pixel row, and restore puts the row back before removing the edits.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.ThreadLocalRandom;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.G2mHitColor;

final class HitColorHooks implements G2mHitColor {
	/** The vanilla hurt row owned by {@code OverlayTexture}. */
	private static final int HURT_ROW = 3;

	/**
	 * Random per instance; the same value goes to the installation for the patched code and to
	 * every relay bind call.
	 */
	private final long token = ThreadLocalRandom.current().nextLong();
	private final MethodHandle client;
	private final MethodHandle renderer;
	private final MethodHandle overlay;
	private final MethodHandle texture;
	private final MethodHandle pixels;
	private final MethodHandle read;
	private final MethodHandle write;
	private final MethodHandle upload;
	private final MethodHandle armor;
	private final VisualInstallation installation;
	private final boolean abgr;
	/**
	 * The texture whose row is currently edited. It is compared by identity, so a replaced texture
	 * gets a fresh snapshot.
	 */
	private Object editedTexture;
	/**
	 * The original 16 pixels of the hurt row, captured before the first write to editedTexture.
	 */
	private int[] saved;
	/**
	 * Once restore sets this, setTint does nothing, so no pixel edit can follow the removal of the
	 * patches.
	 */
	private boolean detached;

	HitColorHooks(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
		// On this release the image is accessed through the RGBA-named accessors, and overlayPixel
		// byte-swaps each pixel.
		this.abgr = host.releaseId().equals("1.20.1");
		var bindings = new MemberBindings(host, names);
		var mc = "net/minecraft/client/Minecraft";
		var textures = "net/minecraft/client/renderer/texture/";
		var image = "com/mojang/blaze3d/platform/NativeImage";
		client = bindings.bind(mc + "#getInstance()L" + mc + ";", MemberBindings.Kind.STATIC);
		renderer = bindings.bind(mc + "#gameRenderer", MemberBindings.Kind.GET);
		overlay = bindings.bind(
			"net/minecraft/client/renderer/GameRenderer#overlayTexture()L" + textures + "OverlayTexture;",
			MemberBindings.Kind.VIRTUAL);
		texture = bindings.bind(textures + "OverlayTexture#texture", MemberBindings.Kind.GET);
		pixels = bindings.bind(textures + "DynamicTexture#getPixels()L" + image + ";",
			MemberBindings.Kind.VIRTUAL);
		upload = bindings.bind(textures + "DynamicTexture#upload()V", MemberBindings.Kind.VIRTUAL);
		var suffix = abgr ? "RGBA" : "";
		read = bindings.bind(image + "#getPixel" + suffix + "(II)I", MemberBindings.Kind.VIRTUAL);
		write = bindings.bind(image + "#setPixel" + suffix + "(III)V", MemberBindings.Kind.VIRTUAL);

		var loader = host.clientClass().getClassLoader();
		var anchor = Class.forName("neutron.bridge.Bridge", false, loader);
		var relayName = HitColorPatch.RELAY.replace('/', '.');
		Class<?> relay;
		// Locking the anchor class keeps two constructions from both finding the relay missing and
		// defining it twice in the same loader.
		synchronized (anchor) {
			try {
				relay = Class.forName(relayName, false, loader);
			} catch(ClassNotFoundException absent) {
				try (var input = HitColorHooks.class.getResourceAsStream(
						"/neutron/bridge/HitColorRelay.class")) {
					if (input == null) {
						throw new IOException("Missing armor tint relay", absent);
					}
					// Defines the relay from the bundled class file into the anchor's package,
					// placing it in the client loader.
					relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
						.defineClass(input.readAllBytes());
				}
			}
		}
		armor = MethodHandles.publicLookup().unreflect(
			relay.getMethod("bind", long.class, int.class));
		installation = new VisualInstallation(host.instrumentation(), bindings, names, token,
			HitColorPatch.patches(host.releaseId()));
	}

	void install() throws UnmodifiableClassException {
		installation.install();
	}

	/** Converts an ARGB tint to the loaded overlay image's pixel format. */
	static int overlayPixel(int argb, boolean abgr) {
		// Flips the alpha byte: 0xFFFF0000 becomes 0x00FF0000, and 0x80FF0000 becomes 0x7FFF0000.
		int color = argb ^ 0xff000000;
		// The ABGR branch swaps the low and third bytes and keeps the other two, so 0x00FF0000
		// becomes 0x000000FF.
		return abgr
			? (color & ~0x00ff00ff) | ((color & 0x000000ff) << 16) | ((color >>> 16) & 0x000000ff)
			: color;
	}

	@Override
	public void setTint(int argb, boolean includeArmor) {
		if (detached) return;
		var current = MemberBindings.call(texture,
			MemberBindings.call(overlay, MemberBindings.call(renderer, MemberBindings.call(client))));
		var image = MemberBindings.call(pixels, current);
		// The snapshot is taken only when the texture object changes, so repeated setTint calls
		// keep the untinted pixels instead of saving tinted ones.
		if (current != editedTexture) {
			int[] original = new int[16];
			for (int x = 0; x < original.length; x++) {
				original[x] = (Integer) MemberBindings.call(read, image, x, HURT_ROW);
			}
			editedTexture = current;
			saved = original;
		}
		int pixel = overlayPixel(argb, abgr);
		// saved always holds 16 entries here, so every one of those columns gets the same pixel.
		for (int x = 0; x < saved.length; x++) {
			MemberBindings.call(write, image, x, HURT_ROW, pixel);
		}
		MemberBindings.call(upload, current);
		// A color of 0 is sent when armor is excluded, the same value clearTint sends.
		MemberBindings.call(armor, token, includeArmor ? argb : 0);
	}

	@Override
	public void clearTint() {
		// The armor color is reset even when no row was edited.
		MemberBindings.call(armor, token, 0);
		if (editedTexture == null) return;
		var current = MemberBindings.call(texture,
			MemberBindings.call(overlay, MemberBindings.call(renderer, MemberBindings.call(client))));
		// If the overlay texture was replaced since the edit, the saved pixels are not written
		// into the new one, but the state is still dropped.
		if (editedTexture == current) {
			var image = MemberBindings.call(pixels, current);
			for (int x = 0; x < saved.length; x++) {
				MemberBindings.call(write, image, x, HURT_ROW, saved[x]);
			}
			MemberBindings.call(upload, current);
		}
		editedTexture = null;
		saved = null;
	}

	void restore() throws UnmodifiableClassException {
		detached = true;
		// finally makes the patch removal run even when clearTint throws.
		try {
			clearTint();
		} finally {
			installation.restore();
		}
	}
}

/*
 * Finds primed TNT entities the camera can see and turns their fuse values into world-anchored
 * labels drawn by a ModernWorldOverlay layer. visible gathers the anchors, sorts them by depth,
 * and passes each to the visitor. It then swaps the whole layer for the commands recorded by label
 * during that pass. label only records while recording is non-null, which holds only inside the
 * try block of visible.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.TntLabelAccess;
import neutron.spi.port.WorldMarkers;

public final class ModernTntLabels implements TntLabelAccess {
	private static final String LAYER = "TNT Countdown";
	private final ModernWaypoints projection;
	private final ModernWorldOverlay overlay;
	private final MarkerLabel painter;
	private final Class<?> primed;
	private final MethodHandle entities;
	private final MethodHandle fuse;
	private final MethodHandle position;
	private final MethodHandle height;
	private final MethodHandle x;
	private final MethodHandle y;
	private final MethodHandle z;
	/**
	 * Non-null only during the visitor loop in visible; each entry is a deferred draw of one
	 * label.
	 */
	private List<ModernWorldOverlay.Command> recording;

	/**
	 * Returns null, after logging, when a required symbol does not resolve.
	 */
	public static ModernTntLabels bind(Host host, MemberBindings bindings, Object client, ModernWaypoints projection, ModernWorldOverlay overlay) {
		if (projection == null || overlay == null) return null;
		try {
			return new ModernTntLabels(host.releaseId(), bindings, client, projection, overlay);
		} catch (UnresolvedSymbolException missing) {
			host.log("TNT Countdown unavailable", missing);
			return null;
		}
	}

	ModernTntLabels(String release, MemberBindings bindings, Object client, ModernWaypoints projection, ModernWorldOverlay overlay) {
		this.projection = projection;
		this.overlay = overlay;
		painter = new MarkerLabel(release, bindings, client, release.equals("1.20.1") || release.equals("1.21.4"));
		String tnt = "net/minecraft/world/entity/item/PrimedTnt";
		primed = bindings.type(tnt);
		entities = bindings.bind("net/minecraft/client/multiplayer/ClientLevel#entitiesForRendering()Ljava/lang/Iterable;", MemberBindings.Kind.VIRTUAL);
		fuse = bindings.bind(tnt + "#getFuse()I", MemberBindings.Kind.VIRTUAL);
		position = bindings.bind("net/minecraft/world/entity/Entity#getPosition(F)Lnet/minecraft/world/phys/Vec3;", MemberBindings.Kind.VIRTUAL);
		height = bindings.bind("net/minecraft/world/entity/Entity#getBbHeight()F", MemberBindings.Kind.VIRTUAL);
		x = bindings.bind("net/minecraft/world/phys/Vec3#x", MemberBindings.Kind.GET);
		y = bindings.bind("net/minecraft/world/phys/Vec3#y", MemberBindings.Kind.GET);
		z = bindings.bind("net/minecraft/world/phys/Vec3#z", MemberBindings.Kind.GET);
	}

	@Override
	public void visible(float partial, Visitor visitor) {
		Object level = projection.world();
		// Clearing the layer stops labels from an earlier frame from staying on screen while the
		// camera is not ready.
		if (!projection.cameraReady()) {
			overlay.clear(LAYER);
			return;
		}
		List<Anchor> points = new ArrayList<>();
		for (Object entity : (Iterable<?>) MemberBindings.call(entities, level)) {
			if (!primed.isInstance(entity)) continue;
			Object pos = MemberBindings.call(position, entity, partial);
			double px = (double) MemberBindings.call(x, pos);
			double py = (double) MemberBindings.call(y, pos);
			double pz = (double) MemberBindings.call(z, pos);
			float bbHeight = (float) MemberBindings.call(height, entity);
			// The entity's middle must project, otherwise it is skipped. For example, py 10 and
			// bbHeight 1.0 test y 10.5, and the label anchor is then 10 + 1.0 + 0.25 = 11.25.
			if (projection.project(px, py + bbHeight / 2f, pz, false) == null) continue;
			double anchor = py + bbHeight + 0.25;
			ModernWaypoints.ScreenPoint screen = projection.project(px, anchor, pz, false);
			// The anchor's own projected depth is kept for the sort below.
			if (screen != null) points.add(new Anchor((int) MemberBindings.call(fuse, entity), px, anchor, pz, screen.depth()));
		}
		// Deepest labels first so nearer ones are drawn over them
		points.sort(Comparator.comparingDouble(Anchor::depth).reversed());
		// A fresh list each pass, so the replace call below hands over only this frame's labels.
		recording = new ArrayList<>();
		try {
			for (Anchor entry : points) visitor.tnt(entry.fuse, entry.x, entry.y, entry.z);
			overlay.replace(LAYER, level, recording);
		} finally {
			// Reset even when the visitor or replace throws, so later label calls outside a pass
			// are dropped.
			recording = null;
		}
	}

	@Override
	public void label(double x, double y, double z, String prefix, int prefixColor, String value, int color, boolean shadow, boolean background) {
		// Calls outside visible have nowhere to record to and are ignored.
		if (recording == null) return;
		WorldMarkers.Point point = new WorldMarkers.Point(x, y, z);
		// The hidden-HUD check runs when the command is drawn, not when it is recorded, so hiding
		// the HUD suppresses labels that are already recorded.
		recording.add(frame -> {
			if (!projection.hudHidden()) painter.countdown(frame, point, prefix, prefixColor, value, color, shadow, background);
		});
	}

	private record Anchor(int fuse, double x, double y, double z, double depth) {}
}

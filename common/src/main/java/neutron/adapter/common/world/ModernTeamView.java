/*
 * Reports the other players the camera can currently see, each with its name, whether it shares
 * the local player's team, its distance from the local player and a world point for a marker above
 * it. The client's members are bound once in the constructor through MemberBindings as method
 * handles, and the static enum constants are read there too. visible then walks the level's player
 * list every frame. A player is kept only if it is alive, not a spectator, not invisible, in
 * render range of the camera, on screen at both head and marker height, and has no block between
 * the camera and its head.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.TeamViewAccess;

public final class ModernTeamView implements TeamViewAccess {
	private static final String ENTITY = "net/minecraft/world/entity/Entity";
	private static final String PLAYER = "net/minecraft/world/entity/player/Player";
	private static final String VEC = "net/minecraft/world/phys/Vec3";
	private static final String CLIP = "net/minecraft/world/level/ClipContext";
	private final ModernWaypoints view;
	private final Object client;
	private final Object collider;
	/**
	 * Both this and collider are read once from static fields in the constructor and passed as the
	 * block and fluid modes of every ray.
	 */
	private final Object noFluid;
	/**
	 * Read once when bound; visible compares hit types with it by identity.
	 */
	private final Object miss;
	private final MethodHandle camera;
	private final MethodHandle players;
	private final MethodHandle alive;
	private final MethodHandle invisible;
	private final MethodHandle spectator;
	private final MethodHandle range;
	private final MethodHandle position;
	private final MethodHandle team;
	private final MethodHandle eyeHeight;
	private final MethodHandle height;
	private final MethodHandle profile;
	private final MethodHandle name;
	private final MethodHandle x;
	private final MethodHandle y;
	private final MethodHandle z;
	private final MethodHandle vector;
	private final MethodHandle context;
	private final MethodHandle clip;
	private final MethodHandle hitType;

	/**
	 * Returns null, after logging, when any symbol or reflective lookup fails, so callers must
	 * treat null as the feature being off.
	 */
	public static ModernTeamView bind(Host host, MemberBindings bindings, Object client, ModernWaypoints view) {
		if (view == null) return null;
		try {
			return new ModernTeamView(host.releaseId(), bindings, client, view);
		} catch (UnresolvedSymbolException | ReflectiveOperationException missing) {
			host.log("Team View unavailable", missing);
			return null;
		}
	}

	ModernTeamView(String release, MemberBindings bindings, Object client, ModernWaypoints view) throws ReflectiveOperationException {
		this.client = client;
		this.view = view;
		camera = bindings.bind("net/minecraft/client/Minecraft#getCameraEntity()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
		players = bindings.bind("net/minecraft/client/multiplayer/ClientLevel#players()Ljava/util/List;", MemberBindings.Kind.VIRTUAL);
		alive = bindings.bind(ENTITY + "#isAlive()Z", MemberBindings.Kind.VIRTUAL);
		invisible = bindings.bind(ENTITY + "#isInvisible()Z", MemberBindings.Kind.VIRTUAL);
		spectator = bindings.bind(ENTITY + "#isSpectator()Z", MemberBindings.Kind.VIRTUAL);
		range = bindings.bind(ENTITY + "#shouldRender(DDD)Z", MemberBindings.Kind.VIRTUAL);
		position = bindings.bind(ENTITY + "#getPosition(F)Lnet/minecraft/world/phys/Vec3;", MemberBindings.Kind.VIRTUAL);
		eyeHeight = bindings.bind(ENTITY + "#getEyeHeight()F", MemberBindings.Kind.VIRTUAL);
		height = bindings.bind(ENTITY + "#getBbHeight()F", MemberBindings.Kind.VIRTUAL);
		// The declared return type of getTeam differs by release, so the descriptor must match the
		// running client or binding fails.
		team = bindings.bind(ENTITY + "#getTeam()Lnet/minecraft/world/scores/" + (release.equals("1.20.1") ? "Team;" : "PlayerTeam;"), MemberBindings.Kind.VIRTUAL);
		profile = bindings.bind(PLAYER + "#getGameProfile()Lcom/mojang/authlib/GameProfile;", MemberBindings.Kind.VIRTUAL);
		// Older releases expose the profile name through a getter instead of a record accessor
		boolean old = release.equals("1.20.1") || release.equals("1.21.4");
		// Looks the accessor up on whatever class the bound getGameProfile returns, so it needs no
		// string descriptor of its own.
		name = MethodHandles.publicLookup().unreflect(profile.type().returnType().getMethod(old ? "getName" : "name"));
		x = bindings.bind(VEC + "#x", MemberBindings.Kind.GET);
		y = bindings.bind(VEC + "#y", MemberBindings.Kind.GET);
		z = bindings.bind(VEC + "#z", MemberBindings.Kind.GET);
		vector = bindings.bind(VEC + "#<init>(DDD)V", MemberBindings.Kind.CONSTRUCTOR);
		context = bindings.bind(CLIP + "#<init>(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/level/ClipContext$Block;Lnet/minecraft/world/level/ClipContext$Fluid;Lnet/minecraft/world/entity/Entity;)V", MemberBindings.Kind.CONSTRUCTOR);
		collider = MemberBindings.call(bindings.bind(CLIP + "$Block#COLLIDER", MemberBindings.Kind.GET_STATIC));
		noFluid = MemberBindings.call(bindings.bind(CLIP + "$Fluid#NONE", MemberBindings.Kind.GET_STATIC));
		clip = bindings.bind("net/minecraft/world/level/BlockGetter#clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;", MemberBindings.Kind.VIRTUAL);
		hitType = bindings.bind("net/minecraft/world/phys/HitResult#getType()Lnet/minecraft/world/phys/HitResult$Type;", MemberBindings.Kind.VIRTUAL);
		miss = MemberBindings.call(bindings.bind("net/minecraft/world/phys/HitResult$Type#MISS", MemberBindings.Kind.GET_STATIC));
	}

	@Override
	public void visible(float partial, Visitor visitor) {
		if (!view.cameraReady()) return;
		Object local = view.player();
		Object level = view.world();
		Object viewer = MemberBindings.call(camera, client);
		// With no camera entity there is nothing to cast rays from, so nothing is reported.
		if (viewer == null) return;
		Object eye = view.cameraPosition();
		// Distances are measured from the local player's interpolated position, while range checks
		// and rays use the camera eye.
		Object origin = MemberBindings.call(position, local, partial);
		double cx = (double) MemberBindings.call(x, eye);
		double cy = (double) MemberBindings.call(y, eye);
		double cz = (double) MemberBindings.call(z, eye);
		double lx = (double) MemberBindings.call(x, origin);
		double ly = (double) MemberBindings.call(y, origin);
		double lz = (double) MemberBindings.call(z, origin);
		// Read once per frame and compared by identity with each target's team below.
		Object localTeam = MemberBindings.call(team, local);
		for (Object target : (Iterable<?>) MemberBindings.call(players, level)) {
			// The local player and whatever entity the camera follows are never reported.
			if (target == local || target == viewer) continue;
			// The checks are cheap first; the ray cast is done only for players that pass all of
			// these.
			if (!(boolean) MemberBindings.call(alive, target)
				|| (boolean) MemberBindings.call(spectator, target)
				|| (boolean) MemberBindings.call(invisible, target)
				|| !(boolean) MemberBindings.call(range, target, cx, cy, cz)) continue;
			Object pos = MemberBindings.call(position, target, partial);
			double px = (double) MemberBindings.call(x, pos);
			double py = (double) MemberBindings.call(y, pos);
			double pz = (double) MemberBindings.call(z, pos);
			// For example, with py 64.0, an eye height of 1.62 and a box height of 1.8, head is
			// 65.62 and marker is 64 + 1.8 + 0.65 = 66.45.
			double head = py + (Float) MemberBindings.call(eyeHeight, target);
			double marker = py + (Float) MemberBindings.call(height, target) + 0.65;
			// Both points must project on screen, so a player whose feet show but whose marker
			// point lies off screen is dropped.
			if (!view.onScreen(px, head, pz) || !view.onScreen(px, marker, pz)) continue;
			// Skip players whose head is hidden behind blocks from the camera
			Object ray = MemberBindings.call(context, eye, MemberBindings.call(vector, px, head, pz), collider, noFluid, viewer);
			// Any hit type other than MISS means a block lies between the eye and the head point.
			if (MemberBindings.call(hitType, MemberBindings.call(clip, level, ray)) != miss) continue;
			double dx = px - lx;
			double dy = py - ly;
			double dz = pz - lz;
			// A local team of null makes every player a non-teammate, even one whose own team is
			// also null. A distance example: dx 3, dy 0, dz 4 gives 5.0.
			visitor.player((String) MemberBindings.call(name, MemberBindings.call(profile, target)), localTeam != null && localTeam == MemberBindings.call(team, target), Math.sqrt(dx * dx + dy * dy + dz * dz), px, marker, pz);
		}
	}
}

/*
 * Projects world points onto the screen for the waypoint, team-view and TNT-label backends of
 * 1.20.1 and 1.21.4. projectionHook gives the renderLevel hook through which
 * BufferedWaypointProjection captures the camera and both matrices every frame; cameraReady
 * tells whether that capture belongs to the current level and the client's main camera, and
 * project maps a point to normalized device coordinates with its depth. hudHidden reads the
 * client's hide-GUI option.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.WaypointAccess;

/** Screen projection of world points from the captured camera. */
public final class ModernWaypoints implements WaypointAccess {
    /** Cosine of the 12 degree cone around the view axis that project(..., true) keeps. */
    static final double NEAR_COS = Math.cos(Math.toRadians(12));

    /** A projected point: x and y in [-1, 1] with y up, depth in blocks in front of the camera. */
    record ScreenPoint(double x, double y, double depth) {}

    private final Object client;
    private final Supplier<?> level;
    private final Supplier<?> player;
    private final BufferedWaypointProjection projection;
    private final MethodHandle renderer, camera, cameraLevel, cameraPosition, options, hideGui;

    /** Returns null, after logging, when a member does not resolve. */
    public static ModernWaypoints bind(Host host, MemberBindings bindings, Object client,
                                       Supplier<?> level, Supplier<?> player) {
        try {
            return new ModernWaypoints(host.releaseId(), bindings, client, level, player);
        } catch (UnresolvedSymbolException missing) {
            host.log("Waypoints unavailable", missing);
            return null;
        }
    }

    ModernWaypoints(String release, MemberBindings bindings, Object client, Supplier<?> level,
                    Supplier<?> player) {
        this.client = client;
        this.level = level;
        this.player = player;
        projection = new BufferedWaypointProjection(release, bindings);
        renderer = bindings.bind("net/minecraft/client/Minecraft#gameRenderer", MemberBindings.Kind.GET);
        camera = bindings.bind("net/minecraft/client/renderer/GameRenderer#getMainCamera()"
                + "Lnet/minecraft/client/Camera;", MemberBindings.Kind.VIRTUAL);
        cameraLevel = bindings.bind("net/minecraft/client/Camera#level", MemberBindings.Kind.GET);
        cameraPosition = bindings.bind("net/minecraft/client/Camera#getPosition()"
                + "Lnet/minecraft/world/phys/Vec3;", MemberBindings.Kind.VIRTUAL);
        options = bindings.bind("net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET);
        hideGui = bindings.bind("net/minecraft/client/Options#hideGui", MemberBindings.Kind.GET);
    }

    /** The renderLevel hook that captures the camera and matrices. */
    public HookSpec projectionHook() {
        return projection.hook(cameraLevel, cameraPosition);
    }

    Object world() {
        return level.get();
    }

    Object player() {
        return player.get();
    }

    /**
     * True when a level and a player exist and the last capture was made for this level and the
     * client's current main camera.
     */
    boolean cameraReady() {
        Object world = level.get();
        if (world == null || player.get() == null) return false;
        Object main = MemberBindings.call(camera, MemberBindings.call(renderer, client));
        return projection.matches(world, main);
    }

    /** Camera position (a Vec3) of the last capture. */
    Object cameraPosition() {
        return projection.eye();
    }

    boolean onScreen(double x, double y, double z) {
        return projection.project(x, y, z, false) != null;
    }

    /** Null when the point is behind the camera, off screen, or with below outside the cone. */
    ScreenPoint project(double x, double y, double z, boolean below) {
        return projection.project(x, y, z, below);
    }

    /** True while the client hides its HUD. */
    @Override
    public boolean hudHidden() {
        return (Boolean) MemberBindings.call(hideGui, MemberBindings.call(options, client));
    }
}

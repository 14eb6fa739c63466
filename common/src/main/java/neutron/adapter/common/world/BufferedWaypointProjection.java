/*
 * Captures the camera, its position and world, the model-view matrix and the projection matrix
 * when renderLevel is entered, then projects world points to screen coordinates. The constructor
 * resolves Matrix4f.get(float[]) and, only for the PoseStack signature, the PoseStack accessors.
 * hook returns a HookSpec whose callback refreshes the shared state on every render. matches and
 * eye let callers check that the stored state belongs to their world and camera. project then
 * applies both stored matrices.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.UnresolvedSymbolException;

/**
 * 在 renderLevel 入口捕获 modelView 与投影矩阵，用于把路径点投影到屏幕。
 * 1.20.1 从 PoseStack 取 modelView；其他版本直接得到 model-view matrix。
 */
final class BufferedWaypointProjection {
    /**
     * Event name passed to the HookSpec built by hook.
     */
    static final String EVENT = "waypointProjection";
    /**
     * Filled by Matrix4f.get(float[]), which JOML writes in column-major order; transform reads
     * them that way.
     */
    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private final MethodHandle last;
    private final MethodHandle pose;
    private final MethodHandle copy;
    private final boolean poseStack;
    /**
     * Held weakly so that a world left behind is not kept alive by this object.
     */
    private WeakReference<Object> level = new WeakReference<>(null);
    /**
     * Null while the callback runs, so matches stays false if a capture fails partway.
     */
    private Object camera;
    private Object eye;

    BufferedWaypointProjection(String version, MemberBindings resolve) {
        // Only an exact match of this version string selects the PoseStack signature and slot
        // layout.
        this.poseStack = version.equals("1.20.1");
        String stack = "com/mojang/blaze3d/vertex/PoseStack";
        this.last = poseStack
                ? resolve.bind(stack + "#last()L" + stack + "$Pose;", MemberBindings.Kind.VIRTUAL)
                : null;
        this.pose = poseStack
                ? resolve.bind(stack + "$Pose#pose()Lorg/joml/Matrix4f;",
                MemberBindings.Kind.VIRTUAL)
                : null;
        try {
            // Matrix4f is loaded through the class loader that loaded Camera, so the handle
            // targets the same class the game passes in; any failure is rethrown as
            // UnresolvedSymbolException with the cause attached.
            ClassLoader loader = resolve.type("net/minecraft/client/Camera").getClassLoader();
            Class<?> matrix = Class.forName("org.joml.Matrix4f", false, loader);
            this.copy = MethodHandles.publicLookup()
                    .unreflect(matrix.getMethod("get", float[].class));
        } catch (ReflectiveOperationException | LinkageError failure) {
            UnresolvedSymbolException exception = new UnresolvedSymbolException(
                    "org/joml/Matrix4f#get([F)[F", version, "joml");
            exception.initCause(failure);
            throw exception;
        }
    }

    HookSpec hook(MethodHandle cameraLevel, MethodHandle cameraPosition) {
        String render = "Lnet/minecraft/client/renderer/";
        String joml = "Lorg/joml/Matrix4f;";
        String symbol = "net/minecraft/client/renderer/LevelRenderer#renderLevel("
                + (poseStack
                ? "L" + stack()
                + ";FJZLnet/minecraft/client/Camera;"
                + render + "GameRenderer;" + render + "LightTexture;" + joml
                : "Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;"
                + "Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;"
                + render + "GameRenderer;" + joml + joml)
                + ")V";
        // Parameter positions handed to the callback as args[0..2], in the order camera, matrix
        // source, projection. In the PoseStack signature positions 4, 0 and 7 are Camera,
        // PoseStack and Matrix4f. In the other, 3, 5 and 6 are Camera and the two Matrix4f values.
        List<Integer> slots = poseStack
                ? List.of(4, 0, 7)
                : List.of(3, 5, 6);
        return new HookSpec(EVENT, symbol, HookSpec.Site.ENTRY, 1, slots, false,
                (raw, args) -> {
                    camera = null;
                    Object modelView = poseStack
                            ? MemberBindings.call(pose, MemberBindings.call(last, args[1]))
                            : args[1];
                    // The matrices are copied into the arrays, so later changes to the game's
                    // objects do not reach project.
                    MemberBindings.call(copy, modelView, view);
                    MemberBindings.call(copy, args[2], projection);
                    eye = MemberBindings.call(cameraPosition, args[0]);
                    Object world = MemberBindings.call(cameraLevel, args[0]);
                    // The weak reference is replaced only when the world object changes.
                    if (level.get() != world) level = new WeakReference<>(world);
                    camera = args[0];
                });
    }

    /**
     * True only when a full capture finished for this world and this exact camera object.
     */
    boolean matches(Object world, Object candidate) {
        return world != null && level.get() == world && camera == candidate;
    }

    Object eye() {
        return eye;
    }

    ModernWaypoints.ScreenPoint project(double worldX, double worldY, double worldZ,
                                        boolean below) {
        // World position to view space; the camera looks down negative Z.
        double viewX = transform(view, 0, worldX, worldY, worldZ);
        double viewY = transform(view, 1, worldX, worldY, worldZ);
        double viewZ = transform(view, 2, worldX, worldY, worldZ);
        // Points with viewZ at or above -0.05 (or NaN) are dropped. With below set,
        // -viewZ/distance must also reach NEAR_COS, so the point must lie within that cone around
        // the view axis.
        if (!(viewZ < -0.05)
                || (below && -viewZ < ModernWaypoints.NEAR_COS * Math.sqrt(
                viewX * viewX + viewY * viewY + viewZ * viewZ))) return null;
        double clipW = transform(projection, 3, viewX, viewY, viewZ);
        // Zero, negative or NaN clip w would put the point behind the projection or make the
        // division invalid.
        if (!(clipW > 0.0)) return null;
        double screenX = transform(projection, 0, viewX, viewY, viewZ) / clipW;
        double screenY = transform(projection, 1, viewX, viewY, viewZ) / clipW;
        // Only points inside normalized device coordinates [-1, 1] on both axes are returned; the
        // third value, -viewZ, is the positive depth in front of the camera.
        if (!(Math.abs(screenX) <= 1.0 && Math.abs(screenY) <= 1.0)) return null;
        return new ModernWaypoints.ScreenPoint(screenX, screenY, -viewZ);
    }

    private static String stack() {
        return "com/mojang/blaze3d/vertex/PoseStack";
    }

    /**
     * Row of a column-major 4x4 times (x, y, z, 1); for row 0 this is m[0]*x + m[4]*y + m[8]*z +
     * m[12].
     */
    private static double transform(float[] matrix, int row, double x, double y, double z) {
        return matrix[row] * x + matrix[row + 4] * y
                + matrix[row + 8] * z + matrix[row + 12];
    }
}

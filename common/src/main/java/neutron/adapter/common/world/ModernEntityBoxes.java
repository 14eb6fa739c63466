/*
 * Outlines the hit boxes of the entities the level renders, in the style the listener gives. The
 * hook on LevelRenderer.renderEntity records each visible entity's interpolated box, eye point and
 * look direction, together with that pass's PoseStack and camera position. finish, which the world
 * overlay hook runs once the entities are drawn, outlines what was recorded through a
 * BufferedOverlay frame into the client's main buffer source and starts the next frame afresh.
 * Nothing is recorded while there is no listener.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.EntityBoxesAccess;

/** Entity hit box outlines. */
public final class ModernEntityBoxes implements EntityBoxesAccess {
    private static final String EVENT = "entity-boxes";
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private static final String VECTOR = "net/minecraft/world/phys/Vec3#";
    private static final String BOX = "net/minecraft/world/phys/AABB#";
    /** The look line's colour, as the 1.8.9 hit boxes draw it. */
    private static final int LOOK = 0xFF52AFFF;

    /** One entity's box, eye point and look direction, in world coordinates. */
    private record Outline(double[] box, double[] eye, double[] look) {}

    private final Object client;
    private final BufferedOverlay lines;
    private final MethodHandle renderBuffers, bufferSource;
    private final MethodHandle bounds, position, eyeHeight, view, invisible, ex, ey, ez;
    private final MethodHandle x, y, z, minX, minY, minZ, maxX, maxY, maxZ;
    /** Recorded since the last finish; the render thread alone touches it. */
    private final List<Outline> recorded = new ArrayList<>();
    /** The PoseStack and camera position of the latest entity pass. */
    private Object stack;
    private double cameraX, cameraY, cameraZ;
    private volatile Listener listener;

    /** Returns null, after logging, when a member cannot be resolved; otherwise its hook is in hooks. */
    public static ModernEntityBoxes bind(Host host, MemberBindings bindings, Object client, List<HookSpec> hooks) {
        try {
            ModernEntityBoxes boxes = new ModernEntityBoxes(host.releaseId(), bindings, client);
            hooks.add(boxes.hook());
            return boxes;
        } catch (UnresolvedSymbolException missing) {
            host.log("Hitboxes unavailable", missing);
            return null;
        }
    }

    ModernEntityBoxes(String release, MemberBindings bindings, Object client) {
        this.client = client;
        lines = new BufferedOverlay(bindings, release.equals("1.20.1"));
        renderBuffers = bindings.bind("net/minecraft/client/Minecraft#renderBuffers()"
                + "Lnet/minecraft/client/renderer/RenderBuffers;", MemberBindings.Kind.VIRTUAL);
        bufferSource = bindings.bind("net/minecraft/client/renderer/RenderBuffers#bufferSource()"
                + "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;", MemberBindings.Kind.VIRTUAL);
        bounds = bindings.bind(ENTITY + "getBoundingBox()Lnet/minecraft/world/phys/AABB;", MemberBindings.Kind.VIRTUAL);
        position = bindings.bind(ENTITY + "getPosition(F)Lnet/minecraft/world/phys/Vec3;", MemberBindings.Kind.VIRTUAL);
        eyeHeight = bindings.bind(ENTITY + "getEyeHeight()F", MemberBindings.Kind.VIRTUAL);
        view = bindings.bind(ENTITY + "getViewVector(F)Lnet/minecraft/world/phys/Vec3;", MemberBindings.Kind.VIRTUAL);
        invisible = bindings.bind(ENTITY + "isInvisible()Z", MemberBindings.Kind.VIRTUAL);
        ex = bindings.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
        ey = bindings.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
        ez = bindings.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
        x = bindings.bind(VECTOR + "x", MemberBindings.Kind.GET);
        y = bindings.bind(VECTOR + "y", MemberBindings.Kind.GET);
        z = bindings.bind(VECTOR + "z", MemberBindings.Kind.GET);
        minX = bindings.bind(BOX + "minX", MemberBindings.Kind.GET);
        minY = bindings.bind(BOX + "minY", MemberBindings.Kind.GET);
        minZ = bindings.bind(BOX + "minZ", MemberBindings.Kind.GET);
        maxX = bindings.bind(BOX + "maxX", MemberBindings.Kind.GET);
        maxY = bindings.bind(BOX + "maxY", MemberBindings.Kind.GET);
        maxZ = bindings.bind(BOX + "maxZ", MemberBindings.Kind.GET);
    }

    /**
     * LevelRenderer.renderEntity at entry, which the level calls for each entity it draws: values
     * are the entity, the camera x, y and z, the partial tick and the PoseStack.
     */
    private HookSpec hook() {
        return new HookSpec(EVENT, "net/minecraft/client/renderer/LevelRenderer#renderEntity("
                + "Lnet/minecraft/world/entity/Entity;DDDFLcom/mojang/blaze3d/vertex/PoseStack;"
                + "Lnet/minecraft/client/renderer/MultiBufferSource;)V",
                HookSpec.Site.ENTRY, 1, List.of(0, 1, 2, 3, 4, 5), false, (events, args) -> record(args));
    }

    public boolean available(HookInstaller hooks) {
        return hooks.active(EVENT);
    }

    @Override public void setListener(Listener listener) {
        this.listener = listener;
        if (listener == null) recorded.clear();
    }

    /** Invisible entities are left out, as the game's own hit boxes leave them out. */
    private void record(Object[] args) {
        Object entity = args[0];
        if (listener == null || (boolean) MemberBindings.call(invisible, entity)) return;
        float partial = (Float) args[4];
        stack = args[5];
        cameraX = (Double) args[1];
        cameraY = (Double) args[2];
        cameraZ = (Double) args[3];
        // The box sits at the entity's current position; it moves by the same offset as the
        // interpolated position, so it lines up with the drawn model.
        Object at = MemberBindings.call(position, entity, partial);
        double px = (double) MemberBindings.call(x, at), py = (double) MemberBindings.call(y, at),
                pz = (double) MemberBindings.call(z, at);
        double dx = px - (double) MemberBindings.call(ex, entity), dy = py - (double) MemberBindings.call(ey, entity),
                dz = pz - (double) MemberBindings.call(ez, entity);
        Object box = MemberBindings.call(bounds, entity);
        Object look = MemberBindings.call(view, entity, partial);
        recorded.add(new Outline(
                new double[] {(double) MemberBindings.call(minX, box) + dx, (double) MemberBindings.call(minY, box) + dy,
                        (double) MemberBindings.call(minZ, box) + dz, (double) MemberBindings.call(maxX, box) + dx,
                        (double) MemberBindings.call(maxY, box) + dy, (double) MemberBindings.call(maxZ, box) + dz},
                new double[] {px, py + (float) MemberBindings.call(eyeHeight, entity), pz},
                new double[] {(double) MemberBindings.call(x, look), (double) MemberBindings.call(y, look),
                        (double) MemberBindings.call(z, look)}));
    }

    /**
     * Outlines the boxes recorded since the last call and forgets them. The look line ends two
     * look vectors away from the eyes.
     */
    public void finish() {
        Listener style = listener;
        if (style == null || recorded.isEmpty()) {
            recorded.clear();
            return;
        }
        Object buffers = MemberBindings.call(bufferSource, MemberBindings.call(renderBuffers, client));
        OverlayFrame frame = lines.frame(new Object[] {stack, buffers, cameraX, cameraY, cameraZ});
        int color = 0xFF000000 | style.color();
        float width = style.lineWidth();
        boolean look = style.look();
        try {
            for (Outline outline : recorded) {
                double[] b = outline.box, eye = outline.eye, to = outline.look;
                frame.box(b[0], b[1], b[2], b[3], b[4], b[5], color, width);
                if (look) frame.line(eye[0], eye[1], eye[2],
                        eye[0] + to[0] * 2, eye[1] + to[1] * 2, eye[2] + to[2] * 2, LOOK, width);
            }
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Entity box drawing failed", failure);
        } finally {
            recorded.clear();
        }
    }
}

/*
 * The game members a filled overlay quad needs. With the buffered vertex API quads is the static
 * RenderType.debugQuads() that gives the render type to fill; with the gizmo API quads is the
 * static Gizmos.quad factory taking four Vec3 corners and a style, and fill makes that style from
 * a packed colour.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;

/** Render type or gizmo factory for filled quads. */
final class QuadBindings {
    final MethodHandle quads;
    /** Null with the buffered API. */
    final MethodHandle fill;

    QuadBindings(MemberBindings bindings, boolean buffered) {
        if (buffered) {
            quads = bindings.bind("net/minecraft/client/renderer/RenderType#debugQuads()"
                    + "Lnet/minecraft/client/renderer/RenderType;", MemberBindings.Kind.STATIC);
            fill = null;
        } else {
            String vec = "Lnet/minecraft/world/phys/Vec3;";
            String style = "Lnet/minecraft/gizmos/GizmoStyle;";
            quads = bindings.bind("net/minecraft/gizmos/Gizmos#quad(" + vec + vec + vec + vec + style
                    + ")Lnet/minecraft/gizmos/GizmoProperties;", MemberBindings.Kind.STATIC);
            fill = bindings.bind("net/minecraft/gizmos/GizmoStyle#fill(I)" + style,
                    MemberBindings.Kind.STATIC);
        }
    }
}

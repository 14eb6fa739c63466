/*
 * Draws one centred line of HUD text, optionally over a background, by calling game rendering
 * methods through method handles. The constructor looks up every handle once, and the layout
 * decides between a matrix-based pose and a PoseStack, and between a legacy backdrop call and an
 * options-driven fill. drawLine saves the pose, translates and scales it, draws the backdrop and
 * then the text, and always restores the pose afterwards.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import neutron.adapter.common.binding.MemberBindings;

final class NativeHudLine {
    private final MethodHandle pose;
    private final MethodHandle push;
    private final MethodHandle pop;
    private final MethodHandle translate;
    private final MethodHandle scale;
    private final MethodHandle draw;
    private final MethodHandle backdrop;
    private final MethodHandle backgroundColor;
    private final MethodHandle multiply;
    private final MethodHandle fill;
    private final MethodHandle options;
    private final Object client;

    NativeHudLine(MemberBindings b, Object client, ActionBarLayout layout) throws ReflectiveOperationException {
        // In legacy layouts only backdrop is bound, and options, backgroundColor, multiply and
        // fill stay null; otherwise it is the reverse.
        boolean old = layout == ActionBarLayout.LEGACY; this.client = client;
        pose = b.bind(layout.pose(), MemberBindings.Kind.VIRTUAL);
        if (layout.matrix()) {
            Class<?> matrix = pose.type().returnType();
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            push = lookup.unreflect(matrix.getMethod("pushMatrix")); pop = lookup.unreflect(matrix.getMethod("popMatrix"));
            // The matrix translate and scale take two floats; dropArguments adds an ignored third
            // float at index 3, so callers pass (stack, x, y, z) on either path.
            translate = MethodHandles.dropArguments(lookup.unreflect(matrix.getMethod("translate", float.class, float.class)), 3, float.class);
            scale = MethodHandles.dropArguments(lookup.unreflect(matrix.getMethod("scale", float.class, float.class)), 3, float.class);
        } else {
            push = b.bind("com/mojang/blaze3d/vertex/PoseStack#pushPose()V", MemberBindings.Kind.VIRTUAL);
            pop = b.bind("com/mojang/blaze3d/vertex/PoseStack#popPose()V", MemberBindings.Kind.VIRTUAL);
            translate = b.bind("com/mojang/blaze3d/vertex/PoseStack#translate(FFF)V", MemberBindings.Kind.VIRTUAL);
            scale = b.bind("com/mojang/blaze3d/vertex/PoseStack#scale(FFF)V", MemberBindings.Kind.VIRTUAL);
        }
        draw = b.bind(layout.drawText(), MemberBindings.Kind.VIRTUAL);
        backdrop = old ? b.bind("net/minecraft/client/gui/Gui#drawBackdrop(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;III)V", MemberBindings.Kind.VIRTUAL) : null;
        options = old ? null : b.bind("net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET);
        backgroundColor = old ? null : b.bind("net/minecraft/client/Options#getBackgroundColor(F)I", MemberBindings.Kind.VIRTUAL);
        multiply = old ? null : b.bind("net/minecraft/util/ARGB#multiply(II)I", MemberBindings.Kind.STATIC);
        fill = old ? null : b.bind(layout.graphics() + "#fill(IIIII)V", MemberBindings.Kind.VIRTUAL);
    }

    void drawLine(Object hud, Object graphics, Object font, Object component,
                         int width, int color, float baseline, float offset,
                         float multiplier, boolean shadow, boolean withBackdrop) {
        // Centres the line on the translated origin, e.g. width 100 gives x = -50; odd widths
        // truncate toward zero, so 101 also gives -50.
        int x = -width / 2;
        Object stack = MemberBindings.call(pose, graphics);
        MemberBindings.call(push, stack);
        // The finally block pops the pose even if a bound call throws, so the pushed state never
        // leaks into later rendering.
        try {
            float y = baseline + offset;
            MemberBindings.call(translate, stack, (float) 0, y, (float) 0);
            MemberBindings.call(scale, stack, multiplier, multiplier, 1.0F);
            if (withBackdrop && backdrop != null) {
                // OR-ing with 0xFFFFFF keeps color's alpha byte and sets all RGB bits.
                MemberBindings.call(backdrop, hud, graphics, font, 0, width, color | 0xFFFFFF);
            } else if (withBackdrop) {
                // Only reached in non-legacy layouts, where these handles are bound.
                int background = (int) MemberBindings.call(backgroundColor, MemberBindings.call(options, client), 0.0F);
                // A background of 0 skips the fill. Otherwise the rectangle pads the text by 2 on
                // every side, e.g. width 100 spans (-52, -2) to (52, 11), using a text height of
                // 9.
                if (background != 0) MemberBindings.call(fill, graphics, x - 2, -2, x + width + 2, 9 + 2, MemberBindings.call(multiply, background, color));
            }
            MemberBindings.call(draw, graphics, font, component, x, 0, color, shadow);
        } finally {
            MemberBindings.call(pop, stack);
        }
    }
}

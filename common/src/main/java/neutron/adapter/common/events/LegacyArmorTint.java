/*
 * Old Animations' hurt tint on armor: while the wearer flashes red after a hit, the armor flashes
 * with it, as it did before 1.8. Two hooks work together. The source hook sees whose armor the
 * armor layer is about to draw and notes whether that wearer is hurt; the colour hook then blends
 * the armor colour 40% toward red for a hurt wearer. On early releases the layer's colour method
 * has no wearer, so the source hook is required there; later releases carry the red-overlay flag
 * on the render state, and an end hook clears the note when the layer's draw returns. Both read
 * the armor switch on every use.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.BooleanSupplier;

import neutron.adapter.common.binding.MemberBindings;

final class LegacyArmorTint {
    static final String SOURCE = "old-animations.armor-source";
    static final String COLOR = "old-animations.armor-color";
    static final String END = "old-animations.armor-end";
    private static final String RENDER = "net/minecraft/client/renderer/";
    private static final String LAYER = RENDER + "entity/layers/HumanoidArmorLayer#";
    private static final String LIVING = "net/minecraft/world/entity/LivingEntity#";
    /** Share of red blended into a hurt wearer's armor. */
    private static final float RED = 0.4F;

    private final BooleanSupplier enabled;
    /** Getters of the wearer's hurt state; on later releases only hurt (the render state's flag) is bound. */
    private final MethodHandle hurt;
    private final MethodHandle dying;
    /** Whether the armor being drawn belongs to a hurt wearer; set by the source hook. */
    private boolean tinted;

    private LegacyArmorTint(BooleanSupplier enabled, MethodHandle hurt, MethodHandle dying) {
        this.enabled = enabled;
        this.hurt = hurt;
        this.dying = dying;
    }

    /** 1.20.1 draws armor from the living entity, with its colour as three floats. */
    static boolean early(String release) {
        return release.equals("1.20.1");
    }

    /** Binds the hurt-state getters and adds the source and colour hooks to rules. */
    static void bind(String release, MemberBindings table, BooleanSupplier enabled, List<HookSpec> rules) {
        boolean early = early(release);
        boolean buffered = early || release.equals("1.21.4");
        LegacyArmorTint tint = early
                ? new LegacyArmorTint(enabled, table.bind(LIVING + "hurtTime", MemberBindings.Kind.GET),
                        table.bind(LIVING + "deathTime", MemberBindings.Kind.GET))
                : new LegacyArmorTint(enabled, table.bind(RENDER
                        + "entity/state/LivingEntityRenderState#hasRedOverlay", MemberBindings.Kind.GET), null);
        String pose = "Lcom/mojang/blaze3d/vertex/PoseStack;";
        String buffer = "L" + RENDER + (buffered ? "MultiBufferSource;" : "SubmitNodeCollector;");
        // The wearer is parameter 3 of the layer's draw method: the entity, or its render state.
        String source = LAYER + (buffered ? "render(" : "submit(") + pose + buffer + "IL"
                + (early ? "net/minecraft/world/entity/LivingEntity;FFFFFF"
                        : RENDER + "entity/state/HumanoidRenderState;FF") + ")V";
        rules.add(new HookSpec(SOURCE, source, HookSpec.Site.ARMOR_SOURCE, 1, List.of(3), false,
                (events, values) -> tint.source(values[0])));
        if (early) {
            // renderModel's r, g and b are parameters 6, 7 and 8.
            rules.add(new HookSpec(COLOR, LAYER + "renderModel(" + pose + buffer
                    + "ILnet/minecraft/world/item/ArmorItem;Lnet/minecraft/client/model/HumanoidModel;"
                    + "ZFFFLjava/lang/String;)V", HookSpec.Site.ARMOR_RGB, 1, List.of(6, 7, 8), false,
                    (events, values) -> tint.channels(values)));
        } else {
            // Each returned layer colour is passed through as values[0].
            rules.add(new HookSpec(COLOR, RENDER + "entity/layers/EquipmentLayerRenderer#getColorForLayer("
                    + "Lnet/minecraft/client/resources/model/EquipmentClientInfo$Layer;I)I",
                    HookSpec.Site.ARMOR_COLOR, 1, List.of(), false, (events, values) -> tint.color(values)));
            // Horse and wolf armor and wings ask the same colour method, so the note ends with the
            // armor layer's draw.
            rules.add(new HookSpec(END, source, HookSpec.Site.NORMAL_RETURNS, 1, List.of(), false,
                    (events, values) -> tint.tinted = false));
        }
    }

    private void source(Object wearer) {
        if (!enabled.getAsBoolean() || wearer == null) { tinted = false; return; }
        tinted = dying == null
                ? Boolean.TRUE.equals(MemberBindings.call(hurt, wearer))
                : (Integer) MemberBindings.call(hurt, wearer) > 0 || (Integer) MemberBindings.call(dying, wearer) > 0;
    }

    /** Replaces the boxed r, g, b floats with their tinted values. */
    private void channels(Object[] values) {
        if (!tinted || !enabled.getAsBoolean()) return;
        for (int i = 0; i < 3; i++) {
            float value = (Float) values[i] * (1 - RED);
            values[i] = i == 0 ? value + RED : value;
        }
    }

    /** Replaces the boxed ARGB colour with its tinted value; alpha is kept. */
    private void color(Object[] values) {
        if (!tinted || !enabled.getAsBoolean()) return;
        int argb = (Integer) values[0];
        int red = Math.round((argb >> 16 & 255) * (1 - RED) + 255 * RED);
        int green = Math.round((argb >> 8 & 255) * (1 - RED));
        int blue = Math.round((argb & 255) * (1 - RED));
        values[0] = argb & 0xFF000000 | red << 16 | green << 8 | blue;
    }
}

/*
 * Moves the current GL matrix onto a player model part so that a cosmetic can be drawn there. For
 * each renderer class, a ClassValue tries every Mappings namespace until the render-player class
 * in that namespace is a supertype of the renderer, and builds a Parts binding from it. attach
 * reads the model from the renderer, picks the head, body or left arm by slot, checks that the
 * part is shown, then applies the part's postRender transform and a per-slot offset in pixel
 * units. attach leaves these transforms on the current matrix and pops nothing itself.
 */
package neutron.core.cosmetics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.features.cosmetics.CosmeticsPolicy;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;

import org.lwjgl.opengl.GL11;

/**
 * Anchors world cosmetics to the player model parts of the live renderer.
 * Bindings are resolved per renderer class, trying each mapping namespace.
 */
public final class WorldAttachments {
    /**
     * postRender receives this scale, and glScalef uses it, so the slot offsets that follow are
     * given in model pixels.
     */
    private static final float PIXEL = 1.0F / 16.0F;

    /**
     * The game handle is not used; bindings are resolved from each renderer's own class loader.
     */
    public WorldAttachments(final GameAccessImpl game) {
    }

    private final ClassValue<Parts> bindings = new ClassValue<Parts>() {
        @Override
        protected Parts computeValue(final Class<?> renderer) {
            // A failure while resolving a namespace, or while building Parts for it, is swallowed
            // and the next namespace is tried. If none matches, the binding is null and attach
            // returns false.
            for (final Mappings ns : Mappings.values()) {
                try {
                    final Class<?> player = Mappings.GameClass.RENDER_PLAYER.resolve(ns, renderer.getClassLoader());
                    if (player.isAssignableFrom(renderer)) {
                        return new Parts(player, ns);
                    }
                } catch (final ReflectiveOperationException | LinkageError | SecurityException ignored) {
                }
            }
            return null;
        }
    };

    public boolean attach(final Object renderer, final Slot slot, final Frame f) {
        // A shield is refused up front when CosmeticsPolicy says it should not show for the
        // current blocking and on-back state.
        if (renderer == null || slot == null || f == null || slot == Slot.SHIELD && !CosmeticsPolicy.showShield(f.blocking, f.shieldOnBack)) {
            return false;
        }
        final Parts parts = bindings.get(renderer.getClass());
        if (parts == null) {
            return false;
        }
        try {
            final Object model = parts.getModel.invoke(renderer);
            if (model == null) {
                return false;
            }
            // The body is the default anchor. HEAD and FACE use the head, and a shield follows the
            // left arm only while blocking; otherwise it stays on the body.
            Field anchor = parts.body;
            if (slot == Slot.HEAD || slot == Slot.FACE) {
                anchor = parts.head;
            }
            if (slot == Slot.SHIELD && f.blocking) {
                anchor = parts.leftArm;
            }
            final Object part = anchor.get(model);
            // A part that is missing, hidden or not visible gives false, so nothing is drawn on
            // it.
            if (part == null || parts.hidden.getBoolean(part) || !parts.visible.getBoolean(part)) {
                return false;
            }
            // The sneak offset is applied before postRender, in unscaled units, so it shifts the
            // whole part transform.
            if (f.sneaking) {
                GL11.glTranslatef(0.0F, 0.2F, 0.0F);
            }
            parts.postRender.invoke(part, PIXEL);
            // After this scale the translations below are in pixels; for example, CAPE and WINGS
            // move 2.5 pixels along z.
            GL11.glScalef(PIXEL, PIXEL, PIXEL);
            switch (slot) {
                case CAPE:
                case WINGS: GL11.glTranslatef(0.0F, 0.0F, 2.5F); break;
                case PET: GL11.glTranslatef(6.0F, 0.0F, 0.0F); break;
                case SHIELD:
                    if (f.blocking) {
                        // Held on the arm while blocking, turned to face outwards.
                        GL11.glTranslatef(1.0F, 6.0F, -3.0F);
                        GL11.glRotatef(180.0F, 0.0F, 1.0F, 0.0F);
                    } else {
                        GL11.glTranslatef(0.0F, 6.0F, 3.5F);
                    }
                    break;
                default: break;
            }
            return true;
        } catch (final ReflectiveOperationException | IllegalArgumentException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Reflective handles for one namespace: the renderer's model getter, the biped's head, body
     * and left-arm fields, and the part's postRender method and hidden and visible flags.
     */
    private static final class Parts {
        final Method getModel;
        final Method postRender;
        final Field head;
        final Field body;
        final Field leftArm;
        final Field hidden;
        final Field visible;

        Parts(final Class<?> renderer, final Mappings ns) throws ReflectiveOperationException {
            final ClassLoader loader = renderer.getClassLoader();
            final Class<?> biped = Mappings.GameClass.MODEL_BIPED.resolve(ns, loader);
            final Class<?> part = Mappings.GameClass.MODEL_RENDERER.resolve(ns, loader);
            getModel = renderer.getMethod(name(ns, "g", "func_177087_b", "getMainModel"));
            head = biped.getField(name(ns, "e", "field_78116_c", "bipedHead"));
            body = biped.getField(name(ns, "g", "field_78115_e", "bipedBody"));
            leftArm = biped.getField(name(ns, "i", "field_178724_i", "bipedLeftArm"));
            postRender = part.getMethod(name(ns, "c", "func_78794_c", "postRender"), Float.TYPE);
            hidden = part.getField(Mappings.Member.MODEL_PART_HIDDEN.in(ns));
            visible = part.getField(Mappings.Member.MODEL_PART_VISIBLE.in(ns));
        }

        /**
         * Picks the member name for the namespace; any namespace other than NOTCH or SRG uses the
         * last name.
         */
        private static String name(final Mappings ns, final String notch, final String srg, final String mcp) {
            switch (ns) {
                case NOTCH:
                    return notch;
                case SRG:
                    return srg;
                default:
                    return mcp;
            }
        }
    }

}

/*
 * Finds light-carrying entities in the camera's world and reports each one within a radius to a
 * Sink. These are burning entities, living entities holding a lit item, and dropped items whose
 * stack gives light. Bindings resolves every member once in the constructor. If that fails,
 * collect always returns null. Otherwise collect samples the camera entity first, then the world's
 * loaded entity list in order. It stops early when the sink reports full and returns the current
 * world whether or not anything was reported.
 */
package neutron.core.module.visual;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import neutron.core.mapping.Mappings;

/**
 * Collects light-emitting entities near the camera. Failure returns
 * {@code null}.
 */
final class LightSources {
    /** Receives light sources found near the camera. */
    interface Sink {
        /**
         * Called once for each emitting entity, with its x, the middle of its height, its z and a
         * light level from 1 to 15.
         */
        void source(double x, double y, double z, int level);

        /**
         * full is checked before each listed entity, but not before the camera is sampled. The
         * camera can therefore still be reported to a sink that is already full.
         */
        default boolean full() {
            return false;
        }
    }

    /** Resolves the game classes required by the scanner. */
    interface Types {
        Class<?> resolve(Mappings.GameClass type) throws ClassNotFoundException;
    }

    private final Object minecraft;
    private final Bindings bindings;

    LightSources(final Object minecraft, final Mappings mappings) {
        // The class loader is fetched inside the lambda. Because the other constructor skips
        // Bindings when minecraft is null, the lambda is never called on a null game instance.
        this(minecraft, mappings,
                gameClass -> gameClass.resolve(mappings, minecraft.getClass().getClassLoader()));
    }

    /**
     * A null game instance or mappings, or any reflective, runtime or linkage failure while
     * binding, leaves bindings null. Every later collect then returns null.
     */
    LightSources(final Object minecraft, final Mappings mappings, final Types types) {
        this.minecraft = minecraft;
        Bindings bound = null;
        if (minecraft != null && mappings != null) {
            try {
                bound = new Bindings(mappings, types);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Unsupported versions leave the bindings unset.
            }
        }
        bindings = bound;
    }

    /** Returns the current world, or {@code null} after any failed lookup. */
    Object collect(final Sink sink, final int radius) {
        if (bindings == null) {
            return null;
        }
        try {
            final Object currentWorld = bindings.world.get(minecraft);
            // A negative radius or a null sink returns the world without scanning it.
            if (currentWorld == null || radius < 0 || sink == null) {
                return currentWorld;
            }
            final Object camera = bindings.camera.invoke(minecraft);
            // A camera entity that belongs to a different world than the client's current one
            // produces no sources.
            if (camera == null || bindings.entityWorld.get(camera) != currentWorld) {
                return currentWorld;
            }
            final double ox = bindings.x.getDouble(camera);
            final double oy = bindings.y.getDouble(camera);
            final double oz = bindings.z.getDouble(camera);
            // Squared distances are compared against the squared radius, so no square root is
            // needed; radius 16 gives 256. Casting to double before multiplying keeps large radii
            // from overflowing int.
            final double max = (double) radius * radius;
            bindings.sample(camera, ox, oy, oz, max, sink);
            // A reflective failure on one entity skips only that entity. A runtime exception
            // reaches the outer catch instead and makes collect return null, even after some
            // sources have already been reported.
            for (final Object entity : (List<?>) bindings.entities.invoke(currentWorld)) {
                if (sink.full()) {
                    return currentWorld;
                }
                if (entity == camera || entity == null) {
                    continue;
                }
                try {
                    bindings.sample(entity, ox, oy, oz, max, sink);
                } catch (final ReflectiveOperationException ignored) {
                    // Skip entities that cannot be sampled.
                }
            }
            return currentWorld;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * All lookups use getDeclaredField and getDeclaredMethod, which find only members declared on
     * that exact class, not inherited ones.
     */
    private static final class Bindings {
        final Field world;
        final Field entityWorld;
        final Field x;
        final Field y;
        final Field z;
        final Field dead;
        final Field height;
        final Field size;
        final Field itemRegistry;
        final Method camera;
        final Method entities;
        final Method invisible;
        final Method burning;
        final Method held;
        final Method dropped;
        final Method item;
        final Method block;
        final Method light;
        final Method registryName;
        final Class<?> living;
        final Class<?> itemEntity;
        final Class<?> itemBlock;

        Bindings(final Mappings m, final Types types) throws ReflectiveOperationException {
            final Class<?> mc = types.resolve(Mappings.GameClass.MINECRAFT);
            final Class<?> entity = types.resolve(Mappings.GameClass.ENTITY);
            final Class<?> stack = types.resolve(Mappings.GameClass.ITEMSTACK);
            // These three types are also used for the isInstance checks in sample and stackLight.
            living = types.resolve(Mappings.GameClass.ENTITY_LIVING_BASE);
            itemEntity = types.resolve(Mappings.GameClass.ITEM_ENTITY);
            itemBlock = types.resolve(Mappings.GameClass.ITEM_BLOCK);
            world = mc.getDeclaredField(Mappings.Member.WORLD.in(m));
            camera = mc.getDeclaredMethod(Mappings.Member.VIEW_ENTITY.in(m));
            entities = types.resolve(Mappings.GameClass.WORLD)
                    .getDeclaredMethod(Mappings.Member.LOADED_ENTITIES.in(m));
            entityWorld = entity.getDeclaredField(Mappings.Member.ENTITY_WORLD.in(m));
            x = entity.getDeclaredField(Mappings.Member.POS_X.in(m));
            y = entity.getDeclaredField(Mappings.Member.POS_Y.in(m));
            z = entity.getDeclaredField(Mappings.Member.POS_Z.in(m));
            height = entity.getDeclaredField(Mappings.Member.ENTITY_HEIGHT.in(m));
            dead = entity.getDeclaredField(Mappings.Member.ENTITY_DEAD.in(m));
            invisible = entity.getDeclaredMethod(Mappings.Member.IS_INVISIBLE.in(m));
            burning = entity.getDeclaredMethod(name(m, "at", "func_70027_ad", "isBurning"));
            held = living.getDeclaredMethod(Mappings.Member.GET_HELD_ITEM.in(m));
            dropped = itemEntity.getDeclaredMethod(Mappings.Member.GET_ENTITY_ITEM.in(m));
            item = stack.getDeclaredMethod(Mappings.Member.GET_ITEM.in(m));
            size = stack.getDeclaredField(Mappings.Member.STACK_SIZE.in(m));
            block = itemBlock.getDeclaredMethod(name(m, "d", "func_179223_d", "getBlock"));
            light = types.resolve(Mappings.GameClass.BLOCK)
                    .getDeclaredMethod(name(m, "r", "func_149750_m", "getLightValue"));
            itemRegistry = types.resolve(Mappings.GameClass.ITEM)
                    .getDeclaredField(Mappings.Member.ITEM_REGISTRY.in(m));
            registryName = itemRegistry.getType().getMethod(Mappings.Member.REGISTRY_NAME.in(m), Object.class);
        }

        /**
         * The negated comparison also rejects a NaN distance. Dead and invisible entities are
         * dropped before any light level is worked out.
         */
        void sample(final Object entity, final double ox, final double oy, final double oz,
                final double max, final Sink sink) throws ReflectiveOperationException {
            final double ex = x.getDouble(entity);
            final double ey = y.getDouble(entity);
            final double ez = z.getDouble(entity);
            final double distance = (ex - ox) * (ex - ox) + (ey - oy) * (ey - oy)
                    + (ez - oz) * (ez - oz);
            if (!(distance <= max) || dead.getBoolean(entity) || (Boolean) invisible.invoke(entity)) {
                return;
            }

            int level = 0;
            // The branches are checked in order, so a burning entity always gives 15 whatever it
            // holds.
            if ((Boolean) burning.invoke(entity)) {
                // Burning entities give full light.
                level = 15;
            } else if (living.isInstance(entity)) {
                level = stackLight(held.invoke(entity));
            } else if (itemEntity.isInstance(entity)) {
                level = stackLight(dropped.invoke(entity));
            }
            if (level > 0) {
                // For example, ey of 64 with a height of 1.8 reports y = 64.9. A non-finite result
                // is not reported.
                final double centerY = ey + height.getFloat(entity) * 0.5;
                if (Double.isFinite(centerY)) {
                    sink.source(ex, centerY, ez, level);
                }
            }
        }

        /**
         * A null or empty stack gives 0. A block item gives its block's light value, capped at 15.
         * Any other item is matched by registry name against a fixed table.
         */
        int stackLight(final Object stack) throws ReflectiveOperationException {
            if (stack == null || size.getInt(stack) <= 0) {
                return 0;
            }
            final Object value = item.invoke(stack);
            if (value == null) {
                return 0;
            }
            if (itemBlock.isInstance(value)) {
                final Object source = block.invoke(value);
                return source == null ? 0 : Math.min(15, (Integer) light.invoke(source));
            }
            // Items without a block use fixed light levels by registry name.
            final Object registryId = registryName.invoke(itemRegistry.get(null), value);
            if (registryId == null) {
                return 0;
            }
            switch (registryId.toString()) {
                case "minecraft:lava_bucket":
                    return 15;
                case "minecraft:blaze_rod":
                case "minecraft:blaze_powder":
                    return 10;
                case "minecraft:glowstone_dust":
                case "minecraft:magma_cream":
                    return 8;
                default:
                    return 0;
            }
        }

        /**
         * Returns the first name for NOTCH and the second for SRG; every other mapping set gets
         * the third.
         */
        private static String name(final Mappings m, final String notch, final String srg, final String mcp) {
            switch (m) {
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

/*
 * Turns live game objects into snapshot values by calling method handles that each nested class
 * binds once from MemberBindings in its constructor. Player reads position, rotation and the
 * flying flag, Items reads single stacks and the four worn slots, and Effects walks a living
 * entity's active effects. Item and effect ids and names come from caller-supplied functions,
 * while counts, damage, amplifiers and durations come from bound handles. Every read rethrows any
 * throwable from a handle through MemberBindings.invocationFailure, so callers see one failure
 * path.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntFunction;

import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

/**
 * Builds immutable state snapshots from the game's mapped members. Item and effect callers supply
 * the id and name extractors; the player reads resolve directly from the bindings.
 */
public final class Snapshots {
    private Snapshots() {}

    /** Local-player state. */
    public static final class Player {
        /**
         * Member keys are an owner path, a '#', then a member name with a method descriptor for
         * methods or without one for fields.
         */
        private static final String ENTITY = "net/minecraft/world/entity/Entity#";
        private static final String PLAYER = "net/minecraft/world/entity/player/";
        private final MethodHandle x;
        private final MethodHandle y;
        private final MethodHandle z;
        private final MethodHandle yaw;
        private final MethodHandle pitch;
        private final MethodHandle abilities;
        private final MethodHandle flying;

        /**
         * Binding happens once here, so later reads only invoke the stored handles.
         */
        public Player(MemberBindings bindings) {
            x = bindings.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
            y = bindings.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
            z = bindings.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
            yaw = bindings.bind(ENTITY + "getYRot()F", MemberBindings.Kind.VIRTUAL);
            pitch = bindings.bind(ENTITY + "getXRot()F", MemberBindings.Kind.VIRTUAL);
            abilities = bindings.bind(
                    PLAYER + "Player#getAbilities()Lnet/minecraft/world/entity/player/Abilities;",
                    MemberBindings.Kind.VIRTUAL);
            // flying is a field getter, so its receiver is the object that getAbilities returns,
            // not the player.
            flying = bindings.bind(PLAYER + "Abilities#flying", MemberBindings.Kind.GET);
        }

        /** Null when there is no local player. Biome and dimension are passed through as given. */
        public PlayerState read(Object player, String biome, String dimension) {
            if (player == null) return null;
            try {
                // The abilities object is fetched first because the flying getter needs it as its
                // receiver.
                Object abilitySet = abilities.invoke(player);
                // Each cast on invoke converts the handle's result to the primitive that
                // PlayerState takes; biome and dimension are stored unchanged, so nulls pass
                // through.
                return new PlayerState(
                        (double) x.invoke(player),
                        (double) y.invoke(player),
                        (double) z.invoke(player),
                        (float) yaw.invoke(player),
                        (float) pitch.invoke(player),
                        (boolean) flying.invoke(abilitySet),
                        biome,
                        dimension);
            } catch (Throwable e) {
                // Any throwable from any of the six handle calls leaves here through
                // invocationFailure.
                throw MemberBindings.invocationFailure(e);
            }
        }
    }

    /** Per-stack reads. The id and name extractors are supplied by the caller. */
    public static final class Items {
        private static final String STACK = "net/minecraft/world/item/ItemStack#";
        private final MethodHandle empty;
        private final MethodHandle count;
        private final MethodHandle damage;
        private final MethodHandle maxDamage;
        private final Function<Object, String> id;
        private final Function<Object, String> name;

        public Items(
                MemberBindings bindings,
                Function<Object, String> id,
                Function<Object, String> name) {
            empty = bindings.bind(STACK + "isEmpty()Z", MemberBindings.Kind.VIRTUAL);
            count = bindings.bind(STACK + "getCount()I", MemberBindings.Kind.VIRTUAL);
            damage = bindings.bind(STACK + "getDamageValue()I", MemberBindings.Kind.VIRTUAL);
            maxDamage = bindings.bind(STACK + "getMaxDamage()I", MemberBindings.Kind.VIRTUAL);
            // A null extractor fails at construction rather than on the first read.
            this.id = Objects.requireNonNull(id);
            this.name = Objects.requireNonNull(name);
        }

        /** Id of the stack's item, as reported by the id extractor. */
        String itemId(Object stack) {
            return id.apply(stack);
        }

        /** Stack count; zero for a null or empty stack. */
        int stackCount(Object stack) {
            try {
                // The short-circuit means getCount is never called on a null stack, and an empty
                // stack reports 0 without consulting it.
                return stack == null || (boolean) empty.invoke(stack) ? 0 : (int) count.invoke(stack);
            } catch (Throwable e) {
                throw MemberBindings.invocationFailure(e);
            }
        }

        /** Null for null or empty stacks. */
        public ItemState read(Object stack) {
            try {
                // Emptiness is checked before the extractors run, so the id and name functions
                // only ever see non-null, non-empty stacks.
                if (stack == null || (boolean) empty.invoke(stack)) return null;
                return new ItemState(
                        id.apply(stack),
                        name.apply(stack),
                        (int) count.invoke(stack),
                        (int) damage.invoke(stack),
                        (int) maxDamage.invoke(stack));
            } catch (Throwable e) {
                throw MemberBindings.invocationFailure(e);
            }
        }

        /** Worn pieces in helmet..boots order; a missing source yields an empty array. */
        public ItemState[] armor(IntFunction<?> wornStack) {
            if (wornStack == null) return new ItemState[0];
            // With a source present the array always has four entries, entry i read from
            // wornStack.apply(i); a null or empty stack leaves null, e.g. only slot 3 filled gives
            // [null, null, null, state].
            ItemState[] worn = new ItemState[4];
            for (int slot = 0; slot < 4; slot++) {
                worn[slot] = read(wornStack.apply(slot));
            }
            return worn;
        }
    }

    /** Active status effects, durations in ticks with infinite effects marked -1. */
    public static final class Effects {
        private static final String EFFECT = "net/minecraft/world/effect/MobEffectInstance#";
        private final MethodHandle active;
        private final MethodHandle amplifier;
        private final MethodHandle duration;
        private final MethodHandle infinite;
        private final Function<Object, String> id;
        private final Function<Object, String> name;

        public Effects(
                MemberBindings bindings,
                Function<Object, String> id,
                Function<Object, String> name) {
            // Active effects come from a LivingEntity handle, so read must be given a living
            // entity.
            active = bindings.bind(
                    "net/minecraft/world/entity/LivingEntity#getActiveEffects()Ljava/util/Collection;",
                    MemberBindings.Kind.VIRTUAL);
            amplifier = bindings.bind(EFFECT + "getAmplifier()I", MemberBindings.Kind.VIRTUAL);
            duration = bindings.bind(EFFECT + "getDuration()I", MemberBindings.Kind.VIRTUAL);
            infinite = bindings.bind(EFFECT + "isInfiniteDuration()Z", MemberBindings.Kind.VIRTUAL);
            this.id = Objects.requireNonNull(id);
            this.name = Objects.requireNonNull(name);
        }

        /** Id of the effect, as reported by the id extractor. */
        String effectId(Object instance) {
            return id.apply(instance);
        }

        public List<PotionState> read(Object player) {
            // No player yields an empty immutable list rather than null.
            if (player == null) return List.of();
            try {
                Collection<?> effects = (Collection<?>) active.invoke(player);
                // The list is presized to the collection, and its entries follow the collection's
                // iteration order.
                List<PotionState> result = new ArrayList<>(effects.size());
                for (Object effect : effects) {
                    // The infinite flag is checked first, so an infinite effect reports -1 and
                    // getDuration is not called for it.
                    int ticks = (boolean) infinite.invoke(effect)
                            ? -1
                            : (int) duration.invoke(effect);
                    result.add(new PotionState(
                            id.apply(effect), name.apply(effect), (int) amplifier.invoke(effect), ticks));
                }
                // Callers get an unmodifiable copy, so the builder list is never exposed.
                return List.copyOf(result);
            } catch (Throwable e) {
                throw MemberBindings.invocationFailure(e);
            }
        }
    }
}

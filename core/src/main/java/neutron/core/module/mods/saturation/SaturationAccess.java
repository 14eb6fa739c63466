/*
 * Reads the local player's saturation and the food value of the held item through reflection,
 * using game classes and member names looked up in Mappings. The constructor resolves every class
 * and method once, and later reads only invoke them. The player supplier is queried on each read,
 * so a missing player gives NaN or null instead of an error.
 */
package neutron.core.module.mods.saturation;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import neutron.core.mapping.Mappings;
import neutron.spi.port.FoodValues;

// Resolves the player's FoodStats through the mapping layer, or reads them from the adapter's food port.
public final class SaturationAccess {
    private final Supplier<Object> player;
    private final Method foodStats;
    private final Method saturationLevel;

    private final Method heldItem;
    private final Method getItem;
    private final Class<?> itemFood;
    private final Method healAmount;
    private final Method saturationModifier;
    /** The adapter's food port on the modern releases; the reflective members are then null. */
    private final FoodValues port;

    /**
     * Any class or member that cannot be resolved throws from here, so a built instance has all of
     * its methods.
     */
    public SaturationAccess(ClassLoader loader, Mappings mappings, Supplier<Object> player) throws ReflectiveOperationException {
        this.player = player;
        this.port = null;
        Class<?> entityPlayer = Mappings.GameClass.ENTITY_PLAYER.resolve(mappings, loader);
        Class<?> stats = Mappings.GameClass.FOOD_STATS.resolve(mappings, loader);
        Class<?> stack = Mappings.GameClass.ITEMSTACK.resolve(mappings, loader);
        this.itemFood = Mappings.GameClass.ITEM_FOOD.resolve(mappings, loader);
        this.foodStats = entityPlayer.getMethod(Mappings.Member.GET_FOOD_STATS.in(mappings));
        this.saturationLevel = stats.getMethod(Mappings.Member.GET_SATURATION_LEVEL.in(mappings));
        this.heldItem = entityPlayer.getMethod(Mappings.Member.GET_HELD_ITEM.in(mappings));
        this.getItem = stack.getMethod(Mappings.Member.GET_ITEM.in(mappings));
        // Both food lookups take the ItemStack as a parameter and are invoked on the item with the
        // stack as the argument.
        this.healAmount = itemFood.getMethod(Mappings.Member.FOOD_HEAL_AMOUNT.in(mappings), stack);
        this.saturationModifier = itemFood.getMethod(Mappings.Member.FOOD_SATURATION_MODIFIER.in(mappings), stack);
    }

    /** Answers from the adapter's food port. */
    public SaturationAccess(FoodValues port) {
        this.port = port;
        player = null;
        foodStats = saturationLevel = heldItem = getItem = healAmount = saturationModifier = null;
        itemFood = null;
    }

    float saturation() {
        if (port != null) return port.saturation();
        Object localPlayer = player.get();

        // NaN, not zero, marks "no player", so callers can tell it apart from an empty saturation
        // bar.
        return localPlayer == null ? Float.NaN : readSaturation(invoke(foodStats, localPlayer));
    }

    float readSaturation(Object stats) {
        return (Float) invoke(saturationLevel, stats);
    }

    // The player's held item as hunger + saturation restored when eating it (sat delta = hunger * 2 * saturationModifier), or null when it isn't food or present.
    HeldFood heldFood() {
        if (port != null) {
            FoodValues.HeldFood food = port.heldFood();
            return food == null ? null : new HeldFood(food.nutrition(), food.saturation());
        }
        Object localPlayer = player.get();

        return localPlayer == null ? null : readHeldFood(invoke(heldItem, localPlayer));
    }

    HeldFood readHeldFood(Object stack) {
        if (stack == null) {
            return null;
        }

        Object item = invoke(getItem, stack);
        // isInstance is false for a null item as well, so a stack without an item also yields
        // null.
        if (!itemFood.isInstance(item)) {
            return null;
        }

        int hunger = (Integer) invoke(healAmount, item, stack);
        float modifier = (Float) invoke(saturationModifier, item, stack);

        // For example, hunger 4 with modifier 0.3 gives 4 × 0.3 × 2 = 2.4 saturation.
        return new HeldFood(hunger, hunger * modifier * 2.0F);
    }

    /**
     * InvocationTargetException is a ReflectiveOperationException, so an exception thrown inside
     * the game method also comes out as this unchecked IllegalStateException, with the cause kept.
     */
    private static Object invoke(Method method, Object owner, Object... args) {
        try {
            return method.invoke(owner, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not read food stats through " + method, error);
        }
    }

    /**
     * Immutable pair of the hunger and saturation values restored by one eat.
     */
    static final class HeldFood {
        final int hunger;
        final float saturation;

        HeldFood(int hunger, float saturation) {
            this.hunger = hunger;
            this.saturation = saturation;
        }
    }
}

/*
 * Supplies the player's saturation and the nutrition and saturation of the item in the main hand.
 * Two factories pick how the item's food data is read. Both go through the private constructor,
 * which binds the shared player, food-data and main-hand handles. They differ only in the
 * HeldFoodReader they pass, which heldFood applies to whatever stack the player holds.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.function.Supplier;

import neutron.spi.port.FoodValues;

/** Player saturation and held-item food values. */
public final class FoodValuesPort implements FoodValues {

    private final Supplier<Object> player;
    private final MethodHandle foodData;
    private final MethodHandle saturation;
    private final MethodHandle mainHand;
    private final HeldFoodReader held;

    private interface HeldFoodReader { HeldFood read(Object stack); }

    private FoodValuesPort(MemberBindings bindings, Supplier<Object> player, HeldFoodReader held) {
        this.player = player;
        this.held = held;
        this.foodData = bindings.bind(
                "net/minecraft/world/entity/player/Player#getFoodData()Lnet/minecraft/world/food/FoodData;",
                MemberBindings.Kind.VIRTUAL);
        this.saturation = bindings.bind("net/minecraft/world/food/FoodData#getSaturationLevel()F",
                MemberBindings.Kind.VIRTUAL);
        this.mainHand = bindings.bind(
                "net/minecraft/world/entity/LivingEntity#getMainHandItem()Lnet/minecraft/world/item/ItemStack;",
                MemberBindings.Kind.VIRTUAL);
    }

    /** The held food's nutrition and saturation live on its FOOD component. */
    public static FoodValues components(MemberBindings bindings, Supplier<Object> player) {
        // The FOOD key handle is called on each read, so the component type is fetched afresh
        // every time rather than held as a value.
        var foodKey = bindings.bind("net/minecraft/core/component/DataComponents#FOOD", MemberBindings.Kind.GET_STATIC);
        var get = bindings.bind(
                "net/minecraft/core/component/DataComponentHolder#get(Lnet/minecraft/core/component/DataComponentType;)Ljava/lang/Object;",
                MemberBindings.Kind.VIRTUAL);
        var nutrition = bindings.bind("net/minecraft/world/food/FoodProperties#nutrition()I",
                MemberBindings.Kind.VIRTUAL);
        var saturationModifier = bindings.bind("net/minecraft/world/food/FoodProperties#saturation()F",
                MemberBindings.Kind.VIRTUAL);
        return new FoodValuesPort(bindings, player, stack -> {
            // A stack without a FOOD component gives null, which heldFood returns as is.
            Object food = MemberBindings.call(get, stack, MemberBindings.call(foodKey));
            // The component's saturation is used as stored, with no scaling, unlike the
            // item-properties route.
            return food == null ? null : new HeldFood(((Integer) MemberBindings.call(nutrition, food)).intValue(),
                    ((Float) MemberBindings.call(saturationModifier, food)).floatValue());
        });
    }

    /** Reads the item's intrinsic food properties. Saturation = nutrition * modifier * 2. */
    public static FoodValues itemProperties(MemberBindings bindings, Supplier<Object> player) {
        var item = bindings.bind("net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;",
                MemberBindings.Kind.VIRTUAL);
        var properties = bindings.bind(
                "net/minecraft/world/item/Item#getFoodProperties()Lnet/minecraft/world/food/FoodProperties;",
                MemberBindings.Kind.VIRTUAL);
        var nutrition = bindings.bind("net/minecraft/world/food/FoodProperties#getNutrition()I",
                MemberBindings.Kind.VIRTUAL);
        var saturationModifier = bindings.bind("net/minecraft/world/food/FoodProperties#getSaturationModifier()F",
                MemberBindings.Kind.VIRTUAL);
        return new FoodValuesPort(bindings, player, stack -> {
            // An item without food properties gives null here, so non-food stacks report no held
            // food.
            Object food = MemberBindings.call(properties, MemberBindings.call(item, stack));
            if (food == null) return null;
            int hunger = (Integer) MemberBindings.call(nutrition, food);
            // The int times the unboxed Float gives a float, so nutrition 6 with modifier 0.6
            // gives 6 * 0.6 * 2 = 7.2.
            return new HeldFood(hunger, hunger * (Float) MemberBindings.call(saturationModifier, food) * 2);
        });
    }

    @Override public float saturation() {
        Object who = player.get();
        // NaN stands for no player, so callers must test with Float.isNaN; NaN compares unequal to
        // every value, itself included.
        return who == null ? Float.NaN
                : ((Float) MemberBindings.call(saturation, MemberBindings.call(foodData, who))).floatValue();
    }

    @Override public HeldFood heldFood() {
        Object who = player.get();
        // Null when there is no player; otherwise the chosen reader decides, and it returns null
        // for a non-food stack.
        return who == null ? null : held.read(MemberBindings.call(mainHand, who));
    }
}

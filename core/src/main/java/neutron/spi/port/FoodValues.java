/*
 * The player's saturation and the food values of the item in the main hand.
 */
package neutron.spi.port;

public interface FoodValues {
    /** NaN without a player. */
    float saturation();

    /** Null without a player or when the held item is no food. */
    HeldFood heldFood();

    record HeldFood(int nutrition, float saturation) {
    }
}

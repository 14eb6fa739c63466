package neutron.core.module.mods.saturation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import org.junit.jupiter.api.Test;

/** Saturation's value on 1.8.9 from a client the test makes. */
class SaturationAccessTest {
    @Test
    void readsSaturationAndWhatTheHeldFoodRestores() throws Exception {
        Game189.Minecraft client = new Game189.Minecraft();
        SaturationAccess access = new GameAccessImpl(client, Mappings.MCP, bytes -> null).saturationAccess();
        assertTrue(Float.isNaN(access.saturation()));
        assertNull(access.heldFood());

        client.thePlayer = new Game189.Player();
        client.thePlayer.food.saturation = 5f;
        assertEquals(5f, access.saturation());
        assertNull(access.heldFood());
        client.thePlayer.held = new Game189.Stack(new Game189.ItemFood(364, "minecraft:cooked_beef", 8, 0.8f), 1, 0);
        assertEquals(8, access.heldFood().hunger);
        assertEquals(12.8f, access.heldFood().saturation, 1e-5);
        client.thePlayer.held = new Game189.Stack(new Game189.Item(1, "minecraft:stone"), 1, 0);
        assertNull(access.heldFood());
    }
}

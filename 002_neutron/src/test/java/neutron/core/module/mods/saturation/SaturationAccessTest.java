package neutron.core.module.mods.saturation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import neutron.core.adapter.session.PortSession;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.spi.port.FoodValues;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saturation's value on 1.8.9 from a client the test makes, and on the modern releases from the food port. */
class SaturationAccessTest {
    @TempDir Path directory;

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

    @Test
    void theModernSessionReadsSaturationFromTheFoodPort() {
        PortSession game = new PortSession();
        game.ports.put(FoodValues.class, new FoodValues() {
            @Override public float saturation() { return 3.5f; }
            @Override public HeldFood heldFood() { return new HeldFood(4, 2.4f); }
        });
        assertNotNull(game.open(directory).get("Saturation"));
        SaturationAccess access = game.session.saturationAccess();
        assertEquals(3.5f, access.saturation());
        assertEquals(2.4f, access.heldFood().saturation);
    }
}

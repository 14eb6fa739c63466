package neutron.core.module.mods.saturation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import neutron.core.adapter.session.PortSession;
import neutron.spi.port.FoodValues;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaturationAccessTest {
    @TempDir Path directory;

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

package neutron.core.module.mods.soundchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import neutron.bridge.Bridge;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.NumberSetting;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoundChangerModuleTest {
    /** A playing sound as the test mappings name it. */
    public static class Sound {
        final String location;

        Sound(String location) { this.location = location; }

        public Object getSoundLocation() { return location; }
    }

    @AfterEach
    void unbind() {
        Bridge.bindSound(null);
    }

    @Test
    void the189GainOfAGroupsSoundFollowsItsVolumeUpToFull() throws Exception {
        GameAccessImpl game = new GameAccessImpl(new Game189.Minecraft(), Mappings.MCP, bytes -> null);
        ModuleManager modules = new ModuleManager(game);
        SoundChangerModule.register(modules, game, true);
        Sound bow = new Sound("minecraft:random.bow");
        assertEquals(0.8F, Bridge.soundVolume(0.8F, bow));

        SoundChangerModule module = (SoundChangerModule) modules.definition("Sound Changer");
        module.setEnabled(true);
        ((NumberSetting) module.getSetting("Bow")).set(50.0);
        assertEquals(0.4F, Bridge.soundVolume(0.8F, bow));
        ((NumberSetting) module.getSetting("Bow")).set(200.0);
        assertEquals(1.0F, Bridge.soundVolume(0.8F, bow));
        assertEquals(0.8F, Bridge.soundVolume(0.8F, new Sound("minecraft:random.click")));
    }
}

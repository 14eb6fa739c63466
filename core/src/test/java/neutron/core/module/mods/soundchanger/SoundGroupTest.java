package neutron.core.module.mods.soundchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SoundGroupTest {
    @Test
    void anEventMatchesItsGroupOnlyByItsFullExactName() {
        assertEquals(SoundGroup.PLAYER_HURT, SoundGroup.forEvent("minecraft:game.player.hurt.fall.big"));
        assertEquals(SoundGroup.EATING, SoundGroup.forEvent("minecraft:random.burp"));
        assertNull(SoundGroup.forEvent("random.bow"));
        assertNull(SoundGroup.forEvent("minecraft:Random.Bow"));
        assertNull(SoundGroup.forEvent("minecraft:random.click"));
    }
}

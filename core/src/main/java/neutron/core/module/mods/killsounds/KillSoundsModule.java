/*
 * Plays a sound when an entity the local player hit dies: each target the kill-sound feed reports
 * is watched for two seconds, and the chosen sound plays once when it starts dying. Disabling stops
 * the feed and the sounds it started.
 */
package neutron.core.module.mods.killsounds;

import java.util.IdentityHashMap;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.G2mKillSounds;

/** A sound on each kill. */
public final class KillSoundsModule extends Module {
    /** How long a hit target is watched for its death. */
    private static final int WATCH_TICKS = 40;
    private static final Map<String, String> SOUNDS = Map.of(
            "Orb", "minecraft:entity.experience_orb.pickup", "Level Up", "minecraft:entity.player.levelup",
            "Ghast", "minecraft:entity.ghast.scream", "Pling", "minecraft:block.note_block.pling");

    private final ModeSetting sound = register(new ModeSetting("Sound",
            new String[] {"Orb", "Level Up", "Ghast", "Pling"}, "Orb"));
    private final NumberSetting volume = register(new NumberSetting("Volume", 0, 1, 0.05, 1));
    private final NumberSetting pitch = register(new NumberSetting("Pitch", 0.5, 2, 0.05, 1));
    private final G2mKillSounds port;
    /** Ticks since each target was last hit. */
    private final Map<Object, Integer> hit = new IdentityHashMap<>();

    public KillSoundsModule(GameAccess game) {
        super(game, "Kill Sounds", "Plays a sound when you kill something.", Category.COMBAT);
        this.port = game.feature(G2mKillSounds.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        port.listen(target -> hit.put(target, 0));
    }

    @Override
    protected void onDisable() {
        port.listen(null);
        port.stopOwned();
        hit.clear();
    }

    @Override
    public void onTick() {
        hit.entrySet().removeIf(entry -> {
            if (port.dying(entry.getKey())) {
                port.play(SOUNDS.get(sound.get()), volume.getFloat(), pitch.getFloat());
                return true;
            }
            return entry.setValue(entry.getValue() + 1) >= WATCH_TICKS;
        });
    }
}

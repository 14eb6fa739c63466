/*
 * Sound Changer: one volume per SoundGroup, handed to the game's sound gain port as a multiplier
 * per sound event of the group while the module is enabled; groups left at 100% are not sent, and
 * disabling hands over an empty map so every sound plays as the game plays it. On 1.8.9 the game's
 * getNormalizedVolume hands each sound's gain to Bridge.soundVolume, and the group's multiplier
 * applies as SoundGain applies it, never past full volume.
 */
package neutron.core.module.mods.soundchanger;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import neutron.bridge.Bridge;
import neutron.core.features.soundchanger.SoundGain;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.SoundVolumeAccess;

/** Per-group sound volumes. */
public final class SoundChangerModule extends Module {
    private static final String NAME = "Sound Changer";

    private final SoundVolumeAccess port;
    private final Map<SoundGroup, NumberSetting> volumes = new EnumMap<>(SoundGroup.class);

    public SoundChangerModule(GameAccess game, SoundVolumeAccess port) {
        super(game, NAME, "Changes the volume of groups of game sounds.", Category.MISC);
        this.port = port;
        for (SoundGroup group : SoundGroup.values()) {
            NumberSetting volume = register(new NumberSetting(group.label, 0, 200, 5, 100));
            volume.onChange(() -> { if (isEnabled() && port != null) port.volumes(multipliers()); });
            volumes.put(group, volume);
        }
    }

    /** The multiplier for one sound event: its group's volume, or 1 outside every group. */
    float multiplier(String event) {
        SoundGroup group = SoundGroup.forEvent(event);
        return group == null ? 1.0F : volumes.get(group).getFloat() / 100.0F;
    }

    /** Every event of a changed group, keyed as SoundGroup.forEvent looks them up. */
    Map<String, Float> multipliers() {
        Map<String, Float> out = new HashMap<>();
        for (SoundGroup group : SoundGroup.values()) {
            for (String path : group.paths) {
                String event = "minecraft:" + path;
                float multiplier = multiplier(event);
                if (multiplier != 1.0F) out.put(event, multiplier);
            }
        }
        return out;
    }

    /** 1.8.9: registers where getNormalizedVolume is patched, and binds it to Bridge. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        Function<Object, String> events = game.soundEvent();
        if (events == null || !patched) {
            modules.reject(NAME, "Sound volumes are not patched");
            return;
        }
        SoundChangerModule module = new SoundChangerModule(game, null);
        modules.register(module);
        Bridge.bindSound((vanilla, sound) -> module.isEnabled()
                ? SoundGain.apply(vanilla, module.multiplier(events.apply(sound)), () -> 1.0) : vanilla);
    }

    @Override protected void onEnable() { if (port != null) port.volumes(multipliers()); }

    @Override protected void onDisable() { if (port != null) port.volumes(Map.of()); }
}

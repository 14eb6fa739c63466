/*
 * Scales sound volumes by sound id; sounds already playing follow the new values.
 */
package neutron.spi.port;

import java.util.Map;

import neutron.spi.HookInstaller;

public interface SoundVolumeAccess {
    boolean available(HookInstaller hooks);

    /** Volume multiplier per sound id; ids not in the map play as the game plays them. */
    void volumes(Map<String, Float> multipliers);
}

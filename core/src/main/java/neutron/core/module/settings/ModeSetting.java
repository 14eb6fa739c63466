/*
 * One choice from a fixed list of labels. cycle steps through the list in either direction and
 * wraps; a stored label that is not in the list is ignored on load.
 */
package neutron.core.module.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ModeSetting extends Setting<String> {
    private final List<String> modes;

    public ModeSetting(String name, String[] modes, String defaultValue) {
        super(name, defaultValue);
        this.modes = Collections.unmodifiableList(Arrays.asList(modes.clone()));
    }

    public List<String> getModes() { return modes; }

    /** Moves by direction places; a current value missing from the list counts as index -1. */
    public void cycle(int direction) {
        int index = modes.indexOf(get());
        set(modes.get(Math.floorMod(index + direction, modes.size())));
    }

    @Override
    public Object toJson() {
        return get();
    }

    @Override
    public void fromJson(Object stored) {
        if (stored instanceof String && modes.contains(stored)) set((String) stored);
    }
}

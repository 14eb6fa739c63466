package neutron.core.module;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;

/** A module with one setting of each common kind, for the config and manifest tests. */
public final class SampleModule extends Module {
    public final NumberSetting factor = register(new NumberSetting("Factor", 0, 10, 0.5, 2));
    public final ModeSetting mode = register(new ModeSetting("Mode", new String[] {"A", "B", "C"}, "A"));
    public final BoolSetting shadow = register(new BoolSetting("Shadow", true));

    public SampleModule(String name) {
        super(null, name, "A module for the tests", Category.HUD);
    }
}

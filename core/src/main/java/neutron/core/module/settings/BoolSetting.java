/*
 * An on/off setting, stored as a JSON boolean.
 */
package neutron.core.module.settings;

public final class BoolSetting extends Setting<Boolean> {
    public BoolSetting(String name, boolean defaultValue) {
        super(name, defaultValue);
    }

    public boolean isOn() {
        return get();
    }

    @Override
    public Object toJson() {
        return get();
    }

    @Override
    public void fromJson(Object stored) {
        if (stored instanceof Boolean) set((Boolean) stored);
    }
}

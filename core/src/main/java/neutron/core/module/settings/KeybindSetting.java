/*
 * A key code setting; 0 means unbound and -100 to -1 are mouse buttons, which only a setting made
 * with allowsMouse accepts from the menu. Config stores it through StoredBinding.
 */
package neutron.core.module.settings;

public final class KeybindSetting extends Setting<Integer> {
    private final boolean allowsMouse;

    public KeybindSetting(String name, int defaultKey, boolean allowsMouse) {
        super(name, defaultKey);
        this.allowsMouse = allowsMouse;
    }

    public boolean allowsMouse() {
        return allowsMouse;
    }

    public int defaultKey() {
        return defaultValue();
    }

    @Override
    public Object toJson() {
        return get();
    }

    @Override
    public void fromJson(Object stored) {
        if (stored instanceof Number) set(((Number) stored).intValue());
    }
}

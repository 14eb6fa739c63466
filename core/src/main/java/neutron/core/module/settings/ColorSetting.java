/*
 * A packed ARGB colour, stored as a JSON number.
 */
package neutron.core.module.settings;

public final class ColorSetting extends Setting<Integer> {
    public ColorSetting(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public int argb() {
        return get();
    }

    @Override
    public Object toJson() {
        return get();
    }

    /** Values above Integer.MAX_VALUE, such as 0xFFFFFFFF written unsigned, keep their low 32 bits. */
    @Override
    public void fromJson(Object stored) {
        if (stored instanceof Number) set((int) ((Number) stored).longValue());
    }
}

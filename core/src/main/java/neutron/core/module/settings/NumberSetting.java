/*
 * A number in a closed range. set clamps to the range and snaps to the step counted from the
 * minimum; the default is kept as given. fraction and setFraction map the range onto 0..1 for
 * sliders.
 */
package neutron.core.module.settings;

public final class NumberSetting extends Setting<Double> {
    private final double min, max, step;

    public NumberSetting(String name, double min, double max, double step, double defaultValue) {
        super(name, defaultValue);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public double getMin() { return min; }

    public double getMax() { return max; }

    public double getStep() { return step; }

    public double getDouble() { return get(); }

    public float getFloat() { return (float) getDouble(); }

    /** Null or NaN keeps the current value. */
    @Override
    protected Double normalize(Double next) {
        if (next == null || next.isNaN()) return get();
        double value = next;
        if (step > 0) value = min + Math.round((value - min) / step) * step;
        return Math.max(min, Math.min(max, value));
    }

    /** Where the value sits in the range, 0 at the minimum and 1 at the maximum. */
    public float fraction() {
        return (float) ((getDouble() - min) / (max - min));
    }

    public void setFraction(float fraction) {
        set(min + fraction * (max - min));
    }

    @Override
    public Object toJson() {
        return get();
    }

    @Override
    public void fromJson(Object stored) {
        if (stored instanceof Number) set(((Number) stored).doubleValue());
    }
}

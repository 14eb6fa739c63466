/*
 * A named, typed module option with a default value. set stores a value and tells the change
 * listeners when it really changed; toJson and fromJson give the stored form that Config writes,
 * and fromJson leaves the current value alone when the stored one has the wrong type. describe
 * attaches the help text, group and visibility rule the menu and the manifest show.
 */
package neutron.core.module.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class Setting<T> {
    private final String name;
    private final T defaultValue;
    private T value;
    private final List<Runnable> listeners = new ArrayList<>();
    private SettingDescriptor.Presentation presentation = SettingDescriptor.Presentation.NONE;

    protected Setting(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() { return name; }

    public T get() { return value; }

    public T defaultValue() { return defaultValue; }

    /** Stores the value as normalize gives it; listeners run only when the stored value changed. */
    public void set(T next) {
        T normalized = normalize(next);
        if (Objects.equals(value, normalized)) return;
        value = normalized;
        for (Runnable listener : listeners) listener.run();
    }

    /** The value actually stored for a requested one; the base keeps it unchanged. */
    protected T normalize(T next) {
        return next;
    }

    public void onChange(Runnable listener) {
        listeners.add(listener);
    }

    public void describe(SettingDescriptor.Presentation presentation) {
        this.presentation = presentation;
    }

    public SettingDescriptor.Presentation presentation() {
        return presentation;
    }

    /** The stored JSON form of the current value. */
    public abstract Object toJson();

    /** Restores a stored value; a value of the wrong type keeps the current one. */
    public abstract void fromJson(Object stored);
}

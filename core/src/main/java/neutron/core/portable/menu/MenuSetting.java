/*
 * One row the settings panel can show and edit, over a module setting or over a plain getter and
 * setter: its kind, the name that identifies it, its menu label, group and visibility rule,
 * and the limits its kind needs (range, choices, text length and masking, whether mouse
 * buttons may be bound). set reports whether the value was accepted.
 */
package neutron.core.portable.menu;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;

public final class MenuSetting<T> {
    enum Kind { TOGGLE, NUMBER, CHOICE, COLOR, TEXT, KEY }

    final Kind kind;
    /** The setting's name: what reveal and visibility rules refer to. */
    final String key;
    final String label, group;
    final SettingDescriptor.Visibility visibleWhen;
    private final Supplier<T> getter;
    private final Predicate<T> setter;
    double min, max;
    List<String> choices = Collections.emptyList();
    int maxLength;
    boolean secret, allowsMouse;
    String placeholder = "";
    IntFunction<String> keyName;

    private MenuSetting(Kind kind, String key, SettingDescriptor.Presentation presentation, Supplier<T> getter,
                        Predicate<T> setter) {
        this.kind = kind;
        this.key = key;
        this.label = presentation == null || presentation.label.isEmpty() ? key : presentation.label;
        this.group = presentation == null ? "" : presentation.group;
        this.visibleWhen = presentation == null ? null : presentation.visibleWhen;
        this.getter = getter;
        this.setter = setter;
    }

    /** An on/off row with no module setting behind it. */
    public static MenuSetting<Boolean> toggle(String name, BooleanSupplier get, Consumer<Boolean> set) {
        return new MenuSetting<Boolean>(Kind.TOGGLE, name, null, get::getAsBoolean, value -> {
            set.accept(value);
            return true;
        });
    }

    /** The module's own keybind row; 0 is unbound and is also the default. */
    public static MenuSetting<Integer> moduleKey(IntFunction<String> keyName, IntSupplier get, IntConsumer set,
                                                 int defaultKey) {
        MenuSetting<Integer> key = new MenuSetting<Integer>(Kind.KEY, "Keybind", null, get::getAsInt, value -> {
            set.accept(value == null ? defaultKey : value);
            return true;
        });
        key.keyName = keyName;
        return key;
    }

    /** A row over one of the module's settings, of the kind its class gives. */
    public static MenuSetting<?> local(Setting<?> setting, IntFunction<String> keyName) {
        if (setting instanceof BoolSetting) return over(Kind.TOGGLE, (BoolSetting) setting);
        if (setting instanceof NumberSetting) {
            NumberSetting number = (NumberSetting) setting;
            MenuSetting<Double> row = over(Kind.NUMBER, number);
            row.min = number.getMin();
            row.max = number.getMax();
            return row;
        }
        if (setting instanceof ModeSetting) {
            MenuSetting<String> row = over(Kind.CHOICE, (ModeSetting) setting);
            row.choices = ((ModeSetting) setting).getModes();
            return row;
        }
        if (setting instanceof ColorSetting) return over(Kind.COLOR, (ColorSetting) setting);
        if (setting instanceof KeybindSetting) {
            MenuSetting<Integer> row = over(Kind.KEY, (KeybindSetting) setting);
            row.allowsMouse = ((KeybindSetting) setting).allowsMouse();
            row.keyName = keyName;
            return row;
        }
        final StringSetting text = (StringSetting) setting;
        MenuSetting<String> row = new MenuSetting<String>(Kind.TEXT, text.getName(), text.presentation(), text::get,
                text::trySet);
        row.maxLength = text.getMaxLength();
        row.secret = text.isSecret();
        row.placeholder = text.getPlaceholder();
        return row;
    }

    private static <V> MenuSetting<V> over(Kind kind, final Setting<V> setting) {
        return new MenuSetting<V>(kind, setting.getName(), setting.presentation(), setting::get, value -> {
            setting.set(value);
            return true;
        });
    }

    T get() {
        return getter.get();
    }

    boolean set(T value) {
        return setter.test(value);
    }

    /** Whether the row shows, given the rows beside it. */
    boolean visible(List<MenuSetting<?>> rows) {
        if (visibleWhen == null) return true;
        return visibleWhen.matches(name -> {
            for (MenuSetting<?> row : rows) if (row.key.equals(name)) return row.get();
            return null;
        });
    }
}

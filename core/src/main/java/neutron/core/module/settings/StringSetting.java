/*
 * Free text with a length limit and an optional validator. trySet refuses text that is too long or
 * that the validator rejects; secret values are masked in the menu and left out of descriptions.
 */
package neutron.core.module.settings;

import java.util.function.Predicate;

public final class StringSetting extends Setting<String> {
    private final int maxLength;
    private final boolean secret;
    private final String placeholder;
    private final Predicate<String> validator;

    public StringSetting(String name, String defaultValue, int maxLength) {
        this(name, defaultValue, maxLength, false, "", null);
    }

    public StringSetting(String name, String defaultValue, int maxLength, boolean secret,
                         String placeholder, Predicate<String> validator) {
        super(name, defaultValue);
        this.maxLength = maxLength;
        this.secret = secret;
        this.placeholder = placeholder == null ? "" : placeholder;
        this.validator = validator;
    }

    public int getMaxLength() { return maxLength; }

    public boolean isSecret() { return secret; }

    public String getPlaceholder() { return placeholder; }

    /** Returns false, keeping the current text, when the text is null, too long or invalid. */
    public boolean trySet(String text) {
        if (text == null || text.length() > maxLength || validator != null && !validator.test(text)) return false;
        set(text);
        return true;
    }

    @Override
    public Object toJson() {
        return get();
    }

    @Override
    public void fromJson(Object stored) {
        if (stored instanceof String) trySet((String) stored);
    }
}

/*
 * Reflective lookups the render-detail options share: a public field of the game class that may be
 * absent, and a screen class that may not resolve. Both give null instead of throwing, so a caller
 * can treat the member as optional.
 */
package neutron.core.module.visual;

import java.lang.reflect.Field;

import neutron.core.mapping.Mappings;

final class RenderDetails {
    private RenderDetails() {}

    /** The public field named name on owner, or null when the name is null or no such field exists. */
    static Field field(Class<?> owner, String name) {
        if (name == null) return null;
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException | LinkageError unavailable) {
            return null;
        }
    }

    /** The screen class through the game class's loader, or null when it does not resolve. */
    static Class<?> screenType(Class<?> minecraft, Mappings mappings, Mappings.GameClass screen) {
        try {
            return screen.resolve(mappings, minecraft.getClassLoader());
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return null;
        }
    }
}

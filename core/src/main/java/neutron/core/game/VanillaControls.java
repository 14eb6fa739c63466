/*
 * Creates one game key binding per requested control through reflection on mapped names, and keeps
 * the configured codes and the game's codes in agreement. The constructor splices the bindings
 * into the settings' binding array and the global binding list, and undoes all of it through
 * remove() if any step throws. After that, sync() reconciles codes, consumePress() polls a binding
 * and remove() takes the bindings out again. All of these work from the bindings map.
 */
package neutron.core.game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.mapping.Mappings;

final class VanillaControls implements GameAccess.Controls
{
    /**
     * Given to every binding created here, and used to tell earlier Neutron entries apart from
     * other bindings.
     */
    static final String CATEGORY = "Neutron";
    private final Object settings;
    private final Field controls;
    private final List<?> allBindings;
    private final Set<?> categories;
    private final Field category, code;
    private final Method resetHash, isPressed;
    /**
     * Maps each request to its binding in request order, which sync() follows; remove() deletes
     * exactly these objects.
     */
    private final Map<ControlKey, Object> bindings = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    VanillaControls(
        final Object settings, final Mappings mappings, final ControlKey... requests
    ) throws ReflectiveOperationException
    {
        this.settings = settings;
        final ClassLoader loader = settings.getClass().getClassLoader();
        final Class<?> key = Mappings.GameClass.KEY_BINDING.resolve(mappings, loader);
        this.controls = Mappings.GameClass.SETTINGS.resolve(mappings, loader)
            .getField(Mappings.Member.SETTINGS_KEY_BINDINGS.in(mappings));
        this.allBindings = (List<?>) field(key, Mappings.Member.ALL_KEY_BINDINGS, mappings)
            .get(null);
        this.categories = (Set<?>) field(key, Mappings.Member.KEY_CATEGORIES, mappings).get(null);
        final Field description = field(key, Mappings.Member.KEY_DESCRIPTION, mappings);
        this.category = field(key, Mappings.Member.KEY_CATEGORY, mappings);
        this.code = field(key, Mappings.Member.KEY_CODE, mappings);
        this.resetHash = key.getMethod(Mappings.Member.RESET_KEY_HASH.in(mappings));
        this.isPressed = key.getMethod(Mappings.Member.CONSUME_KEY_PRESS.in(mappings));

        final Object[] original = (Object[]) this.controls.get(settings);
        final List<Object> active = new ArrayList<>(Arrays.asList(original));
        final Constructor<?> create =
            key.getConstructor(String.class, int.class, String.class);
        try
        {
            // Register one binding per request, replacing earlier Neutron entries with the
            // same description in the settings' binding array.
            for (final ControlKey request : requests)
            {
                final Object binding = create.newInstance(
                    request.description, request.defaultCode, CATEGORY
                );
                bindings.put(request, binding);
                code.setInt(binding, request.configuredCode());
                // Matching by category and description drops a stale entry from an earlier
                // registration before the new one is appended, so each description appears once.
                active.removeIf(other -> matches(other, description, request));
                active.add(binding);
            }
            // Copying the original array gives a target of its own element type, so the field gets
            // back the array type it held rather than an Object[].
            this.controls.set(settings, active.toArray(Arrays.copyOf(original, active.size())));
            // Remove older Neutron duplicates from Minecraft's global registry; entries of
            // other categories are preserved.
            for (final ControlKey request : requests)
            {
                // The identity comparison spares the binding just created for this request, while
                // other entries with its category and description are dropped.
                allBindings.removeIf(
                    other -> other != bindings.get(request) && matches(other, description, request)
                );
            }
            resetHash.invoke(null);
        }
        catch (ReflectiveOperationException | RuntimeException cause)
        {
            // A failed construction must not leave a binding behind.
            remove();
            throw cause;
        }
    }

    private static Field field(
        final Class<?> type, final Mappings.Member member, final Mappings mappings
    ) throws NoSuchFieldException
    {
        final Field field = type.getDeclaredField(member.in(mappings));
        field.setAccessible(true);
        return field;
    }

    private boolean matches(
        final Object other, final Field description, final ControlKey request
    )
    {
        // A binding of another category with the same description never counts as a duplicate.
        return CATEGORY.equals(GameAccessImpl.get(category, other))
            && request.description.equals(GameAccessImpl.get(description, other));
    }

    /**
     * Reconciles vanilla key codes with the configured ones. Returns true when a configured
     * code was taken over from a vanilla binding.
     */
    @Override
    public boolean sync()
    {
        // persisted reports configuration changes; bindingChanged only decides whether the static
        // reset runs, once for all written bindings.
        boolean persisted = false;
        boolean bindingChanged = false;
        try
        {
            for (final Map.Entry<ControlKey, Object> entry : bindings.entrySet())
            {
                final ControlKey request = entry.getKey();
                final Object binding = entry.getValue();
                final int vanilla = code.getInt(binding);
                final int configured = request.configuredCode();
                if (configured != vanilla)
                {
                    if (request.changedInConfig())
                    {
                        code.setInt(binding, configured);
                        bindingChanged = true;
                    }
                    // Otherwise the change came from Minecraft and is adopted by the configuration.
                    else
                    {
                        // Example: configured 31, binding 30 and no configuration change, so the
                        // configuration becomes 30 and sync() returns true.
                        request.setConfiguredCode(vanilla);
                        persisted = true;
                    }
                }
                // Every request is marked synced, whether or not its codes differed.
                request.markSynced();
            }
            if (bindingChanged) resetHash.invoke(null);
            return persisted;
        }
        catch (final ReflectiveOperationException exception)
        {
            throw new IllegalStateException("Could not synchronize Neutron Controls", exception);
        }
    }

    @Override
    public boolean consumePress(final ControlKey key)
    {
        // Polls the binding created for this key and unboxes the mapped method's result.
        return (Boolean) GameAccessImpl.invoke(isPressed, bindings.get(key));
    }

    @Override
    public void remove()
    {
        try
        {
            // Reads the current array rather than the constructor's copy, so entries added since
            // then are kept; the field is written only when one of these bindings was present.
            final Object[] original = (Object[]) controls.get(settings);
            final List<Object> active = new ArrayList<>(Arrays.asList(original));
            if (active.removeAll(bindings.values()))
                controls.set(settings, active.toArray(Arrays.copyOf(original, active.size())));
            allBindings.removeAll(bindings.values());
            // The category is removed only when no remaining binding in the global list carries
            // it.
            if (allBindings.stream()
                .noneMatch(other -> CATEGORY.equals(GameAccessImpl.get(category, other))))
                categories.remove(CATEGORY);
            resetHash.invoke(null);
        }
        catch (final ReflectiveOperationException exception)
        {
            throw new IllegalStateException(
                "Could not remove Neutron bindings from Controls", exception
            );
        }
    }
}

/*
 * Binds the game members custom colors need. Fields and method handles give the current world, its
 * dimension, the view entity's position, the biome at a position with its temperature, rainfall
 * and base sky colour, and a vector's three components. Reflective access into the resource
 * manager lets a file be read from the active packs. A caller first obtains the manager registered
 * for the "minecraft" domain through generation, then passes it to open, which searches that
 * manager's pack list from last to first. Every member is resolved in the constructor, which
 * throws if any is missing.
 */
package neutron.core.module.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import neutron.core.mapping.Mappings;

/**
 * Game bindings for custom colors: world, camera position, biome climate and
 * resource pack lookup.
 */
final class CustomColorAccess {
    final Field world;
    final Field provider;
    final Field x;
    final Field y;
    final Field z;
    /**
     * red, green and blue are the vector's X, Y and Z fields, read as colour channels.
     */
    final Field red;
    final Field green;
    final Field blue;
    final MethodHandle view;
    final MethodHandle dimension;
    final MethodHandle biome;
    final MethodHandle temperature;
    final MethodHandle rainfall;
    final MethodHandle baseSky;
    final Constructor<?> blockPos;
    final Constructor<?> vector;

    private final Constructor<?> location;
    private final Field domains;
    private final Field packs;
    private final MethodHandle manager;
    private final Method exists;
    private final Method stream;

    /**
     * Class names for the reloadable manager, the fallback manager and the pack type are given
     * here directly: the short literal under NOTCH, and the full name for any other mapping set.
     */
    CustomColorAccess(final ClassLoader loader, final Mappings names)
            throws ReflectiveOperationException {
        final Class<?> mc = Mappings.GameClass.MINECRAFT.resolve(names, loader);
        final Class<?> level = Mappings.GameClass.WORLD.resolve(names, loader);
        final Class<?> entity = Mappings.GameClass.ENTITY.resolve(names, loader);
        final Class<?> providerType = Mappings.GameClass.WORLD_PROVIDER.resolve(names, loader);
        final Class<?> pos = Mappings.GameClass.BLOCK_POS.resolve(names, loader);
        final Class<?> biomeType = Mappings.GameClass.BIOME.resolve(names, loader);
        final Class<?> vec = Mappings.GameClass.VECTOR.resolve(names, loader);
        final Class<?> resourceLocation = Mappings.GameClass.RESOURCE_LOCATION.resolve(names, loader);
        final Class<?> managerType = Mappings.GameClass.RESOURCE_MANAGER.resolve(names, loader);
        // Passing false to Class.forName loads the class without running its static initialisers.
        final Class<?> reloadable = Class.forName(names == Mappings.NOTCH ? "bnn"
                : "net.minecraft.client.resources.SimpleReloadableResourceManager", false, loader);
        // Both manager fields are looked up as declared members and made accessible, since
        // getDeclaredField does not check visibility but reading does.
        domains = reloadable.getDeclaredField(name(names, "c", "field_110548_a", "domainResourceManagers"));
        domains.setAccessible(true);
        manager = method(mc, name(names, "Q", "func_110442_L", "getResourceManager"), managerType);
        location = resourceLocation.getConstructor(String.class);
        final Class<?> fallback = Class.forName(names == Mappings.NOTCH ? "bnb"
                : "net.minecraft.client.resources.FallbackResourceManager", false, loader);
        packs = fallback.getDeclaredField(name(names, "a", "field_110540_a", "resourcePacks"));
        packs.setAccessible(true);
        final Class<?> pack = Class.forName(names == Mappings.NOTCH ? "bnk"
                : "net.minecraft.client.resources.IResourcePack", false, loader);
        exists = pack.getMethod(name(names, "b", "func_110589_b", "resourceExists"), resourceLocation);
        stream = pack.getMethod(name(names, "a", "func_110590_a", "getInputStream"), resourceLocation);

        world = mc.getField(Mappings.Member.WORLD.in(names));
        provider = level.getField(Mappings.Member.WORLD_PROVIDER.in(names));
        dimension = method(providerType, Mappings.Member.PROVIDER_DIMENSION.in(names), int.class);
        view = method(mc, Mappings.Member.VIEW_ENTITY.in(names), entity);
        x = entity.getField(Mappings.Member.POS_X.in(names));
        y = entity.getField(Mappings.Member.POS_Y.in(names));
        z = entity.getField(Mappings.Member.POS_Z.in(names));
        blockPos = pos.getConstructor(double.class, double.class, double.class);
        // findVirtual on the public lookup needs the exact return and parameter types and a public
        // member. A mismatch throws during construction rather than at first use.
        biome = method(level, Mappings.Member.GET_BIOME.in(names), biomeType, pos);
        temperature = method(biomeType,
                name(names, "a", "func_180626_a", "getFloatTemperature"), float.class, pos);
        rainfall = method(biomeType,
                name(names, "i", "func_76727_i", "getFloatRainfall"), float.class);
        baseSky = method(biomeType,
                name(names, "a", "func_76731_a", "getSkyColorByTemp"), int.class, float.class);
        vector = vec.getConstructor(double.class, double.class, double.class);
        red = vec.getField(Mappings.Member.VECTOR_X.in(names));
        green = vec.getField(Mappings.Member.VECTOR_Y.in(names));
        blue = vec.getField(Mappings.Member.VECTOR_Z.in(names));
    }

    /**
     * Returns null when the game has no resource manager or its manager is not of the reloadable
     * type that declares domains. Otherwise it returns the map entry for "minecraft", which is
     * itself null if no such domain is registered. It throws Throwable because MethodHandle.invoke
     * can.
     */
    Object generation(final Object minecraft) throws Throwable {
        // The cast fixes the call site's return type as Object, and invoke adapts the handle's
        // declared manager type to it.
        final Object current = (Object) manager.invoke(minecraft);
        if (current == null || !domains.getDeclaringClass().isInstance(current)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> byDomain = (Map<String, Object>) domains.get(current);
        return byDomain.get("minecraft");
    }

    /**
     * generation must be a non-null instance of the fallback manager class. Otherwise reading
     * packs throws a runtime exception that is not wrapped here.
     */
    InputStream open(final Object generation, final String path) throws IOException {
        try {
            @SuppressWarnings("unchecked")
            final List<Object> active = (List<Object>) packs.get(generation);
            // One location is built per call and used both for the existence check and for opening
            // the stream.
            final Object key = location.newInstance(path);
            // Later packs take precedence, so search from the end.
            for (int i = active.size() - 1; i >= 0; --i) {
                final Object candidate = active.get(i);
                // The first pack from the end that reports the resource supplies the stream. The
                // method returns null when no pack has it.
                if ((Boolean) exists.invoke(candidate, key)) {
                    return (InputStream) stream.invoke(candidate, key);
                }
            }
            return null;
        } catch (final ReflectiveOperationException exception) {
            throw new IOException(path, exception);
        }
    }

    private static MethodHandle method(final Class<?> owner, final String name, final Class<?> result,
            final Class<?>... args) throws ReflectiveOperationException {
        return MethodHandles.publicLookup().findVirtual(owner, name,
                MethodType.methodType(result, args));
    }

    /**
     * Uses the same selection as CtmRenderAccess.name: NOTCH, then SRG, with every other mapping
     * set getting the third name.
     */
    private static String name(final Mappings mappings, final String notch, final String srg, final String mcp) {
        if (mappings == Mappings.NOTCH) {
            return notch;
        }
        return mappings == Mappings.SRG ? srg : mcp;
    }
}

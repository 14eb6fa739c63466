/*
 * Resolves game classes, fields and methods once, through Mappings and the game's class loader,
 * and keeps them as reflective handles. typeAtCamera uses the game instance given to the
 * constructor, plus the renderer passed on each call, to pick one fog type in a fixed order. The
 * setter methods forward values to static GL state methods. The constructor throws if any mapped
 * member is absent. Later reflective failures are rethrown unchecked as IllegalStateException.
 */
package neutron.core.module.mods.fog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.mapping.Mappings;
import neutron.core.mapping.Mappings.GameClass;
import neutron.core.mapping.Mappings.Member;

// Reads the vanilla fog type at the camera and sets GL fog state.
public final class FogAccess implements FogModule.Access {
    /**
     * The fog cases typeAtCamera chooses between, listed in the reverse of its check order after
     * BLINDNESS and CLOUD.
     */
    enum FogType {
        DISTANCE, DIMENSION, CLOUD, WATER, LAVA, BLINDNESS
    }

    /**
     * The game instance: the view entity and world are read from it on every typeAtCamera call.
     */
    private final Object minecraft;
    private final Mappings mappings;
    private final ClassLoader loader;
    /**
     * Kept as a field because typeAtCamera must test whether the camera entity is of this type
     * before calling isPotionActive on it.
     */
    private final Class<?> living;
    private final Method viewer, viewpoint, material, showsFog,
            fogMode, fogDensity, fogStart, fogEnd, clearColor, isPotionActive;
    /**
     * Filled by field(), which uses getDeclaredField, so each of these must be declared directly
     * on the resolved owner class.
     */
    private final Field world, provider, cloudFog, blindness, water, lava, x, z;

    public FogAccess(Class<?> minecraft, Mappings mappings, Object game)
            throws ReflectiveOperationException {
        this.minecraft = game;
        this.mappings = mappings;
        // Every GameClass is resolved through this loader, so it must be the loader that loaded
        // the game classes.
        this.loader = minecraft.getClassLoader();
        living = type(GameClass.LIVING_ENTITY);
        Class<?> potion = type(GameClass.POTION);
        Class<?> gl = type(GameClass.GL_STATE_MANAGER);
        viewer = method(minecraft, Member.VIEW_ENTITY);
        world = field(minecraft, Member.WORLD);
        provider = field(type(GameClass.WORLD), Member.WORLD_PROVIDER);
        cloudFog = field(type(GameClass.ENTITY_RENDERER), Member.CLOUD_FOG);
        this.blindness = field(potion, Member.BLINDNESS_POTION);
        water = field(type(GameClass.MATERIAL), Member.WATER_MATERIAL);
        lava = field(type(GameClass.MATERIAL), Member.LAVA_MATERIAL);
        x = field(type(GameClass.ENTITY), Member.POS_X);
        z = field(type(GameClass.ENTITY), Member.POS_Z);
        isPotionActive = method(living, Member.IS_POTION_ACTIVE, potion);
        // A static method that takes the world, the camera entity and the partial tick time,
        // matching the arguments typeAtCamera passes.
        viewpoint = method(type(GameClass.ACTIVE_RENDER_INFO),
                Member.VIEWPOINT_BLOCK, type(GameClass.WORLD),
                type(GameClass.ENTITY), float.class);
        material = method(type(GameClass.BLOCK), Member.BLOCK_MATERIAL);
        showsFog = method(type(GameClass.WORLD_PROVIDER),
                Member.SHOW_DIMENSION_FOG, int.class, int.class);
        fogMode = method(gl, Member.SET_FOG_MODE, int.class);
        fogDensity = method(gl, Member.SET_FOG_DENSITY, float.class);
        fogStart = method(gl, Member.SET_FOG_START, float.class);
        fogEnd = method(gl, Member.SET_FOG_END, float.class);
        clearColor = method(gl, Member.CLEAR_COLOR, float.class,
                float.class, float.class, float.class);
    }

    /**
     * Returns null when there is no view entity or no world yet. Otherwise the first matching case
     * wins: blindness, then cloud fog on the renderer, then water or lava at the viewpoint, then
     * dimension fog at the camera column, else distance.
     */
    public FogType typeAtCamera(Object renderer, float time) {
        Object camera = invoke(viewer, minecraft);
        Object scene = get(world, minecraft);
        if (camera == null || scene == null) return null;
        // The potion check only runs for living entities because isPotionActive was resolved on
        // the living class. The blindness potion is read from a static field, hence the null
        // instance.
        if (living.isInstance(camera)
                && (Boolean) invoke(isPotionActive, camera, get(blindness, null)))
            return FogType.BLINDNESS;
        if ((Boolean) get(cloudFog, renderer)) return FogType.CLOUD;
        Object fluid = invoke(viewpoint, null, scene, camera, time);
        // The block at the viewpoint is reduced to its material, which is compared by identity
        // with the static water and lava materials.
        fluid = invoke(material, fluid);
        if (fluid == get(water, null)) return FogType.WATER;
        if (fluid == get(lava, null)) return FogType.LAVA;
        // The coordinates are boxed Doubles, and the int cast truncates toward zero: x = -3.7
        // becomes -3 and z = 12.9 becomes 12.
        boolean dimension = (Boolean) invoke(showsFog, get(provider, scene),
                (int) ((Double) get(x, camera)).doubleValue(),
                (int) ((Double) get(z, camera)).doubleValue());
        return dimension ? FogType.DIMENSION : FogType.DISTANCE;
    }

    public void setMode(int mode) {
        // All GL state methods are static, so they are invoked with a null instance.
        invoke(fogMode, null, mode);
    }

    public void setDensity(float density) {
        invoke(fogDensity, null, density);
    }

    public void setStart(float start) {
        invoke(fogStart, null, start);
    }

    public void setEnd(float end) {
        invoke(fogEnd, null, end);
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        invoke(clearColor, null, red, green, blue, alpha);
    }

    private Class<?> type(GameClass value) throws ClassNotFoundException {
        return value.resolve(mappings, loader);
    }

    private Field field(Class<?> owner, Member member)
            throws NoSuchFieldException {
        // Declared fields may be private, so access is forced here once rather than on every read.
        Field value = owner.getDeclaredField(member.in(mappings));
        value.setAccessible(true);
        return value;
    }

    private Method method(Class<?> owner, Member member, Class<?>... params)
            throws NoSuchMethodException {
        // getMethod only finds public methods, including inherited ones, unlike field() above.
        return owner.getMethod(member.in(mappings), params);
    }

    private static Object get(Field field, Object instance) {
        try {
            return field.get(instance);
        } catch (IllegalAccessException cause) {
            // Access was opened in field(), so this path wraps rather than declares the checked
            // exception.
            throw new IllegalStateException(cause);
        }
    }

    private static Object invoke(Method method, Object instance,
                                 Object... args) {
        try {
            return method.invoke(instance, args);
        } catch (ReflectiveOperationException cause) {
            throw new IllegalStateException(cause);
        }
    }
}

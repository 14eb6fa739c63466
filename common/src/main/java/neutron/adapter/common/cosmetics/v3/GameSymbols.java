/*
 * Names the game's classes and members as slash-form symbols of the form owner#member(descriptor)
 * and resolves them through NameResolver into loaded classes and handles. Members are looked up
 * only among declared ones, matched exactly by name and types, and made accessible before they
 * become handles.
 */
package neutron.adapter.common.cosmetics.v3;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import neutron.spi.NameResolver;

final class GameSymbols {
    /**
     * Path prefixes that the symbol constants below are built from.
     */
    static final String R = "net/minecraft/client/renderer/", E = R + "entity/", MODEL = "net/minecraft/client/model/", V = "com/mojang/blaze3d/vertex/";
    static final String STACK = V + "PoseStack", VC = V + "VertexConsumer", COLLECTOR = R + "SubmitNodeCollector";
    static final String CALLBACK = COLLECTOR + "$CustomGeometryRenderer", LAYER = E + "layers/RenderLayer";
    static final String LIVING = E + "LivingEntityRenderer", RENDERER = E + "player/AvatarRenderer";
    static final String STATE = E + "state/EntityRenderState", AVATAR = E + "state/AvatarRenderState";
    static final String PART = MODEL + "geom/ModelPart";
    static final String CTOR = LAYER + "#<init>(" + ref(E + "RenderLayerParent") + ")V";
    /**
     * Symbol for RenderLayer#submit taking the pose stack, the collector, an int, the state and
     * two floats.
     */
    static final String LAYER_SUBMIT = LAYER + "#submit(" + ref(STACK)
            + ref(COLLECTOR) + "I" + ref(STATE) + "FF)V";
    static final String EXTRACT = E + "player/AvatarRenderer#extractRenderState(" + ref("net/minecraft/world/entity/Avatar") + ref(AVATAR) + "F)V";

    /** Returns the living renderer's submit method; the camera state's package depends on the release. */
    static String submitHook(boolean pre26) {
        // The camera state sits under state/ for pre26 and under state/level/ otherwise, so the
        // descriptor and the hook symbol differ between the two.
        String camera = R + (pre26 ? "state/" : "state/level/") + "CameraRenderState";
        return E + "LivingEntityRenderer#submit(" + ref(E + "state/LivingEntityRenderState")
                + ref(STACK) + ref(COLLECTOR) + ref(camera) + ")V";
    }
    static final String PLAYER = "net/minecraft/client/player/AbstractClientPlayer";
    /**
     * Wraps a slash path as a JVM reference descriptor, so a/B becomes La/B;.
     */
    static String ref(String name) { return "L" + name + ";"; }
    final NameResolver names; final ClassLoader loader;
    GameSymbols(NameResolver names, ClassLoader loader) { this.names = names; this.loader = loader; }
    /**
     * Turns slashes into dots and loads the class without initializing it.
     */
    Class<?> load(String name) throws ClassNotFoundException { return Class.forName(name.replace('/', '.'), false, loader); }
    Class<?> type(String id) throws ClassNotFoundException { return load(names.className(id)); }
    /**
     * Descriptor types are resolved through loader, so the game's classes in it can be found.
     */
    MethodType signature(String id) { return MethodType.fromMethodDescriptorString(names.descriptor(id), loader); }
    /**
     * Searches only methods declared on the owner, not inherited ones; the first with a matching
     * name, return type and exact parameter types wins, otherwise NoSuchMethodException carries
     * the symbol.
     */
    Method declaration(String id) throws ReflectiveOperationException {
        MethodType desc = signature(id); Class<?> owner = load(names.owner(id)); String name = names.memberName(id);
        Class<?>[] parameters = desc.parameterArray();
        for (Method method : owner.getDeclaredMethods()) if (method.getName().equals(name)
                && method.getReturnType() == desc.returnType() && Arrays.equals(method.getParameterTypes(), parameters)) return method;
        throw new NoSuchMethodException(id);
    }
    MethodHandle method(String id) throws ReflectiveOperationException { Method m = declaration(id); m.setAccessible(true); return MethodHandles.lookup().unreflect(m); }
    /**
     * Declared fields only; the field's type must match the resolved descriptor exactly or
     * NoSuchFieldException is thrown. The result is a getter handle, which for an instance field
     * takes the owner object.
     */
    MethodHandle field(String id) throws ReflectiveOperationException { Field f = load(names.owner(id)).getDeclaredField(names.memberName(id)); if (!f.getType().descriptorString().equals(names.descriptor(id))) throw new NoSuchFieldException(id); f.setAccessible(true); return MethodHandles.lookup().unreflectGetter(f); }
}

/*
 * Names game classes and members symbolically in internal form, and turns them into classes and
 * method handles through a NameResolver and the game's class loader. method and field search the
 * resolved owner's declared members for a matching name and type, then open the match with
 * trySetAccessible and unreflect it.
 */
package neutron.adapter.common.cosmetics.v2;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;

import neutron.spi.NameResolver;

final class Symbols {
  static final String RENDERER = "net/minecraft/client/renderer/";
  static final String ENTITY = RENDERER + "entity/";
  static final String LIVING = ENTITY + "LivingEntityRenderer";
  static final String PLAYER = ENTITY + "player/PlayerRenderer";
  static final String LAYER = ENTITY + "layers/RenderLayer";
  static final String MODEL = "net/minecraft/client/model/";
  static final String PART = MODEL + "geom/ModelPart";
  static final String STATE = RENDERER + "entity/state/";
  static final String VERTEX = "com/mojang/blaze3d/vertex/";
  static final String STACK = VERTEX + "PoseStack";
  static final String CONSUMER = VERTEX + "VertexConsumer";
  static final String BUFFER = "net/minecraft/client/renderer/MultiBufferSource";
  static final String TYPE = "net/minecraft/client/renderer/RenderType";
  static final String TEXTURE = "net/minecraft/resources/ResourceLocation";
  static final String CTOR = LAYER + "#<init>(" + ref(RENDERER + "entity/RenderLayerParent") + ")V";
  static final String DRAW = LAYER + "#render(" + ref(STACK) + ref(BUFFER) +
    "I" + ref(STATE + "EntityRenderState") + "FF)V";
  static final String ADD = LIVING + "#addLayer(" + ref(LAYER) + ")Z";
  static final String LAYERS = LIVING + "#layers";

  final NameResolver names;
  final ClassLoader loader;

  Symbols(NameResolver names, ClassLoader loader) {
    this.names = names;
    this.loader = loader;
  }

  /**
   * Turns an internal name into a descriptor: "a/B" becomes "La/B;".
   */
  static String ref(String type) {
    return "L" + type + ";";
  }

  Class<?> type(String logical) throws ClassNotFoundException {
    // Loads the class without running its static initializers.
    return Class.forName(logical.replace('/', '.'), false, loader);
  }

  MethodHandle method(String symbol) throws ReflectiveOperationException {
    Class<?> owner = type(names.owner(symbol));
    MethodType type = MethodType.fromMethodDescriptorString(names.descriptor(symbol), loader);
    // Only members declared on the resolved owner are searched, not inherited ones. A match needs
    // the same name and exactly the same parameter and return types.
    for (var method : owner.getDeclaredMethods()) {
      if (method.getName().equals(names.memberName(symbol)) &&
          MethodType.methodType(method.getReturnType(), method.getParameterTypes()).equals(type))
        return MethodHandles.lookup().unreflect(accessible(method));
    }
    throw new NoSuchMethodException(symbol);
  }

  MethodHandle field(String symbol) throws ReflectiveOperationException {
    Class<?> owner = type(names.owner(symbol));
    String name = names.memberName(symbol);
    String type = names.descriptor(symbol);
    for (var field : owner.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType().descriptorString().equals(type))
        return MethodHandles.lookup().unreflectGetter(accessible(field));
    }
    throw new NoSuchFieldException(symbol);
  }

  private static <T extends AccessibleObject> T accessible(T member) throws IllegalAccessException {
    // Throws IllegalAccessException when access can't be granted, for example when the owner's
    // package is not open to this module.
    if (!member.trySetAccessible()) throw new IllegalAccessException(member.toString());
    return member;
  }
}

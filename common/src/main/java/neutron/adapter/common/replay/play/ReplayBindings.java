/*
 * Gives reflective access to game classes through a NameResolver. The resolver turns symbols
 * written as owner#member plus a descriptor into runtime class and member names. Classes are
 * loaded through the given loader without being initialized. Methods are cached per symbol, while
 * fields and constructors are looked up again and made accessible on every call.
 */
package neutron.adapter.common.replay.play;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import neutron.spi.NameResolver;

final class ReplayBindings {
  final NameResolver names;
  final ClassLoader loader;
  private final Map<String, Method> methods = new HashMap<>();

  ReplayBindings(NameResolver names, ClassLoader loader) {
    this.names = names;
    this.loader = loader;
  }

  Class<?> type(String name) throws ClassNotFoundException {
    // Only net/minecraft/ names are translated; all other names are loaded as written.
    if (name.startsWith("net/minecraft/")) name = names.className(name);
    return Class.forName(name.replace('/', '.'), false, loader);
  }

  Object field(String symbol, Object receiver) throws ReflectiveOperationException {
    return memberField(symbol).get(receiver);
  }

  /**
   * getDeclaredField searches only the owner class itself, not its superclasses.
   */
  Field memberField(String symbol) throws ReflectiveOperationException {
    Class<?> owner = Class.forName(names.owner(symbol).replace('/', '.'), false, loader);
    Field field = owner.getDeclaredField(names.memberName(symbol));
    field.setAccessible(true);
    return field;
  }

  Object call(String symbol, Object receiver, Object... args) throws ReflectiveOperationException {
    return method(symbol).invoke(receiver, args);
  }

  /**
   * Matches on name plus the exact return and parameter types parsed from the resolved descriptor,
   * and takes the first match. A hit is cached, and a miss throws NoSuchMethodException without
   * being cached.
   */
  Method method(String symbol) throws ReflectiveOperationException {
    Method m = methods.get(symbol);
    if (m == null) {
      Class<?> owner = Class.forName(names.owner(symbol).replace('/', '.'), false, loader);
      MethodType t =
          MethodType.fromMethodDescriptorString(names.descriptor(symbol), loader);
      String name = names.memberName(symbol);
      for (Method candidate : owner.getDeclaredMethods())
        if (candidate.getName().equals(name)
            && MethodType.methodType(candidate.getReturnType(), candidate.getParameterTypes())
                .equals(t)) {
          m = candidate;
          break;
        }
      if (m == null) throw new NoSuchMethodException(owner.getName() + "." + name + t);
      m.setAccessible(true);
      methods.put(symbol, m);
    }
    return m;
  }

  Object construct(String owner, String signature, Object... args)
      throws ReflectiveOperationException {
    // Constructors are resolved through the same symbol form, using "<init>" as the member name;
    // only the parameter types from the descriptor are used.
    String symbol = owner + "#<init>" + signature;
    MethodType arguments =
        MethodType.fromMethodDescriptorString(names.descriptor(symbol), loader);
    Constructor<?> ctor = type(owner).getDeclaredConstructor(arguments.parameterArray());
    ctor.setAccessible(true);
    return ctor.newInstance(args);
  }
}

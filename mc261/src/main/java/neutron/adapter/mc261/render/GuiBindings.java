/*
 * Binds every GuiMember to a method handle once at construction and lets callers invoke any of
 * them by constant. The pixel handle and the extractor bundle are prepared from the same map, and
 * binding failures surface as ReflectiveOperationException from the constructor.
 */
package neutron.adapter.mc261.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.EnumMap;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.draw.ExtractorDraw;

/** Cached binding bundle shared by the 26.1 GUI renderer and texture store. */
final class GuiBindings {
  private final EnumMap<GuiMember, MethodHandle> methods = new EnumMap<>(GuiMember.class);
  final MethodHandle pixel;
  final ExtractorDraw.Bindings extractor;

  GuiBindings(MemberBindings members) throws ReflectiveOperationException {
    for (GuiMember member : GuiMember.values())
      methods.put(member, members.bind(member.id, member.kind));
    // asType fixes the handle's type so the per-pixel loop can use invokeExact instead of boxing
    // arguments through invokeWithArguments.
    pixel =
        methods
            .get(GuiMember.PIXEL)
            .asType(
                MethodType.methodType(
                    void.class, Object.class, int.class, int.class, int.class));
    // PIPELINE is a static field read, so it is evaluated once here and its value is stored in the
    // bundle.
    extractor =
        new ExtractorDraw.Bindings(
            methods.get(GuiMember.POSE),
            methods.get(GuiMember.FILL),
            methods.get(GuiMember.BLIT),
            methods.get(GuiMember.CLIP),
            methods.get(GuiMember.UNCLIP),
            call(GuiMember.PIPELINE));
  }

  Object call(GuiMember member, Object... args) {
    return invoke(methods.get(member), args);
  }

  static Object invoke(MethodHandle method, Object... args) {
    try {
      return method.invokeWithArguments(args);
    } catch (RuntimeException | Error e) {
      throw e;
    } catch (Throwable e) {
      throw new IllegalStateException("GUI operation failed", e);
    }
  }
}

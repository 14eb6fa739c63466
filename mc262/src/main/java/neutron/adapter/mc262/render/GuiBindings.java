/*
 * Binds every GuiMember symbol for one release into method handles at construction. call invokes
 * those handles by member. pixel is a fixed-type handle for the per-pixel upload loop, and
 * extractor holds the handles used for drawing.
 */
package neutron.adapter.mc262.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.EnumMap;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.draw.ExtractorDraw;

final class GuiBindings {
    private final EnumMap<GuiMember, MethodHandle> methods = new EnumMap<>(GuiMember.class);
    final MethodHandle pixel;
    final ExtractorDraw.Bindings extractor;

    GuiBindings(MemberBindings members, String release) throws ReflectiveOperationException {
        for (GuiMember member : GuiMember.values()) {
            methods.put(member, members.bind(member.symbol(release), member.kind));
        }
        // asType gives the exact (Object,int,int,int)void type, so GameTextures can call
        // invokeExact without a type mismatch.
        pixel = methods.get(GuiMember.PIXEL).asType(MethodType.methodType(
                void.class, Object.class, int.class, int.class, int.class
        ));
        // PIPELINE is a static field getter, so call with no arguments reads its value once here
        // for all draws.
        extractor = new ExtractorDraw.Bindings(
                methods.get(GuiMember.POSE),
                methods.get(GuiMember.FILL),
                methods.get(GuiMember.BLIT),
                methods.get(GuiMember.CLIP),
                methods.get(GuiMember.UNCLIP),
                call(GuiMember.PIPELINE)
        );
    }

    Object call(GuiMember member, Object... arguments) {
        return invoke(methods.get(member), arguments);
    }

    /**
     * Unchecked throwables pass through; checked ones are wrapped in IllegalStateException.
     */
    static Object invoke(MethodHandle method, Object... arguments) {
        try {
            return method.invokeWithArguments(arguments);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("GUI operation failed", error);
        }
    }
}

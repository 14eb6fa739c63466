/*
 * Copies a chat line's glyph stream with shadow stripped from every style, then builds a new line
 * of the same shape around a sequence that replays those glyphs. The constructor binds one of two
 * line layouts once: the wrapped form points to a parent message, and the flat form carries an
 * added time and a tag. apply visits the original content through a proxied sink that records each
 * glyph into a Glyphs buffer. It then wraps that buffer in a proxied sequence for the new line.
 */
package neutron.adapter.common.chat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;

// Rebuilds one visible chat line with the shadow bit cleared in every distinct
// style span, then returns a new line built around the replayed sequence.
final class ChatLineShadow {
    private static final String SEQUENCE = "net/minecraft/util/FormattedCharSequence";
    private static final String SINK = "net/minecraft/util/FormattedCharSink";
    private static final String STYLE = "net/minecraft/network/chat/Style";
    /**
     * These are unbound handles on Glyphs methods; apply binds them to a fresh buffer on each
     * call, and a failed lookup fails class initialisation.
     */
    private static final MethodHandle COLLECT;
    private static final MethodHandle REPLAY;

    static {
        try {
            var lookup = MethodHandles.lookup();
            COLLECT = lookup.findVirtual(Glyphs.class, "collect", MethodType.methodType(
                boolean.class, int.class, Object.class, int.class));
            REPLAY = lookup.findVirtual(Glyphs.class, "replay", MethodType.methodType(
                boolean.class, Object.class));
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
    private final MethodHandle visit;
    private final MethodHandle emit;
    private final MethodHandle withoutShadow;
    private final MethodHandle sequence;
    private final MethodHandle construct;
    private final MethodHandle end;
    private final MethodHandle parent;
    private final MethodHandle tick;
    private final MethodHandle tag;
    private final Class<?> sequenceType;
    private final Class<?> sinkType;

    ChatLineShadow(MemberBindings members, String pkg, boolean wrapped) {
        String message = pkg + "GuiMessage";
        String line = message + "$Line";
        sequenceType = members.type(SEQUENCE);
        sinkType = members.type(SINK);
        visit = members.bind(SEQUENCE + "#accept(L" + SINK + ";)Z", MemberBindings.Kind.VIRTUAL);
        // The sink handle is adapted to an Object receiver and an Object style, so the invokeExact
        // in replay matches the static types it actually passes.
        emit = members.bind(SINK + "#accept(ILnet/minecraft/network/chat/Style;I)Z",
            MemberBindings.Kind.VIRTUAL).asType(MethodType.methodType(boolean.class, Object.class,
            int.class, Object.class, int.class));
        withoutShadow = members.bind(STYLE + "#withoutShadow()L" + STYLE + ";", MemberBindings.Kind.VIRTUAL);
        sequence = members.bind(line + "#content()L" + SEQUENCE + ";", MemberBindings.Kind.VIRTUAL);
        end = members.bind(line + "#endOfEntry()Z", MemberBindings.Kind.VIRTUAL);
        // Only the chosen layout's accessors are bound and the rest stay null; apply picks its
        // branch by testing parent for null.
        parent = wrapped ? members.bind(line + "#parent()L" + message + ";", MemberBindings.Kind.VIRTUAL) : null;
        tick = wrapped ? null : members.bind(line + "#addedTime()I", MemberBindings.Kind.VIRTUAL);
        tag = wrapped ? null : members.bind(line + "#tag()L" + pkg + "GuiMessageTag;", MemberBindings.Kind.VIRTUAL);
        // The wrapped constructor takes (GuiMessage, FormattedCharSequence, boolean); the flat one
        // takes (int, FormattedCharSequence, GuiMessageTag, boolean), in the order apply passes
        // them.
        construct = members.bind(line + "#<init>(" + (wrapped ? "L" + message + ";" : "I")
            + "L" + SEQUENCE + ";" + (wrapped ? "" : "L" + pkg + "GuiMessageTag;") + "Z)V",
            MemberBindings.Kind.CONSTRUCTOR);
    }

    Object apply(Object original) {
        var glyphs = new Glyphs();
        var sink = MethodHandleProxies.asInterfaceInstance(sinkType, COLLECT.bindTo(glyphs));
        // The visit must finish before the replay proxy exists, since replay walks the values list
        // that this visit fills.
        MemberBindings.call(visit, MemberBindings.call(sequence, original), sink);
        // The style cache is only needed while collecting; each recorded glyph already holds its
        // converted style.
        glyphs.styles.clear();
        var replay = MethodHandleProxies.asInterfaceInstance(sequenceType, REPLAY.bindTo(glyphs));
        // The time, tag or parent and the endOfEntry flag are copied from the original, so only
        // the content differs.
        return parent != null
            ? MemberBindings.call(construct, MemberBindings.call(parent, original), replay,
            MemberBindings.call(end, original))
            : MemberBindings.call(construct, MemberBindings.call(tick, original), replay,
            MemberBindings.call(tag, original), MemberBindings.call(end, original));
    }

    private final class Glyphs {
        /**
         * Identity keys mean a repeated Style instance is converted once, while equal but distinct
         * instances each get their own withoutShadow call.
         */
        final IdentityHashMap<Object, Object> styles = new IdentityHashMap<>();
        final List<Glyph> values = new ArrayList<>();

        boolean collect(int position, Object style, int codepoint) {
            values.add(new Glyph(position, styles.computeIfAbsent(
                style, key -> MemberBindings.call(withoutShadow, key)), codepoint));
            // Collect always returns true, so the visit never stops early and every glyph is
            // captured.
            return true;
        }

        boolean replay(Object sink) throws Throwable {
            for (var glyph : values) {
                // A false from the sink stops the replay and is returned to the caller; the replay
                // can run any number of times in recorded order.
                if (!(boolean) emit.invokeExact(sink, glyph.index, glyph.style, glyph.codepoint)) return false;
            }
            return true;
        }
    }

    private record Glyph(int index, Object style, int codepoint) {}
}

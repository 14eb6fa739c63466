/*
 * Hides the local player's name and skin. Two FONT_ARGUMENT hooks see the text of every draw: the
 * plain-string draw gets the rename's answer directly; the formatted draw (which components take
 * too) has its glyphs collected into a string, and when the rename changes it a sequence is built
 * that keeps the styles of the unchanged head and tail and gives the changed middle the style of
 * its first replaced glyph. NicknameSkin adds the skin hooks, which swap in the default skin while
 * hideSkin answers true. 1.20.1 draws strings through the drawInBatch overload with the
 * bidirectional flag; later releases through the one without.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.NicknameAccess;

/** Renames drawn text and hides the own skin for the nick hider. */
public final class ModernNickname implements NicknameAccess {
    private static final String FONT = "net/minecraft/client/gui/Font#";
    private static final String SEQUENCE = "net/minecraft/util/FormattedCharSequence";
    private static final String SINK = "net/minecraft/util/FormattedCharSink";
    private static final String DRAW = "FFIZLorg/joml/Matrix4f;Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "Lnet/minecraft/client/gui/Font$DisplayMode;II";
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
    private final List<String> ids = new ArrayList<>();
    private final MethodHandle visit;
    private final MethodHandle emit;
    private final Class<?> sequenceType;
    private final Class<?> sinkType;
    private volatile UnaryOperator<String> rename;
    private volatile BooleanSupplier hideSkin;

    private ModernNickname(MemberBindings bindings) {
        sequenceType = bindings.type(SEQUENCE);
        sinkType = bindings.type(SINK);
        visit = bindings.bind(SEQUENCE + "#accept(L" + SINK + ";)Z", MemberBindings.Kind.VIRTUAL);
        emit = bindings.bind(SINK + "#accept(ILnet/minecraft/network/chat/Style;I)Z", MemberBindings.Kind.VIRTUAL)
                .asType(MethodType.methodType(boolean.class, Object.class, int.class, Object.class, int.class));
    }

    public static ModernNickname bind(Host host, MemberBindings bindings, Supplier<?> player,
            List<HookSpec> hooks) {
        try {
            String release = host.releaseId();
            ModernNickname nickname = new ModernNickname(bindings);
            NicknameSkin skin = new NicknameSkin(release, bindings, player);
            List<HookSpec> specs = new ArrayList<>();
            specs.add(new HookSpec("nickname-text", FONT + "drawInBatch(Ljava/lang/String;" + DRAW
                    + (release.equals("1.20.1") ? "Z" : "") + ")I", HookSpec.Site.FONT_ARGUMENT, 1,
                    List.of(), false, (events, values) -> nickname.text(values)));
            specs.add(new HookSpec("nickname-sequence", FONT + "drawInternal(L" + SEQUENCE + ";" + DRAW + ")I",
                    HookSpec.Site.FONT_ARGUMENT, 1, List.of(), false, (events, values) -> nickname.sequence(values)));
            boolean forge = "forge".equals(host.loader()) || "neoforge".equals(host.loader());
            skin.hooks(specs, () -> {
                BooleanSupplier hidden = nickname.hideSkin;
                return hidden != null && hidden.getAsBoolean();
            }, forge);
            for (HookSpec spec : specs) nickname.ids.add(spec.id());
            hooks.addAll(specs);
            return nickname;
        } catch (UnresolvedSymbolException | ReflectiveOperationException unavailable) {
            host.log("Nick hider unavailable", unavailable);
            return null;
        }
    }

    /** Available once the text and skin hooks are installed. */
    public boolean available(HookInstaller installer) {
        return ids.stream().allMatch(installer::active);
    }

    @Override public void policy(UnaryOperator<String> rename, BooleanSupplier hideSkin) {
        this.rename = rename;
        this.hideSkin = hideSkin;
    }

    private void text(Object[] values) {
        UnaryOperator<String> current = rename;
        if (current != null && values[0] != null) values[0] = current.apply((String) values[0]);
    }

    private void sequence(Object[] values) {
        UnaryOperator<String> current = rename;
        if (current == null || values[0] == null) return;
        var glyphs = new Glyphs();
        MemberBindings.call(visit, values[0], MethodHandleProxies.asInterfaceInstance(sinkType, COLLECT.bindTo(glyphs)));
        String text = glyphs.text.toString();
        String renamed = current.apply(text);
        if (renamed == null || renamed.equals(text)) return;
        glyphs.replace(renamed.codePoints().toArray());
        values[0] = MethodHandleProxies.asInterfaceInstance(sequenceType, REPLAY.bindTo(glyphs));
    }

    private final class Glyphs {
        final StringBuilder text = new StringBuilder();
        List<Object> styles = new ArrayList<>();
        int[] codepoints;

        boolean collect(int position, Object style, int codepoint) {
            text.appendCodePoint(codepoint);
            styles.add(style);
            return true;
        }

        /**
         * Example: "Hi Steve!" renamed to "Hi You!" keeps "Hi " and "!" with their styles, and
         * "You" takes the style the S of Steve had.
         */
        void replace(int[] renamed) {
            int[] old = text.codePoints().toArray();
            int head = 0;
            while (head < old.length && head < renamed.length && old[head] == renamed[head]) head++;
            int tail = 0;
            while (tail < old.length - head && tail < renamed.length - head
                    && old[old.length - 1 - tail] == renamed[renamed.length - 1 - tail]) tail++;
            Object middle = styles.isEmpty() ? null : styles.get(Math.min(head, styles.size() - 1));
            List<Object> next = new ArrayList<>(styles.subList(0, head));
            for (int i = head; i < renamed.length - tail; i++) next.add(middle);
            next.addAll(styles.subList(old.length - tail, old.length));
            styles = next;
            codepoints = renamed;
        }

        boolean replay(Object sink) throws Throwable {
            for (int i = 0; i < codepoints.length; i++) {
                if (!(boolean) emit.invokeExact(sink, i, styles.get(i), codepoints[i])) return false;
            }
            return true;
        }
    }
}

/*
 * The chat box as the core presents it. bind adds the ChatHooks table, whose one observer routes
 * each report here by id: the scale, line limits, slide offset, line background and shadow flag
 * go through the presentation; mouse edges on the chat screen go through ChatPointer, which puts
 * the text copy returns on the clipboard. After a message is accepted and after the trimmed lines
 * are refreshed, the filter hides whole messages from the trimmed lines, and on releases without
 * the shadow hook ChatLineShadow rebuilds the lines without shadow. A hidden new message leaves the
 * lines and scroll position as they were before it. Presentation, filter and font changes are
 * applied on the next client tick by refreshing the trimmed lines; restorePresentation clears both
 * and refreshes at once, which gives the game's lines back.
 */
package neutron.adapter.common.chat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ChatAccess;
import neutron.spi.port.DisplayChatFilter;

/** Chat presentation, copying and display filtering for the modern releases. */
public final class ModernChat implements ChatAccess, DisplayChatFilter {
    private static final String COMPONENT = "net/minecraft/client/gui/components/ChatComponent#";
    private static final String SEQUENCE = "net/minecraft/util/FormattedCharSequence";
    private static final String SINK = "net/minecraft/util/FormattedCharSink";
    private static final MethodHandle APPEND;

    static {
        try {
            APPEND = MethodHandles.lookup().findStatic(ModernChat.class, "append", MethodType.methodType(
                    boolean.class, StringBuilder.class, int.class, Object.class, int.class));
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
    private final List<String> ids = new ArrayList<>();
    /** The ChatComponent every call goes to. */
    private final Object hud;
    private final ChatPointer pointer;
    /** Null on the releases whose shadow hook turns the shadow off while drawing. */
    private final ChatLineShadow shadow;
    private final MethodHandle trimmed, content, end, visit, scroll, setScroll, clamp, refresh;
    private final Class<?> sinkType;
    private volatile Presentation presentation;
    private volatile Predicate<String> hidden;
    /** Set when the trimmed lines must be rebuilt; the next client tick does it. */
    private volatile boolean stale;
    /** nanoTime the newest shown message arrived, 0 before any or after a clear. */
    private long arrived;
    /** Trimmed lines and scroll position before the message being accepted. */
    private List<Object> before;
    private int position;

    private ModernChat(MemberBindings bindings, Object client, String release) {
        boolean mojmap = release.equals("1.20.1");
        boolean legacy = mojmap || release.equals("1.21.4");
        boolean late = release.startsWith("26.");
        String pkg = late ? "net/minecraft/client/multiplayer/chat/" : "net/minecraft/client/";
        String line = pkg + "GuiMessage$Line#";
        Object gui = MemberBindings.call(bindings.bind("net/minecraft/client/Minecraft#gui",
                MemberBindings.Kind.GET), client);
        hud = MemberBindings.call(bindings.bind("net/minecraft/client/gui/Gui#getChat()L"
                + COMPONENT.substring(0, COMPONENT.length() - 1) + ";", MemberBindings.Kind.VIRTUAL), gui);
        pointer = new ChatPointer(bindings, client, gui, hud, release, late);
        shadow = legacy ? null : new ChatLineShadow(bindings, pkg, late);
        trimmed = bindings.bind(COMPONENT + "trimmedMessages", MemberBindings.Kind.GET);
        content = bindings.bind(line + "content()L" + SEQUENCE + ";", MemberBindings.Kind.VIRTUAL);
        end = bindings.bind(line + "endOfEntry()Z", MemberBindings.Kind.VIRTUAL);
        visit = bindings.bind(SEQUENCE + "#accept(L" + SINK + ";)Z", MemberBindings.Kind.VIRTUAL);
        sinkType = bindings.type(SINK);
        scroll = bindings.bind(COMPONENT + "chatScrollbarPos", MemberBindings.Kind.GET);
        setScroll = bindings.bind(COMPONENT + "chatScrollbarPos", MemberBindings.Kind.SET);
        clamp = bindings.bind(COMPONENT + "scrollChat(I)V", MemberBindings.Kind.VIRTUAL);
        refresh = bindings.bind(COMPONENT + (mojmap ? "refreshTrimmedMessage()V" : "refreshTrimmedMessages()V"),
                MemberBindings.Kind.VIRTUAL);
    }

    public static ModernChat bind(Host host, MemberBindings bindings, Object client, List<HookSpec> hooks) {
        try {
            ModernChat chat = new ModernChat(bindings, client, host.releaseId());
            for (HookSpec spec : ChatHooks.forRelease(host.releaseId(), chat::observe)) {
                hooks.add(spec);
                chat.ids.add(spec.id());
            }
            return chat;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Chat unavailable", unavailable);
            return null;
        }
    }

    /** Available once every chat hook of the release is installed. */
    public boolean available(HookInstaller installer) {
        return ids.stream().allMatch(installer::active);
    }

    @Override public void presentation(Presentation presentation) {
        this.presentation = presentation;
        stale = true;
    }

    @Override public void filter(Predicate<String> hidden) {
        this.hidden = hidden;
        stale = true;
    }

    /** Drops the presentation and the filter and rebuilds the game's own lines. */
    public void restorePresentation() {
        presentation = null;
        hidden = null;
        stale = false;
        MemberBindings.call(refresh, hud);
    }

    /** args[0] is the hooked operand for the value sites and the skip flag for the mouse. */
    private void observe(String id, Object[] args) {
        Presentation current = presentation;
        switch (id) {
            case "mouse" -> { if (current != null) pointer.edge(this, args); }
            case "font" -> { if (current != null || hidden != null) stale = true; }
            case "world" -> {
                if (stale) {
                    stale = false;
                    MemberBindings.call(refresh, hud);
                }
            }
            case "before-accept" -> {
                position = (int) MemberBindings.call(scroll, hud);
                before = hidden == null ? null : new ArrayList<>(lines());
            }
            case "accept" -> accepted();
            // A rescale rebuilds the lines itself, so a pending rebuild is not needed any more.
            case "before-rescale" -> stale = false;
            case "before-refresh" -> position = (int) MemberBindings.call(scroll, hud);
            case "refresh" -> {
                // Each line the game re-adds while the chat is open and scrolled moves the scroll
                // position one up; while the core presents the chat the position it had is put back.
                present(Integer.MAX_VALUE);
                if (current != null || hidden != null) scrollTo(position);
            }
            case "clear" -> arrived = 0L;
            case "scale" -> { if (current != null) args[0] = current.scale((Double) args[0]); }
            case "line-limit", "history-limit" -> { if (current != null) args[0] = current.limit((Integer) args[0]); }
            case "slide" -> { if (current != null && arrived != 0L) args[0] = current.slide(System.nanoTime() - arrived); }
            case "background" -> { if (current != null) args[0] = current.background((Integer) args[0]); }
            case "shadow" -> { if (current != null && !current.shadow(true)) args[0] = 0; }
            default -> { }
        }
    }

    private void accepted() {
        List<Object> previous = before;
        before = null;
        if (!present(1)) {
            arrived = System.nanoTime();
        } else if (previous != null) {
            List<Object> lines = lines();
            lines.clear();
            lines.addAll(previous);
            scrollTo(position);
        }
    }

    /**
     * Runs the filter and, where it applies, the shadow rebuild over the given number of newest
     * messages; true when one was hidden.
     */
    private boolean present(int messages) {
        Predicate<String> hide = hidden;
        Presentation current = presentation;
        boolean strip = shadow != null && current != null && !current.shadow(true);
        if (hide == null && !strip) return false;
        List<Object> lines = lines();
        boolean removed = false;
        int start = 0;
        for (int n = 0; n < messages && start < lines.size(); n++) {
            int stop = stop(lines, start);
            if (hide != null && hide.test(message(lines, start, stop))) {
                lines.subList(start, stop).clear();
                removed = true;
                continue;
            }
            if (strip) for (int i = start; i < stop; i++) lines.set(i, shadow.apply(lines.get(i)));
            start = stop;
        }
        return removed;
    }

    /**
     * The whole message around a trimmed line, when the presentation copies on this edge; null
     * otherwise or for no line (-1).
     */
    String copy(int visibleLine, int button, boolean press) {
        Presentation current = presentation;
        if (current == null || visibleLine < 0) return null;
        List<Object> lines = lines();
        if (visibleLine >= lines.size() || !current.copy(button, press)) return null;
        // A message's last visual line carries endOfEntry and sits lowest, since newest is first.
        int start = visibleLine;
        while (start > 0 && !(boolean) MemberBindings.call(end, lines.get(start))) start--;
        return message(lines, start, stop(lines, start));
    }

    @SuppressWarnings("unchecked")
    private List<Object> lines() {
        return (List<Object>) MemberBindings.call(trimmed, hud);
    }

    /** The index after the message whose last visual line is at start. */
    private int stop(List<Object> lines, int start) {
        int stop = start + 1;
        while (stop < lines.size() && !(boolean) MemberBindings.call(end, lines.get(stop))) stop++;
        return stop;
    }

    /** Plain text of lines start to stop - 1, first visual line first. */
    private String message(List<Object> lines, int start, int stop) {
        StringBuilder text = new StringBuilder();
        Object sink = MethodHandleProxies.asInterfaceInstance(sinkType, APPEND.bindTo(text));
        for (int i = stop - 1; i >= start; i--) {
            MemberBindings.call(visit, MemberBindings.call(content, lines.get(i)), sink);
        }
        return text.toString();
    }

    private static boolean append(StringBuilder text, int position, Object style, int codepoint) {
        text.appendCodePoint(codepoint);
        return true;
    }

    /** Sets the scroll position and lets the game clamp it to the lines there are. */
    private void scrollTo(int value) {
        MemberBindings.call(setScroll, hud, value);
        MemberBindings.call(clamp, hud, 0);
    }
}

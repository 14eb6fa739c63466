/*
 * Records system chat messages for the current world, can hide them, and sends commands through
 * the game's client connection. bind() registers a hook on the system message handler whose
 * observer renders the component to a string and passes it to receive(). receive() keeps a
 * newest-first history of up to 100 messages and asks the filter predicate whether to hide each
 * one. The history is tied to the level object: whenever the supplier returns a different or null
 * level, it is cleared.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.HypixelAnnouncements;
import neutron.spi.port.HypixelMessages;

/** System chat observation plus command delivery through the connected packet listener. */
public final class ModernHypixelChat implements HypixelMessages, HypixelAnnouncements {
    public static final String EVENT = "hypixel.systemChat";
    static final String METHOD =
            "net/minecraft/client/multiplayer/chat/ChatListener#handleSystemMessage"
                    + "(Lnet/minecraft/network/chat/Component;Z)V";
    private final Object minecraft;
    private final Supplier<Object> level;
    private final MethodHandle listener;
    private final MethodHandle command;
    private final MethodHandle text;
    private final ArrayDeque<HypixelMessages.Message> recent = new ArrayDeque<>();
    /**
     * Weak so that keeping the last seen level does not hold an unloaded world in memory; only its
     * identity is compared.
     */
    private WeakReference<Object> world = new WeakReference<>(null);
    private java.util.function.Predicate<String> hide;

    ModernHypixelChat(MemberBindings bindings, Object minecraft, Supplier<Object> level) {
        this.minecraft = minecraft;
        this.level = level;
        this.listener = bindings.bind("net/minecraft/client/Minecraft"
                + "#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;",
                MemberBindings.Kind.VIRTUAL);
        this.command = bindings.bind("net/minecraft/client/multiplayer/ClientPacketListener"
                + "#sendCommand(Ljava/lang/String;)V", MemberBindings.Kind.VIRTUAL);
        this.text = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
    }

    public static ModernHypixelChat bind(Host host, MemberBindings bindings, Object minecraft,
            Supplier<Object> level, List<HookSpec> hooks) {
        try {
            ModernHypixelChat chat = new ModernHypixelChat(bindings, minecraft, level);
            // Release ids starting with "26." use a different hook site for the same handler
            // method.
            HookSpec.Site site = host.releaseId().startsWith("26.")
                    ? HookSpec.Site.SYSTEM_CHAT_SPLIT : HookSpec.Site.SYSTEM_CHAT;
            hooks.add(new HookSpec(EVENT, METHOD, site, 1, List.of(), false,
                    (events, values) -> {
                        // values[1] holds the message component; values[0] is set only when the
                        // filter matched.
                        if (chat.receive((String) MemberBindings.call(chat.text, values[1])))
                            values[0] = true;
                    }));
            return chat;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Hypixel chat unavailable", unavailable);
            return null;
        }
    }

    private Object syncWorld() {
        Object current = level.get();
        // The check is by identity, so a new level object, even for the same server, starts an
        // empty history.
        if (current == null || world.get() != current) {
            if (current != null) world = new WeakReference<>(current);
            recent.clear();
        }
        return current;
    }

    private boolean receive(String rendered) {
        // With no level loaded, the message is neither recorded nor hidden.
        if (syncWorld() == null) return false;
        // At 100 entries the oldest, at the tail, is dropped before the newest is pushed to the
        // head.
        if (recent.size() == 100) recent.removeLast();
        recent.addFirst(new HypixelMessages.Message(rendered));
        return hide != null && hide.test(rendered);
    }

    /**
     * Syncs first so a changed world yields an empty list, and returns an immutable copy rather
     * than the live deque.
     */
    @Override public List<HypixelMessages.Message> recent() { syncWorld(); return List.copyOf(recent); }
    @Override public Object connection() { return MemberBindings.call(listener, minecraft); }
    @Override public void filter(java.util.function.Predicate<String> predicate) { hide = predicate; }

    @Override public void sendCommand(String value) {
        Object packetListener = connection();
        // With no connection, the command is dropped without any error.
        if (packetListener != null) MemberBindings.call(command, packetListener, value);
    }
}

/*
 * Forwards the plain text of chat messages to one listener, but only when the call stack shows the
 * message reached the chat component through the network chat path. bind resolves the runtime
 * names, then adds entry hooks on the chat component's system and player display methods. Each
 * hook calls display with the message component and a flag marking the system path. display reads
 * the listener, checks the stack with fromNetworkDisplay and converts the component through the
 * bound getString handle. available treats the port as usable only when both hooks are active.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.IncomingChat;

/// Incoming chat text at display time, limited to messages whose call stack shows they came from the network.
public final class ModernIncomingChat implements IncomingChat {
    private static final String SYSTEM = "auto-text-system";
    private static final String PLAYER = "auto-text-player";
    private static final String CHAT = "net/minecraft/client/gui/components/ChatComponent";
    private static final String LISTENER = "net/minecraft/client/multiplayer/chat/ChatListener";
    private static final String NETWORK = "net/minecraft/client/multiplayer/ClientPacketListener";
    private static final String SYSTEM_PACKET = NETWORK + "#handleSystemChat"
            + "(Lnet/minecraft/network/protocol/game/ClientboundSystemChatPacket;)V";
    private static final String COMPONENT = "Lnet/minecraft/network/chat/Component;";
    private static final StackWalker WALKER = StackWalker.getInstance(
            StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private final String chatClass;
    private final String listenerClass;
    private final String networkClass;
    private final String packetMethod;
    private final String packetDescriptor;
    private final MethodHandle plain;
    private Consumer<String> listener;

    private ModernIncomingChat(NameResolver names, MemberBindings bindings) {
        // StackFrame.getClassName returns dotted binary names, so each resolved internal name has
        // its slashes replaced before any comparison.
        chatClass = names.className(CHAT).replace('/', '.');
        listenerClass = names.className(LISTENER).replace('/', '.');
        // Stack frames report runtime names, so resolve the packet handler's owner, name and
        // descriptor for comparison against them.
        networkClass = names.className(NETWORK).replace('/', '.');
        packetMethod = names.memberName(SYSTEM_PACKET);
        packetDescriptor = names.descriptor(SYSTEM_PACKET);
        // Handle for Component#getString; display applies it to turn the matched component into
        // the text given to the listener.
        plain = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
    }

    public static ModernIncomingChat bind(
            Host host, NameResolver names, MemberBindings bindings, List<HookSpec> specs) {
        try {
            ModernIncomingChat chat = new ModernIncomingChat(names, bindings);
            // Release ids starting with "26." hook two separately named methods and use the
            // relocated GuiMessageTag. Any other id hooks two addMessage overloads that differ
            // only by descriptor. For example, "1.21.4" gives a system hook on
            // ChatComponent#addMessage(Lnet/minecraft/network/chat/Component;)V.
            boolean split = host.releaseId().startsWith("26.");
            String system = split ? "addServerSystemMessage" : "addMessage";
            String player = split ? "addPlayerMessage" : "addMessage";
            String tag = split ? "multiplayer/chat/GuiMessageTag" : "GuiMessageTag";
            specs.add(new HookSpec(SYSTEM, CHAT + '#' + system + '(' + COMPONENT + ")V",
                    HookSpec.Site.ENTRY, 1, List.of(0), false,
                    (events, args) -> chat.display(args[0], true)));
            specs.add(new HookSpec(PLAYER,
                    CHAT + '#' + player + '(' + COMPONENT + "Lnet/minecraft/network/chat/MessageSignature;"
                            + "Lnet/minecraft/client/" + tag + ";)V",
                    HookSpec.Site.ENTRY, 1, List.of(0), false,
                    (events, args) -> chat.display(args[0], false)));
            return chat;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Incoming chat unavailable", unavailable);
            return null;
        }
    }

    @Override public boolean available(HookInstaller hooks) {
        return hooks.active(SYSTEM) && hooks.active(PLAYER);
    }

    @Override public void listen(Consumer<String> listener) {
        this.listener = listener;
    }

    private void display(Object component, boolean system) {
        // The field is read once, so the null check and the later accept use the same listener
        // even if listen replaces it in between.
        Consumer<String> current = listener;
        if (current == null || component == null) return;
        if (WALKER.walk(frames -> fromNetworkDisplay(frames.iterator(), system))) {
            current.accept((String) MemberBindings.call(plain, component));
        }
    }

    /**
     * Only the first frame of the chat component class is examined, and its direct caller must be
     * the chat listener. A listener frame whose descriptor ends with an Instant parameter and a
     * boolean result passes on either path. Otherwise only a system message can pass, and only
     * when the next frame exactly matches the resolved handleSystemChat owner, name and
     * descriptor. Example: a chat frame, then a listener frame with some other descriptor, then
     * handleSystemChat, gives true for system and false for player.
     */
    private boolean fromNetworkDisplay(Iterator<StackWalker.StackFrame> frames, boolean system) {
        while (frames.hasNext()) if (frames.next().getClassName().equals(chatClass)) {
            if (!frames.hasNext()) return false;
            StackWalker.StackFrame caller = frames.next();
            if (!caller.getClassName().equals(listenerClass)) return false;
            if (caller.getDescriptor().endsWith("Ljava/time/Instant;)Z")) return true;
            if (!system || !frames.hasNext()) return false;
            StackWalker.StackFrame packet = frames.next();
            return packet.getClassName().equals(networkClass)
                    && packet.getMethodName().equals(packetMethod)
                    && packet.getDescriptor().equals(packetDescriptor);
        }
        // The stack has no frame of the chat component class, so the text is not forwarded.
        return false;
    }
}

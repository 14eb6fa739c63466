/*
 * Resolves the connection getter and the chat and command senders once, and returns a chat output
 * that looks up the current connection on every send. Each send returns false without sending when
 * there is no connection, and true otherwise.
 */
package neutron.adapter.common.binding;

import neutron.spi.port.ChatOutput;

/** Looks up the live connection and sends chat lines or slash commands through it. */
public final class ChatOutputPort {

    private ChatOutputPort() {}

    public static ChatOutput bind(MemberBindings bindings, Object minecraft) {
        var connection = bindings.bind(
                "net/minecraft/client/Minecraft#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;",
                MemberBindings.Kind.VIRTUAL);
        var sendChat = bindings.bind(
                "net/minecraft/client/multiplayer/ClientPacketListener#sendChat(Ljava/lang/String;)V",
                MemberBindings.Kind.VIRTUAL);
        var sendCommand = bindings.bind(
                "net/minecraft/client/multiplayer/ClientPacketListener#sendCommand(Ljava/lang/String;)V",
                MemberBindings.Kind.VIRTUAL);
        return line -> {
            Object listener = MemberBindings.call(connection, minecraft);
            if (listener == null) return false;
            // A leading slash sends the line as a command with the slash removed, so "/home" goes
            // out as "home"; any other line is sent as chat.
            if (line.startsWith("/")) MemberBindings.call(sendCommand, listener, line.substring(1));
            else MemberBindings.call(sendChat, listener, line);
            return true;
        };
    }
}

/*
 * Exposes the active network connection, the peer's address as host:port text and the game
 * directory, walking from the client to its packet listener and from there to the connection. The
 * connection and address methods return null whenever no session exists.
 */
package neutron.adapter.common.world;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.PlaytimeAccess;

/** Session connection, peer address and game directory access. */
public final class ModernPlaytime implements PlaytimeAccess {
    private final Object client;
    private final MethodHandle listener;
    private final MethodHandle channel;
    private final MethodHandle remote;
    private final MethodHandle directory;

    public static ModernPlaytime bind(Host host, MemberBindings bindings, Object client) {
        try {
            return new ModernPlaytime(bindings, client);
        } catch (UnresolvedSymbolException missing) {
            host.log("Playtime unavailable", missing);
            return null;
        }
    }

    ModernPlaytime(MemberBindings bindings, Object client) {
        this.client = client;
        listener = bindings.bind("net/minecraft/client/Minecraft#getConnection()"
                + "Lnet/minecraft/client/multiplayer/ClientPacketListener;", MemberBindings.Kind.VIRTUAL);
        channel = bindings.bind("net/minecraft/client/multiplayer/ClientPacketListener#getConnection()"
                + "Lnet/minecraft/network/Connection;", MemberBindings.Kind.VIRTUAL);
        remote = bindings.bind("net/minecraft/network/Connection#getRemoteAddress()"
                + "Ljava/net/SocketAddress;", MemberBindings.Kind.VIRTUAL);
        directory = bindings.bind("net/minecraft/client/Minecraft#gameDirectory", MemberBindings.Kind.GET);
    }

    @Override public Object connection() {
        Object session = MemberBindings.call(listener, client);
        // A null listener means there is no session, so the connection is null too.
        return session == null ? null : MemberBindings.call(channel, session);
    }

    @Override public String peerAddress() {
        Object connection = connection();
        if (connection == null) return null;
        Object address = MemberBindings.call(remote, connection);
        // Returns null for any address that is not an InetSocketAddress.
        if (!(address instanceof InetSocketAddress peer)) return null;
        String host = peer.getAddress() == null
                ? peer.getHostString() : peer.getAddress().getHostAddress();
        if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
        return host + ":" + peer.getPort();
    }

    @Override public Path gameDirectory() {
        // Converts the client's File field to a Path on each call.
        return ((File) MemberBindings.call(directory, client)).toPath();
    }
}

/*
 * Keeps one ServerPinger matched to the client's current multiplayer connection. Each tick reads
 * the listener, its connection and that connection's remote address through bound handles,
 * compares them with the last observed values, and on any change closes the old pinger and starts
 * a new one only for a connected, resolved endpoint. value reports a reading only to the listener
 * the pinger was built for, and close ends the cycle for good. All shared state is guarded by the
 * instance lock.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.function.Supplier;

import neutron.adapter.common.events.SessionTicks;
import neutron.core.net.ServerPinger;
import neutron.spi.SessionEvents;

/**
 * Owns the out-of-band status ping for the current connection. The pinger is rebuilt whenever the
 * listener, connection, remote endpoint or server address changes; access is synchronized.
 */
public final class StatusPing {
    private final MethodHandle transport;
    private final MethodHandle remoteAddress;
    private final MethodHandle connected;
    private final Supplier<Object> multiplayerListener;
    private final Supplier<String> serverAddress;
    private final int protocol;
    private Object listener;
    private Object connection;
    private InetSocketAddress peer;
    private String address;
    private ServerPinger worker;
    private boolean closed;

    public StatusPing(
            String version,
            MemberBindings bindings,
            Supplier<Object> multiplayerListener,
            Supplier<String> serverAddress) {
        this.multiplayerListener = multiplayerListener;
        this.serverAddress = serverAddress;
        // An unlisted version string throws here, so every built StatusPing has a protocol number
        // for its pingers.
        protocol = switch (version) {
            case "1.20.1" -> 763;
            case "1.21.4" -> 769;
            case "1.21.11" -> 774;
            case "26.1", "26.1.1", "26.1.2" -> 775;
            case "26.2" -> 776;
            case "26.3" -> 777;
            default -> throw new IllegalArgumentException("Unknown ping protocol for " + version);
        };
        transport = bindings.bind(
                "net/minecraft/client/multiplayer/ClientPacketListener#getConnection()"
                        + "Lnet/minecraft/network/Connection;",
                MemberBindings.Kind.VIRTUAL);
        remoteAddress = bindings.bind(
                "net/minecraft/network/Connection#getRemoteAddress()Ljava/net/SocketAddress;",
                MemberBindings.Kind.VIRTUAL);
        connected = bindings.bind(
                "net/minecraft/network/Connection#isConnected()Z", MemberBindings.Kind.VIRTUAL);
    }

    /** Creates the pinger once a connected, resolved remote address is available, and rebuilds it when the observed connection changes. */
    void tick() {
        synchronized (this) {
            if (closed) {
                return;
            }
            // A null listener leaves the connection and endpoint null, which tears down any
            // running pinger below.
            Object observedListener = multiplayerListener.get();
            Object transportValue = null;
            InetSocketAddress endpoint = null;
            try {
                if (observedListener != null) {
                    transportValue = transport.invoke(observedListener);
                }
                // An endpoint is accepted only when the connection reports connected and its
                // address is an already resolved InetSocketAddress; anything else counts as no
                // endpoint.
                if (transportValue != null
                        && (boolean) connected.invoke(transportValue)
                        && remoteAddress.invoke(transportValue) instanceof InetSocketAddress socket
                        && !socket.isUnresolved()) {
                    endpoint = socket;
                }
            } catch (Throwable failure) {
                throw MemberBindings.invocationFailure(failure);
            }
            // The server address is read only while an endpoint exists, so a disconnected state
            // compares as two nulls.
            String observedAddress = endpoint == null ? null : serverAddress.get();
            // Listener and connection compare by identity, endpoint and address by equals, so a
            // new connection object to the same host still rebuilds the pinger.
            if (observedListener == listener
                    && transportValue == connection
                    && Objects.equals(peer, endpoint)
                    && Objects.equals(address, observedAddress)) {
                return;
            }
            // The old pinger is closed before the fields change, so at most one is open at a time.
            if (worker != null) {
                worker.close();
            }
            listener = observedListener;
            connection = transportValue;
            peer = endpoint;
            address = observedAddress;
            // A change to a state without an endpoint, such as after a disconnect, leaves worker
            // null, so value returns -1 until an endpoint reappears.
            worker = endpoint == null ? null : new ServerPinger(endpoint, observedAddress, protocol);
        }
    }

    /** The pinger's latest value for the given listener, or -1 when it is not the current one or no pinger runs. */
    public synchronized int value(Object observedListener) {
        // Identity comparison gives -1 to a caller still holding an earlier listener after a
        // reconnect.
        return observedListener == listener && worker != null ? worker.value() : -1;
    }

    /** Closes the pinger and stops further ticks from creating a new one. */
    public synchronized void close() {
        // closed is set first so any later tick returns at its first check and never rebuilds a
        // pinger.
        closed = true;
        if (worker != null) {
            worker.close();
        }
        worker = null;
        connection = null;
        listener = null;
        peer = null;
        address = null;
    }

    /** Wraps session events so that each tick also updates the pinger. */
    public SessionEvents events(SessionEvents inner) {
        return SessionTicks.observe(inner, this::tick);
    }
}

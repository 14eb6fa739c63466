/*
 * Measures the latency to a multiplayer server out of band, with the game's server-list status
 * protocol over a plain socket: a handshake naming the status state, a status request whose
 * VarInt-framed JSON answer is read and skipped, then a ping whose pong is timed. A daemon thread
 * repeats this every PERIOD_MS until close; value is the last round trip in milliseconds, or -1
 * before the first answer and after a failed one.
 */
package neutron.core.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Out-of-band status ping of one server endpoint. */
public final class ServerPinger {
    /** Time between two pings. */
    static final int PERIOD_MS = 5000;
    /** Connect and read timeout of one ping. */
    static final int TIMEOUT_MS = 5000;
    /** Largest status frame read; a three-byte VarInt can announce no more. */
    private static final int MAX_FRAME = 2097151;

    private final InetSocketAddress endpoint;
    private final String host;
    private final int protocol;
    private final Thread thread;
    private volatile int value = -1;
    private volatile boolean closed;
    /** The socket of the ping in flight, closed by close() to end a blocked read. */
    private Socket socket;

    /**
     * Starts pinging endpoint at once. address is the server address as typed, whose host part is
     * sent in the handshake; null sends the endpoint's host.
     */
    public ServerPinger(final InetSocketAddress endpoint, final String address, final int protocol) {
        this.endpoint = endpoint;
        this.host = address == null ? endpoint.getHostString() : host(address);
        this.protocol = protocol;
        thread = new Thread(this::run, "Neutron status ping");
        thread.setDaemon(true);
        thread.setContextClassLoader(null);
        thread.start();
    }

    /** Last measured round trip in milliseconds, or -1 when none is known. */
    public int value() { return value; }

    /** Stops the thread and closes the socket of a ping in flight. */
    public void close() {
        closed = true;
        thread.interrupt();
        synchronized (this) {
            closeQuietly(socket);
        }
    }

    private void run() {
        while (!closed) {
            int measured;
            try {
                measured = ping();
            } catch (IOException failure) {
                measured = -1;
            }
            if (closed) return;
            value = measured;
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    /** One status exchange; returns the ping's round trip in milliseconds. */
    private int ping() throws IOException {
        final Socket connection = new Socket();
        synchronized (this) {
            if (closed) return -1;
            socket = connection;
        }
        try {
            connection.setTcpNoDelay(true);
            connection.setSoTimeout(TIMEOUT_MS);
            connection.connect(endpoint, TIMEOUT_MS);
            final OutputStream output = connection.getOutputStream();
            final DataInputStream input = new DataInputStream(connection.getInputStream());
            // Handshake (0x00: protocol, host, port, next state 1 = status), then the status
            // request (0x00, empty), sent together.
            final ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            final DataOutputStream fields = new DataOutputStream(handshake);
            writeVarInt(fields, 0x00);
            writeVarInt(fields, protocol);
            final byte[] name = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(fields, name.length);
            fields.write(name);
            fields.writeShort(endpoint.getPort());
            writeVarInt(fields, 1);
            final ByteArrayOutputStream packets = new ByteArrayOutputStream();
            frame(packets, handshake.toByteArray());
            frame(packets, new byte[] {0x00});
            output.write(packets.toByteArray());
            output.flush();
            // The status response (0x00 with the JSON string) must come before the ping.
            final DataInputStream status = packet(input);
            if (readVarInt(status) != 0x00) throw new IOException("Unexpected status packet");
            final long payload = System.currentTimeMillis();
            final ByteArrayOutputStream ping = new ByteArrayOutputStream();
            final DataOutputStream pingFields = new DataOutputStream(ping);
            writeVarInt(pingFields, 0x01);
            pingFields.writeLong(payload);
            final ByteArrayOutputStream framed = new ByteArrayOutputStream();
            frame(framed, ping.toByteArray());
            final long sent = System.nanoTime();
            output.write(framed.toByteArray());
            output.flush();
            final DataInputStream pong = packet(input);
            final long received = System.nanoTime();
            if (readVarInt(pong) != 0x01 || pong.readLong() != payload)
                throw new IOException("Unexpected pong");
            return (int) TimeUnit.NANOSECONDS.toMillis(received - sent);
        } finally {
            synchronized (this) {
                socket = null;
            }
            closeQuietly(connection);
        }
    }

    /** Host part of an address typed as host, host:port, [v6] or [v6]:port. */
    private static String host(final String address) {
        if (address.startsWith("[")) {
            final int end = address.indexOf(']');
            return end < 0 ? address : address.substring(1, end);
        }
        final int colon = address.indexOf(':');
        // More than one colon is a bare IPv6 address, which has no port part.
        return colon < 0 || colon != address.lastIndexOf(':') ? address : address.substring(0, colon);
    }

    private static void frame(final ByteArrayOutputStream target, final byte[] packet) throws IOException {
        writeVarInt(new DataOutputStream(target), packet.length);
        target.write(packet);
    }

    /** Reads one length-prefixed frame and returns a stream over its bytes. */
    private static DataInputStream packet(final DataInputStream input) throws IOException {
        final int length = readVarInt(input);
        if (length < 1 || length > MAX_FRAME) throw new IOException("Bad frame length " + length);
        final byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static void writeVarInt(final DataOutputStream output, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            output.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        output.writeByte(value);
    }

    private static int readVarInt(final InputStream input) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final int read = input.read();
            if (read < 0) throw new EOFException();
            value |= (read & 0x7F) << shift;
            if ((read & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void closeQuietly(final Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}

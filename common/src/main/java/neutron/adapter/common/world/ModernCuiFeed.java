/*
 * Collects WorldEdit CUI messages sent by the server on the "worldedit:cui" channel and passes
 * them out as UTF-8 strings. It does this by hooking the client's network code, never by consuming
 * packets. With the "1.20.1" mappings, a hook on Connection.channelRead0 hands each packet to
 * object(). Otherwise, begin() and end() wrap PacketDecoder.decode and re-read the raw frame bytes
 * the decoder consumed. Hook callbacks only queue frames into pending. drain() must be called
 * regularly: it tracks the current world and connection, sends the REGISTER and VERSION handshake,
 * and delivers the queue. Every method touching shared state is synchronized on the instance.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.core.portable.features.worldedit.CuiFeed;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;

/** Bounded modern WorldEdit CUI input; S2C bytes are observed. */
public final class ModernCuiFeed implements CuiFeed {
    private static final String CHANNEL = "worldedit:cui", BEGIN = "worldEditCui.begin", END = "worldEditCui.end";
    private static final String DECODE =
        "net/minecraft/network/PacketDecoder#decode(Lio/netty/channel/ChannelHandlerContext;"
            + "Lio/netty/buffer/ByteBuf;Ljava/util/List;)V";
    /**
     * Frames with zero or more than 512 readable bytes are dropped in both capture paths, before
     * any array is allocated.
     */
    private static final int MAX_FRAME = 512;

    private final Supplier<?> levels;
    private final Object minecraft;
    private final Class<?> packet;
    private final MethodHandle listener, connection, netChannel, channel, reader, length, copy, identifier, data,
        protocolInfo, phase;
    private final Object play;
    private final CuiHandshake handshake;
    private final ArrayDeque<String> pending = new ArrayDeque<>();
    /**
     * world and activeConnection hold what drain() last saw, and the hook callbacks compare
     * against them, so nothing is captured until a drain has seen both a world and a connected
     * connection.
     */
    private Object registered, world, activeChannel, activeConnection;
    /**
     * A single-slot record that begin() writes and end() consumes; end() zeroes size, so an end
     * without a fresh begin, or with an oversized frame, is ignored.
     */
    private int start, size, outputCount;
    private boolean versionSent;

    public static ModernCuiFeed bind(
        Host host, NameResolver names, Object minecraft, Supplier<?> levels, List<HookSpec> hooks
    ) {
        // Any reflective or linkage failure is logged and turned into a null result, so callers
        // must treat null as "feature unavailable".
        try {
            return new ModernCuiFeed(host.releaseId(), host.loader(), new MemberBindings(host, names),
                host.clientClass().getClassLoader(), minecraft, levels, hooks);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            host.log("WorldEdit CUI input unavailable", unavailable);
            return null;
        }
    }

    ModernCuiFeed(String release, String loader, MemberBindings b, ClassLoader classLoader, Object minecraft,
        Supplier<?> levels, List<HookSpec> hooks) throws ReflectiveOperationException {
        this.minecraft = minecraft;
        this.levels = levels;
        // The "1.20.1" mappings keep the custom payload packet in the game package and expose its
        // identifier and buffer directly, so only that path binds identifier and data; the newer
        // path binds the channel and protocol members instead.
        boolean oldMaps = "1.20.1".equals(release);
        String custom = "net/minecraft/network/protocol/" + (oldMaps ? "game" : "common")
            + "/ClientboundCustomPayloadPacket";
        packet = b.type(custom);
        listener = b.bind("net/minecraft/client/Minecraft#getConnection()"
            + "Lnet/minecraft/client/multiplayer/ClientPacketListener;", MemberBindings.Kind.VIRTUAL);
        connection = b.bind("net/minecraft/client/multiplayer/ClientPacketListener#getConnection()"
            + "Lnet/minecraft/network/Connection;", MemberBindings.Kind.VIRTUAL);
        netChannel = oldMaps ? null : b.bind("net/minecraft/network/Connection#channel", MemberBindings.Kind.GET);
        Class<?> byteBuf = Class.forName("io.netty.buffer.ByteBuf", false, classLoader);
        Class<?> context = Class.forName("io.netty.channel.ChannelHandlerContext", false, classLoader);
        MethodHandles.Lookup impl = MethodHandles.publicLookup();
        reader = impl.findVirtual(byteBuf, "readerIndex", MethodType.methodType(int.class));
        length = impl.findVirtual(byteBuf, "readableBytes", MethodType.methodType(int.class));
        copy = impl.findVirtual(byteBuf, "getBytes", MethodType.methodType(byteBuf, int.class, byte[].class));
        channel = impl.findVirtual(context, "channel",
            MethodType.methodType(Class.forName("io.netty.channel.Channel", false, classLoader)));
        identifier = oldMaps ? b.bind(custom + "#getIdentifier()Lnet/minecraft/resources/ResourceLocation;",
            MemberBindings.Kind.VIRTUAL) : null;
        data = oldMaps ? b.bind(custom + "#data", MemberBindings.Kind.GET) : null;
        protocolInfo = oldMaps ? null : b.bind(
            "net/minecraft/network/PacketDecoder#protocolInfo", MemberBindings.Kind.GET);
        phase = oldMaps ? null : b.bind("net/minecraft/network/ProtocolInfo#id()"
            + "Lnet/minecraft/network/ConnectionProtocol;", MemberBindings.Kind.VIRTUAL);
        play = oldMaps ? null
            : MemberBindings.call(b.bind("net/minecraft/network/ConnectionProtocol#PLAY", MemberBindings.Kind.GET_STATIC));
        handshake = new CuiHandshake(release, loader, b, classLoader, hooks);
        // The old path needs one entry hook; the newer path needs paired entry and
        // last-normal-return hooks on the same decode method so end() can compare against what
        // begin() recorded.
        if (oldMaps) {
            hooks.add(new HookSpec(END, "net/minecraft/network/Connection#channelRead0(Lio/netty/channel/"
                + "ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;)V", HookSpec.Site.ENTRY, 1,
                List.of(-1, 1), false, (receiver, values) -> object(values[0], values[1])));
        } else {
            List<Integer> decodeCapture = List.of(0, 1, 2);
            hooks.add(new HookSpec(BEGIN, DECODE, HookSpec.Site.ENTRY, 1, decodeCapture, false,
                (receiver, values) -> begin(values)));
            hooks.add(new HookSpec(END, DECODE, HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(0, 1, 2, -1), false,
                (receiver, values) -> end(values)));
        }
    }

    @Override
    public boolean available(HookInstaller installer) {
        // The old path is usable once END is active, since identifier is bound only there; the
        // newer path also needs BEGIN and the "worldEditCui.encode" hook.
        return installer.active(END)
            && (identifier != null || installer.active(BEGIN) && installer.active("worldEditCui.encode"));
    }

    private synchronized void object(Object sourceConnection, Object candidate) {
        // Packets are ignored until drain() has set a world, and only from the connection drain()
        // last accepted.
        if (world == null || sourceConnection != activeConnection || !packet.isInstance(candidate)
            || !CHANNEL.equals(MemberBindings.call(identifier, candidate).toString())) return;
        Object buffer = MemberBindings.call(data, candidate);
        int byteCount = (int) MemberBindings.call(length, buffer);
        if (byteCount <= 0 || byteCount > MAX_FRAME) return;
        byte[] payload = new byte[byteCount];
        // The copy starts at the current reader index into a buffer sized to the readable bytes,
        // so exactly the unread payload becomes the frame text.
        MemberBindings.call(copy, buffer, (int) MemberBindings.call(reader, buffer), payload);
        add(new String(payload, StandardCharsets.UTF_8));
    }

    private synchronized void begin(Object[] values) {
        // Decoders on other channels, such as those of other connections, fail this identity check
        // against the channel drain() took from the active connection.
        if (activeChannel == null || MemberBindings.call(channel, values[0]) != activeChannel) return;
        start = (int) MemberBindings.call(reader, values[1]);
        size = (int) MemberBindings.call(length, values[1]);
        outputCount = ((List<?>) values[2]).size();
    }

    private synchronized void end(Object[] values) {
        if (activeChannel == null || MemberBindings.call(channel, values[0]) != activeChannel
            || size <= 0 || size > MAX_FRAME) return;
        int byteCount = size;
        size = 0;
        List<?> output = (List<?>) values[2];
        // Exactly one new output element, and it must be a custom payload packet; a decode that
        // produced nothing, or several objects, is skipped.
        if (output.size() != outputCount + 1 || !packet.isInstance(output.get(outputCount))) return;
        Object phaseId = MemberBindings.call(phase, MemberBindings.call(protocolInfo, values[3]));
        // Identity comparison with the PLAY constant, so payloads decoded in other protocol phases
        // are dropped.
        if (phaseId != play) return;
        byte[] payload = new byte[byteCount];
        // start is the reader index recorded before decode ran, so these are the raw frame bytes,
        // packet id included, which event() then parses.
        MemberBindings.call(copy, values[1], start, payload);
        String event = event(payload);
        if (event != null) add(event);
    }

    /** Skips the packet id varint and returns the text after a matching channel name, or null. */
    static String event(byte[] payload) {
        // Example: bytes [0x18, 13, "worldedit:cui", 'x'] skip the one-byte id, match the length
        // byte 13 and the name, and return "x"; an id whose first five bytes all have the high bit
        // set returns null.
        int index = 0;
        while (index < payload.length && index < 5 && payload[index++] < 0) {
            if (index == 5) return null;
        }
        // The channel name must be followed by at least one byte; a frame that ends right after
        // the name returns null.
        if (index >= payload.length || payload[index++] != CHANNEL.length()
            || payload.length <= index + CHANNEL.length()) return null;
        for (int value = 0; value < CHANNEL.length(); value++) {
            if (payload[index++] != CHANNEL.charAt(value)) return null;
        }
        return new String(payload, index, payload.length - index, StandardCharsets.UTF_8);
    }

    private void add(String frame) {
        // Once 8192 frames are waiting, the backlog is dropped and replaced by "s", the same
        // marker drain() emits on a world or connection change.
        if (pending.size() >= 8192) { pending.clear(); pending.add("s"); }
        pending.add(frame);
    }

    @Override
    public synchronized void drain(Consumer<String> events) {
        Object current = levels.get();
        Object listenerValue = MemberBindings.call(listener, minecraft);
        Object connectionValue = listenerValue == null ? null : MemberBindings.call(connection, listenerValue);
        // A connection the handshake does not report as connected counts as no connection, so
        // capture stops and the handshake is not sent.
        if (!handshake.connected(connectionValue)) connectionValue = null;
        // A new connection must be registered again and sent VERSION again, so the per-connection
        // flags are cleared first.
        if (connectionValue != registered) { registered = null; versionSent = false; }
        // On any world or connection change, half-recorded decode state and queued frames from the
        // old context are discarded, and "s" is emitted before any new frames.
        if (current != world || connectionValue != activeConnection) {
            size = 0;
            pending.clear();
            world = current;
            activeConnection = connectionValue;
            activeChannel = world == null || connectionValue == null || netChannel == null
                ? null : MemberBindings.call(netChannel, connectionValue);
            events.accept("s");
        }
        if (current != null && connectionValue != null) {
            // REGISTER goes before VERSION, and each is sent once per connection while both a
            // world and a connection are present.
            if (registered == null) { handshake.send(connectionValue, CuiHandshake.Message.REGISTER); registered = connectionValue; }
            if (!versionSent) { handshake.send(connectionValue, CuiHandshake.Message.VERSION); versionSent = true; }
        }
        while (!pending.isEmpty()) events.accept(pending.remove());
    }

    @Override
    public synchronized void reset() {
        Object old = registered;
        registered = null;
        versionSent = false;
        world = null;
        activeChannel = null;
        activeConnection = null;
        size = 0;
        pending.clear();
        // UNREGISTER is sent only if a registration existed and that same connection is still the
        // client's current, connected one; state is cleared either way.
        if (old == null) return;
        Object listenerValue = MemberBindings.call(listener, minecraft);
        if (listenerValue != null && MemberBindings.call(connection, listenerValue) == old && handshake.connected(old)) {
            handshake.send(old, CuiHandshake.Message.UNREGISTER);
        }
    }
}

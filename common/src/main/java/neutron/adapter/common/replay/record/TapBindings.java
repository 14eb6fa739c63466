/*
 * Resolves, once per supported release, the classes, enum constants and method handles the replay
 * tap needs. The legacy flag picks one of two layouts. On the legacy release the decoder holds its
 * flow directly, and the protocol phase lives in a channel attribute read through LegacyObjects.
 * On later releases the decoder holds protocol info carrying both flow and phase, and the
 * configuration and registry handles are filled in. Handles that do not apply to the current
 * layout stay null, so each caller must keep to its layout's path.
 */
package neutron.adapter.common.replay.record;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.NameResolver;

// Class and member names are resolved at runtime through MemberBindings; no Minecraft type is imported.
final class TapBindings {
    /**
     * Symbols use slash-separated owner names, a # before the member and a JVM descriptor for
     * methods, which is the form passed to type, getter, method and the other binding helpers
     * below.
     */
    static final String NETWORK = "net/minecraft/network/";
    static final String PACKET = NETWORK + "protocol/Packet", FLOW = NETWORK + "protocol/PacketFlow";
    static final String PROTOCOL = NETWORK + "ConnectionProtocol", DECODER = NETWORK + "PacketDecoder";
    static final String CONNECTION = NETWORK + "Connection", INFO = NETWORK + "ProtocolInfo";
    static final String BUF = NETWORK + "FriendlyByteBuf", BUNDLER = NETWORK + "protocol/BundlerInfo";
    static final String REGISTRY = NETWORK + "protocol/configuration/ClientboundRegistryDataPacket";
    static final String CTX = "Lio/netty/channel/ChannelHandlerContext;", NETBUF = "Lio/netty/buffer/ByteBuf;";
    static final String DECODE = DECODER + "#decode(" + CTX + NETBUF + "Ljava/util/List;)V";
    static final String READ = CONNECTION + "#channelRead0(" + CTX + "L" + PACKET + ";)V";
    static final String CLOSE = CONNECTION + "#channelInactive(" + CTX + ")V";
    static final String SET_INBOUND = CONNECTION + "#setupInboundProtocol(Lnet/minecraft/network/ProtocolInfo;"
            + "Lnet/minecraft/network/PacketListener;)V";

    final boolean legacy;
    final Class<?> success, join, local, decoder, registry, finish, reconfigure;
    final Object login, play, configuration, clientbound;
    final MethodHandle channel, reader, length, slice, pipeline, handler, info, flow, phase, entries, data,
            registryKey, connectionChannel, listenerRegistries;
    final LegacyObjects objects;
    private final ClassLoader loader;
    final MemberBindings members;

    TapBindings(String release, ClassLoader loader, NameResolver names) throws ReflectiveOperationException {
        // An unknown release throws here, before any class is loaded; only 1.20.1 takes the legacy
        // layout.
        legacy = switch (release) {
            case "1.20.1" -> true;
            case "1.21.4", "1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3" -> false;
            default -> throw new IllegalArgumentException("Unsupported release " + release);
        };
        this.loader = loader; members = new MemberBindings(release, loader, names);
        success = type(NETWORK + (legacy ? "protocol/login/ClientboundGameProfilePacket"
                : "protocol/login/ClientboundLoginFinishedPacket"));
        join = type(NETWORK + "protocol/game/ClientboundLoginPacket");
        decoder = type(DECODER); local = load("io.netty.channel.local.LocalChannel");
        login = constant(PROTOCOL + "#LOGIN"); play = constant(PROTOCOL + "#PLAY");
        // Legacy bindings have no configuration phase, so this constant is null there.
        configuration = legacy ? null : constant(PROTOCOL + "#CONFIGURATION");
        clientbound = constant(FLOW + "#CLIENTBOUND");
        channel = library("io.netty.channel.ChannelHandlerContext", "channel", "()Lio/netty/channel/Channel;");
        reader = library("io.netty.buffer.ByteBuf", "readerIndex", "()I");
        length = library("io.netty.buffer.ByteBuf", "readableBytes", "()I");
        slice = library("io.netty.buffer.ByteBuf", "slice", "(II)Lio/netty/buffer/ByteBuf;");
        pipeline = library("io.netty.channel.Channel", "pipeline", "()Lio/netty/channel/ChannelPipeline;");
        handler = library("io.netty.channel.ChannelPipeline", "get",
                "(Ljava/lang/Class;)Lio/netty/channel/ChannelHandler;");
        // On later releases the flow and phase are read from the decoder's protocol info. On
        // legacy the flow is a field of the decoder itself, and phase stays null.
        info = legacy ? null : getter(DECODER + "#protocolInfo");
        flow = legacy ? getter(DECODER + "#flow") : method(INFO + "#flow()L" + FLOW + ";");
        phase = legacy ? null : method(INFO + "#id()L" + PROTOCOL + ";");
        registry = legacy ? null : type(REGISTRY);
        finish = legacy ? null : type(NETWORK + "protocol/configuration/ClientboundFinishConfigurationPacket");
        reconfigure = legacy ? null : type(NETWORK + "protocol/game/ClientboundStartConfigurationPacket");
        connectionChannel = legacy ? null : getter(CONNECTION + "#channel");
        listenerRegistries = legacy ? null : method("net/minecraft/client/multiplayer/ClientPacketListener#"
                + "registryAccess()Lnet/minecraft/core/RegistryAccess$Frozen;");
        registryKey = legacy ? null : method(REGISTRY + "#registry()Lnet/minecraft/resources/ResourceKey;");
        entries = legacy ? null : method(REGISTRY + "#entries()Ljava/util/List;");
        data = legacy ? null : method("net/minecraft/core/RegistrySynchronization$PackedRegistryEntry"
                + "#data()Ljava/util/Optional;");
        // Only legacy bindings get LegacyObjects; objects is null otherwise.
        objects = legacy ? new LegacyObjects(this) : null;
    }

    /**
     * Returns null for a decoder of serverbound traffic and otherwise its protocol phase; flows
     * compare by identity against the CLIENTBOUND constant. On legacy the decoder argument itself
     * carries the flow, while the phase comes from the channel.
     */
    Object inbound(Object decoder, Object channel) {
        var protocolInfo = legacy ? decoder : call(info, decoder);
        if (call(flow, protocolInfo) != clientbound) return null;
        return legacy ? objects.protocol(channel) : call(phase, protocolInfo);
    }

    /**
     * True when the packet is a registry-data packet with at least one entry whose data is empty;
     * other packets give false. Needs non-legacy bindings, since registry is null on legacy.
     */
    boolean incomplete(Object packet) {
        if (!registry.isInstance(packet)) return false;
        for (var entry : (List<?>) call(entries, packet)) if (((Optional<?>) call(data, entry)).isEmpty()) return true;
        return false;
    }

    /**
     * Converts slash names to binary names and loads the class without running its static
     * initializers.
     */
    Class<?> load(String binary) throws ClassNotFoundException { return Class.forName(binary.replace('/', '.'), false, loader); }
    Class<?> type(String symbol) throws ClassNotFoundException { return members.type(symbol); }
    /**
     * Descriptor types resolve through the given loader, so game and netty classes named in the
     * descriptor can be found.
     */
    MethodType signature(String descriptor) { return MethodType.fromMethodDescriptorString(descriptor, loader); }
    MethodHandle library(String owner, String name, String descriptor) throws ReflectiveOperationException {
        // A public lookup is enough because the netty members bound this way are public instance
        // methods.
        return MethodHandles.publicLookup().findVirtual(load(owner), name, signature(descriptor));
    }
    /**
     * Binds the static field getter and reads it at once, so the constant is fixed at
     * construction.
     */
    Object constant(String symbol) { return call(members.bind(symbol, MemberBindings.Kind.GET_STATIC)); }
    MethodHandle getter(String symbol) { return members.bind(symbol, MemberBindings.Kind.GET); }
    MethodHandle method(String symbol) { return members.bind(symbol, MemberBindings.Kind.VIRTUAL); }
    MethodHandle staticMethod(String symbol) { return members.bind(symbol, MemberBindings.Kind.STATIC); }
    MethodHandle constructor(String symbol) { return members.bind(symbol, MemberBindings.Kind.CONSTRUCTOR); }
    /**
     * Unchecked exceptions and errors pass through unchanged; checked throwables are wrapped in
     * IllegalStateException so callers need no throws clause.
     */
    static Object call(MethodHandle method, Object... arguments) {
        try { return method.invokeWithArguments(arguments); }
        catch (RuntimeException | Error error) { throw error; }
        catch (Throwable error) { throw new IllegalStateException("Replay tap binding failed", error); }
    }

    // Protocol lookup, unbundling and packet re-encoding used on the legacy release.
    static final class LegacyObjects {
        private final Object key, direction;
        final MethodHandle receiving;
        private final MethodHandle attr, get, id, bundler, unbundle, buffer, wrap, writeId, write, release;

        LegacyObjects(TapBindings owner) throws ReflectiveOperationException {
            var b = owner;
            // Key of the channel attribute that stores the current protocol; direction is always
            // the clientbound flow.
            key = b.constant(CONNECTION + "#ATTRIBUTE_PROTOCOL"); direction = b.clientbound;
            receiving = b.getter(CONNECTION + "#receiving");
            attr = b.library("io.netty.channel.Channel", "attr",
                    "(Lio/netty/util/AttributeKey;)Lio/netty/util/Attribute;");
            get = b.library("io.netty.util.Attribute", "get", "()Ljava/lang/Object;");
            id = b.method(PROTOCOL + "#getPacketId(L" + FLOW + ";L" + PACKET + ";)I");
            bundler = b.method(PROTOCOL + "#getBundlerInfo(L" + FLOW + ";)L" + BUNDLER + ";");
            unbundle = b.method(BUNDLER + "#unbundlePacket(L" + PACKET + ";Ljava/util/function/Consumer;)V");
            buffer = MethodHandles.publicLookup().findStatic(b.load("io.netty.buffer.Unpooled"), "buffer",
                    b.signature("(II)Lio/netty/buffer/ByteBuf;"));
            wrap = b.constructor(BUF + "#<init>(Lio/netty/buffer/ByteBuf;)V");
            writeId = b.method(BUF + "#writeVarInt(I)L" + BUF + ";");
            write = b.method(PACKET + "#write(L" + BUF + ";)V");
            release = b.library("io.netty.buffer.ByteBuf", "release", "()Z");
        }

        Object protocol(Object connection) { return call(get, call(attr, connection, key)); }
        void expand(Object protocolSide, Object packet, Consumer<Object> accept) {
            // Looks up the bundler info for the protocol and the clientbound direction, and lets
            // it unbundle the packet, calling accept for each child it yields.
            call(unbundle, call(bundler, protocolSide, direction), packet, accept);
        }

        void packetBuffer(Consumer<Object> body) {
            // Allocates a buffer with initial capacity 256 and the shown maximum, and hands body a
            // FriendlyByteBuf wrapper. The buffer is released even if body throws, so the wrapper
            // must not be kept after body returns.
            var buffer = call(this.buffer, 256, 8388608);
            try { body.accept(call(wrap, buffer)); } finally { call(release, buffer); }
        }

        void encode(Object protocolSide, Object packet, Consumer<Object> accept) {
            var packetId = (int) call(id, protocolSide, direction, packet);
            // A negative id means the packet is not registered for this protocol and direction, so
            // encoding fails before any buffer is allocated.
            if (packetId < 0) throw new IllegalArgumentException("Unregistered clientbound packet");
            var frame = call(buffer, 256, 8388608);
            try {
                // The frame is the varint packet id followed by the packet's own fields; accept
                // gets the raw netty buffer, which is released after it returns.
                var encoded = call(wrap, frame); call(writeId, encoded, packetId); call(write, packet, encoded);
                accept.accept(frame);
            } finally { call(release, frame); }
        }
    }
}

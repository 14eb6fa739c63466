/*
 * Builds the packets that register a channel, announce the CUI version and unregister the channel,
 * using method handles resolved for the running release and mod loader. On 1.20.1 every send
 * builds a fresh packet from the raw body. On later releases the constructor prebuilds one packet
 * per message. It prefers a loader's own register/unregister payload or a Forge payload, and
 * otherwise uses a discarded payload whose body an encoder hook appends. The hook and outbound
 * share an identity map, so the cached packet instance must be the one that gets sent.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;

/** Builds the serverbound packets that register the worldedit:cui channel,
 *  announce the CUI version v|4 and unregister the channel again. */
final class CuiHandshake {
    private static final String PROTOCOL = "net/minecraft/network/protocol/";
    private static final String FABRIC_REGISTRATION = "net.fabricmc.fabric.impl.networking.RegistrationPayload";

    /** Name of the hook that appends raw payload bodies in the packet encoder. */
    static final String ENCODE = "worldEditCui.encode";

    /**
     * Each message pairs a channel (namespace and path) with a body encoded to UTF-8 once;
     * VERSION's body "v|4" becomes three bytes.
     */
    enum Message {
        REGISTER("minecraft", "register", "worldedit:cui"),
        VERSION("worldedit", "cui", "v|4"),
        UNREGISTER("minecraft", "unregister", "worldedit:cui");

        final String namespace, path;
        final byte[] body;

        Message(String namespace, String path, String body) {
            this.namespace = namespace;
            this.path = path;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * wrap and friendly are set only on 1.20.1 and are null otherwise, which is how outbound
     * chooses between building a packet and returning a cached one.
     */
    private final MethodHandle connected, send, packet, wrap, friendly;
    /**
     * Both arrays are indexed by Message ordinal; packets stays all null on 1.20.1 because the
     * constructor returns before filling it.
     */
    private final Object[] ids = new Object[Message.values().length];
    private final Object[] packets = new Object[ids.length];

    CuiHandshake(String release, String loaderId, MemberBindings bindings, ClassLoader loader, List<HookSpec> hooks) throws ReflectiveOperationException {
        boolean legacy = release.equals("1.20.1");
        // Both 1.20.1 and 1.21.4 use ResourceLocation as the identifier class; every other release
        // string gets Identifier.
        String id = "net/minecraft/resources/" + (legacy || release.equals("1.21.4") ? "ResourceLocation" : "Identifier");
        String buf = "net/minecraft/network/FriendlyByteBuf", common = PROTOCOL + "common/";
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Class<?> bytes = loader.loadClass("io.netty.buffer.ByteBuf");
        connected = bindings.bind("net/minecraft/network/Connection#isConnected()Z", MemberBindings.Kind.VIRTUAL);
        send = bindings.bind("net/minecraft/network/Connection#send(Lnet/minecraft/network/protocol/Packet;)V", MemberBindings.Kind.VIRTUAL);
        // The legacy release builds identifiers through a constructor and later ones through the
        // static fromNamespaceAndPath factory; both take the namespace first, then the path.
        MethodHandle location = legacy
            ? bindings.bind(id + "#<init>(Ljava/lang/String;Ljava/lang/String;)V", MemberBindings.Kind.CONSTRUCTOR)
            : bindings.bind(id + "#fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)L" + id + ";", MemberBindings.Kind.STATIC);
        for (Message message : Message.values()) {
            ids[message.ordinal()] = MemberBindings.call(location, message.namespace, message.path);
        }
        // The 1.20.1 packet takes the identifier plus a FriendlyByteBuf over the body, so nothing
        // is cached and no encoder hook is registered on this path.
        if (legacy) {
            wrap = lookup.findStatic(loader.loadClass("io.netty.buffer.Unpooled"), "wrappedBuffer", MethodType.methodType(bytes, byte[].class));
            friendly = bindings.bind(buf + "#<init>(Lio/netty/buffer/ByteBuf;)V", MemberBindings.Kind.CONSTRUCTOR);
            packet = bindings.bind("net/minecraft/network/protocol/game/ServerboundCustomPayloadPacket#<init>(L" + id + ";L" + buf + ";)V", MemberBindings.Kind.CONSTRUCTOR);
            return;
        }
        this.wrap = this.friendly = null;
        packet = bindings.bind(common + "ServerboundCustomPayloadPacket#<init>(L" + common + "custom/CustomPacketPayload;)V", MemberBindings.Kind.CONSTRUCTOR);
        MethodHandle write = lookup.findVirtual(bytes, "writeBytes", MethodType.methodType(bytes, byte[].class));
        MethodHandle forgeCreate = null, forgeTarget = null;
        // The Forge handles are resolved only when the loader id is exactly "forge"; otherwise
        // forgeTarget stays null and the Forge branch below never runs.
        if ("forge".equals(loaderId)) {
            Class<?> type = loader.loadClass("net.minecraftforge.network.ForgePayload");
            Class<?> registry = loader.loadClass("net.minecraftforge.network.NetworkRegistry");
            Class<?> instance = loader.loadClass("net.minecraftforge.network.NetworkInstance");
            Class<?> idType = location.type().returnType();
            forgeCreate = lookup.findStatic(type, "create", MethodType.methodType(type, idType, Consumer.class));
            forgeTarget = lookup.findStatic(registry, "findTarget", MethodType.methodType(instance, idType));
        }
        MethodHandle discarded = bindings.bind(common + "custom/DiscardedPayload#<init>(L" + id + ";)V", MemberBindings.Kind.CONSTRUCTOR);
        Object register = null, unregister = null;
        // A loadable Fabric registration class takes precedence over the NeoForge check. Either
        // loader's payloads list only the VERSION channel (worldedit:cui). With neither loader,
        // register and unregister stay null.
        Class<?> registration = fabricRegistration(loader);
        if (registration != null) {
            Field registerType = registration.getField("REGISTER"), unregisterType = registration.getField("UNREGISTER");
            Constructor<?> constructor = registration.getConstructor(registerType.getType(), List.class);
            List<Object> channels = List.of(ids[Message.VERSION.ordinal()]);
            register = constructor.newInstance(registerType.get(null), channels);
            unregister = constructor.newInstance(unregisterType.get(null), channels);
        } else if ("neoforge".equals(loaderId)) {
            String prefix = "net.neoforged.neoforge.network.payload.Minecraft";
            Set<Object> channels = Set.of(ids[Message.VERSION.ordinal()]);
            register = loader.loadClass(prefix + "RegisterPayload").getConstructor(Set.class).newInstance(channels);
            unregister = loader.loadClass(prefix + "UnregisterPayload").getConstructor(Set.class).newInstance(channels);
        }
        // Keys are compared by identity, so only the exact packet objects built here, not equal
        // copies, get a body appended.
        Map<Object, byte[]> bodies = new IdentityHashMap<>();
        for (Message message : Message.values()) {
            Object payload = switch (message) {
                case REGISTER -> register;
                case VERSION -> null;
                case UNREGISTER -> unregister;
            };
            Object channel = ids[message.ordinal()];
            // When Forge reports a target for the channel, a ForgePayload that writes the body
            // itself replaces the chosen payload, so that packet needs nothing appended.
            if (forgeTarget != null && MemberBindings.call(forgeTarget, channel) != null) {
                Consumer<Object> encode = buffer -> MemberBindings.call(write, buffer, message.body);
                payload = MemberBindings.call(forgeCreate, channel, encode);
            }
            // A null payload falls back to a DiscardedPayload carrying only the channel, and its
            // body is then recorded for the hook. For example, with no loader payload, VERSION
            // becomes a discarded worldedit:cui packet, and the hook later appends the three bytes
            // of "v|4".
            Object outbound = MemberBindings.call(packet, payload == null ? MemberBindings.call(discarded, channel) : payload);
            packets[message.ordinal()] = outbound;
            if (payload == null) {
                bodies.put(outbound, message.body);
            }
        }

        /* Discarded payloads carry no body of their own, so once the encoder has
         * written such a packet its raw body is appended to the output buffer. */
        hooks.add(new HookSpec(ENCODE, "net/minecraft/network/PacketEncoder#encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;Lio/netty/buffer/ByteBuf;)V",
            HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(1, 2), false, (events, args) -> {
            // args[0] is looked up as the packet and args[1] is written to as the output buffer;
            // any packet not in the map passes through untouched.
            byte[] body = bodies.get(args[0]);
            if (body != null) {
                MemberBindings.call(write, args[1], body);
            }
        }));
    }

    /**
     * Returns null instead of throwing when Fabric's networking implementation cannot be loaded,
     * which sends the constructor on to the NeoForge check.
     */
    private static Class<?> fabricRegistration(ClassLoader loader) {
        try {
            return loader.loadClass(FABRIC_REGISTRATION);
        } catch (ClassNotFoundException absent) {
            return null;
        }
    }

    /**
     * A null connection yields false without calling the bound handle.
     */
    boolean connected(Object connection) {
        return connection != null && (boolean) MemberBindings.call(connected, connection);
    }

    void send(Object connection, Message message) {
        MemberBindings.call(send, connection, outbound(message));
    }

    /**
     * Off 1.20.1 this returns the same cached instance on every call, which the encoder hook's
     * identity lookup depends on.
     */
    Object outbound(Message message) {
        if (friendly != null) {
            return MemberBindings.call(packet, ids[message.ordinal()], MemberBindings.call(friendly, MemberBindings.call(wrap, new Object[] { message.body })));
        }
        return packets[message.ordinal()];
    }
}

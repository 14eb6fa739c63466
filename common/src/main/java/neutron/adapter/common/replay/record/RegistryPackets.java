/*
 * Rebuilds configuration registry data packets from a resolved registry lookup and encodes them
 * with the protocol's stream codec into temporary Netty buffers. Each buffer goes to the consumer
 * only for the length of the call and is released afterwards, so consumers must not keep it. emit
 * is how RecordingSubscription.resolve supplies registries the client received incompletely.
 */
package neutron.adapter.common.replay.record;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Encodes configuration registry packets from resolved registries.
 */
final class RegistryPackets {
    private final Object nbt;
    private final MethodHandle context;
    private final MethodHandle pack;
    private final MethodHandle packet;
    private final MethodHandle codec;
    private final MethodHandle encode;
    private final MethodHandle allocate;
    private final MethodHandle wrap;
    private final MethodHandle release;

    /**
     * Every handle is resolved up front, so a missing member fails construction; PacketTap's
     * constructor passes that failure on.
     */
    RegistryPackets(TapBindings bindings) throws ReflectiveOperationException {
        String dynamicOps = "Lcom/mojang/serialization/DynamicOps;";
        nbt = bindings.constant("net/minecraft/nbt/NbtOps#INSTANCE");
        context = bindings.method(
                "net/minecraft/core/HolderLookup$Provider#createSerializationContext("
                        + dynamicOps + ")Lnet/minecraft/resources/RegistryOps;");
        pack = bindings.staticMethod(
                "net/minecraft/core/RegistrySynchronization#packRegistries("
                        + dynamicOps + "Lnet/minecraft/core/RegistryAccess;Ljava/util/Set;"
                        + "Ljava/util/function/BiConsumer;)V");
        packet = bindings.constructor(
                "net/minecraft/network/protocol/configuration/ClientboundRegistryDataPacket#<init>("
                        + "Lnet/minecraft/resources/ResourceKey;Ljava/util/List;)V");
        codec = bindings.method(
                "net/minecraft/network/ProtocolInfo#codec()"
                        + "Lnet/minecraft/network/codec/StreamCodec;");
        encode = bindings.method(
                "net/minecraft/network/codec/StreamEncoder#encode("
                        + "Ljava/lang/Object;Ljava/lang/Object;)V");
        allocate = MethodHandles.publicLookup().findStatic(
                bindings.load("io.netty.buffer.Unpooled"), "buffer",
                bindings.signature("(II)Lio/netty/buffer/ByteBuf;"));
        wrap = bindings.constructor(
                "net/minecraft/network/FriendlyByteBuf#<init>(Lio/netty/buffer/ByteBuf;)V");
        release = bindings.library("io.netty.buffer.ByteBuf", "release", "()Z");
    }

    Object dispatch(Object protocolInfo) {
        return TapBindings.call(codec, protocolInfo);
    }

    void buffer(Consumer<Object> body) {
        // The buffer starts at 256 bytes, may grow to 8 MiB, and is released even when body
        // throws.
        Object source = TapBindings.call(allocate, 256, 8 * 1024 * 1024);
        try {
            body.accept(source);
        } finally {
            TapBindings.call(release, source);
        }
    }

    void encode(Object protocolInfo, Object packet, Consumer<Object> sink) {
        buffer(source -> {
            TapBindings.call(encode, dispatch(protocolInfo), source, packet);
            sink.accept(source);
        });
    }

    void emit(Object lookup,
              Object dispatch,
              Set<Object> required,
              boolean integrated,
              Consumer<Object> sink) {
        if (lookup == null) {
            throw new IllegalStateException("Missing resolved registries for this configuration");
        }
        // A one-element array so the lambda can count emitted packets.
        int[] emitted = {0};
        // Integrated servers get every registry; remote ones only the missing ones.
        BiConsumer<Object, List<?>> each = (key, contents) -> {
            // remove both tests the key and marks it as supplied, so required ends empty only if
            // every missing registry was packed.
            boolean requested = required.remove(key);
            // Integrated servers get every registry; remote connections get only the missing ones.
            if (!integrated && !requested) {
                return;
            }
            Object source = TapBindings.call(allocate, 256, 8 * 1024 * 1024);
            try {
                Object registryPacket = TapBindings.call(packet, key, contents);
                // The codec writes through a FriendlyByteBuf wrapper over the raw buffer, and the
                // raw buffer is what the consumer receives.
                TapBindings.call(encode, dispatch, TapBindings.call(wrap, source), registryPacket);
                sink.accept(source);
                emitted[0]++;
            } finally {
                TapBindings.call(release, source);
            }
        };
        Object context = TapBindings.call(this.context, lookup, nbt);
        // Packs with an empty set as the third argument and leaves the choice of registries to
        // keep to each.
        TapBindings.call(pack, context, lookup, Set.of(), each);
        // Fail when nothing was emitted or a required registry is still missing.
        if (emitted[0] == 0 || !required.isEmpty()) {
            throw new IllegalStateException("Missing required resolved registry data");
        }
    }
}

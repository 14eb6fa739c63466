/*
 * Gives rewind code reflective access to the client's world, connection and game directory, and
 * forwards the observed connection's clientbound play traffic to a sink. wire passes decoder input
 * buffers through unchanged. object covers local channels that have no decoder by unbundling and
 * re-encoding their packets. Both read the observer once and drop anything that is not from the
 * observed connection in the play phase.
 */
package neutron.adapter.common.replay.record;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;
import java.util.function.Consumer;

import neutron.core.replay.modern.DecoderInput;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.port.ReplayPacketTap;

final class RollingTap implements RewindAccess {
    private final TapBindings b;
    private final Object client;
    private final Class<?> socket, connectionType;
    private final MethodHandle level, listener, manager, directory;
    /**
     * Volatile and replaced whole, so another thread sees either no observer or a complete
     * connection and sink pair; handlers copy it to a local before testing it.
     */
    private volatile Observer observer;

    private record Observer(Object connection, Consumer<ReplayPacketTap.FrameBytes> sink) {}

    RollingTap(TapBindings bindings, Object client) throws ReflectiveOperationException {
        b = bindings; this.client = client; socket = b.load("io.netty.channel.socket.SocketChannel");
        connectionType = b.type(TapBindings.CONNECTION); level = b.getter("net/minecraft/client/Minecraft#level");
        listener = b.method("net/minecraft/client/Minecraft#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;");
        manager = b.method("net/minecraft/client/multiplayer/ClientPacketListener#getConnection()Lnet/minecraft/network/Connection;");
        directory = b.getter("net/minecraft/client/Minecraft#gameDirectory");
    }

    @Override public Object world() { return TapBindings.call(level, client); }
    @Override public Object connection() { var current = TapBindings.call(listener, client); return current == null ? null : TapBindings.call(manager, current); }
    @Override public Path gameDirectory() { return ((File) TapBindings.call(directory, client)).toPath(); }

    @Override public void observe(Object connection, Consumer<ReplayPacketTap.FrameBytes> sink) {
        // A null sink clears observation. The connection is later matched by identity against the
        // Connection handler in a channel's pipeline.
        observer = sink == null ? null : new Observer(connection, sink);
    }

    // Forwards raw clientbound play frames read by the decoder of the observed connection.
    void wire(Object[] arguments) {
        var current = observer; if (current == null) return;
        // arguments hold the decoder, the handler context and the input buffer, in that order.
        var channel = TapBindings.call(b.channel, arguments[1]);
        // Accepts socket and local channels only; inbound yields null for serverbound decoders, so
        // only a clientbound play decoder passes.
        if ((socket.isInstance(channel) || b.local.isInstance(channel))
                && TapBindings.call(b.handler, TapBindings.call(b.pipeline, channel), connectionType) == current.connection
                && b.inbound(arguments[0], channel) == b.play) current.sink.accept(new DecoderInput(arguments[2]));
    }
    // A local channel has no decoder, so packets arrive as objects; a bundle is split and each child re-encoded.
    void object(Object[] arguments) {
        var current = observer; if (current == null || arguments[0] != current.connection) return;
        var channel = TapBindings.call(b.channel, arguments[1]);
        // A local channel that has a decoder is already seen by wire, so it is skipped here to
        // avoid a second copy; b.objects is set only for legacy bindings.
        if (!b.local.isInstance(channel) || TapBindings.call(b.handler, TapBindings.call(b.pipeline, channel), b.decoder) != null
                || TapBindings.call(b.objects.receiving, arguments[0]) != b.clientbound
                || b.objects.protocol(channel) != b.play) return;
        // encode releases each buffer once the callback returns, so the sink must use or copy the
        // bytes inside accept.
        b.objects.expand(b.play, arguments[2], packet -> b.objects.encode(b.play, packet, buf -> current.sink.accept(new DecoderInput(buf))));
    }
}

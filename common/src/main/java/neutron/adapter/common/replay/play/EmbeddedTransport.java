/*
 * Builds a client-bound connection on a Netty EmbeddedChannel so callers can push raw frames in
 * and pull decoded packets out. The constructor resolves every reflective handle once, assembles
 * the pipeline, and only then registers the channel. After that, feed, read, flush and release may
 * be called until close. Outbound traffic never leaves the channel, because a proxy handler at the
 * head of the pipeline discards every write.
 */
package neutron.adapter.common.replay.play;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/** Holds an embedded client connection whose pipeline decodes fed bytes into inbound packets. */
final class EmbeddedTransport implements AutoCloseable {
    static final String NET = "net/minecraft/network/";
    static final String CONNECTION = NET + "Connection";
    static final String FLOW = NET + "protocol/PacketFlow";
    static final String LISTENER = NET + "PacketListener";
    private static final String N = "io/netty/channel/";

    final ReplayBindings b;
    final Object connection, flow;
    private final Object channel, splitter;
    private final Class<?> embedded, pipelineType, handler;
    /**
     * Resolved once in the constructor, so the per-frame calls in feed, read and flush do no
     * lookups.
     */
    private final Method wrappedBuffer, release, fireRead, readComplete, readInbound, runTasks, checkException;

    EmbeddedTransport(ReplayBindings bindings, boolean legacy) throws ReflectiveOperationException {
        this.b = bindings;
        flow = bindings.field(FLOW + "#CLIENTBOUND", null);
        connection = bindings.construct(CONNECTION, "(L" + FLOW + ";)V", flow);
        embedded = bindings.type(N + "embedded/EmbeddedChannel");
        pipelineType = bindings.type(N + "ChannelPipeline");
        handler = bindings.type(N + "ChannelHandler");
        Class<?> context = bindings.type(N + "ChannelHandlerContext");
        wrappedBuffer = bindings.type("io/netty/buffer/Unpooled").getMethod("wrappedBuffer", byte[].class);
        release = bindings.type("io/netty/util/ReferenceCountUtil").getMethod("release", Object.class);
        fireRead = context.getMethod("fireChannelRead", Object.class);
        readComplete = context.getMethod("fireChannelReadComplete");
        readInbound = embedded.getMethod("readInbound");
        runTasks = embedded.getMethod("runPendingTasks");
        checkException = embedded.getMethod("checkException");
        // An empty ChannelHandler array fills the varargs parameter, so the channel starts with no
        // handlers and is registered only after the pipeline below is complete.
        Object empty = Array.newInstance(handler, 0);
        channel = embedded.getConstructor(boolean.class, boolean.class, empty.getClass()).newInstance(false, false, empty);
        try {
            Object pipeline = embedded.getMethod("pipeline").invoke(channel);
            // Added first so that, as outbound events travel from tail to head, it receives each
            // write after the other outbound handlers have processed it.
            pipelineType.getMethod("addFirst", String.class, handler).invoke(pipeline, "replay_outbound", outboundSink(context));
            String configure = legacy ? "configureSerialization" : "configureInMemoryPipeline";
            bindings.call(CONNECTION + "#" + configure + "(L" + N + "ChannelPipeline;L" + FLOW + ";)V", null, pipeline, flow);
            // Only the non-legacy path swaps the handler named encoder for the outbound
            // configuration handler.
            if (!legacy) {
                Object outbound = bindings.construct(NET + "UnconfiguredPipelineHandler$Outbound", "()V");
                pipelineType.getMethod("replace", String.class, String.class, handler).invoke(pipeline, "encoder", "outbound_config", outbound);
            }
            // The connection is present only while register runs and is removed right after, so
            // decoded packets travel on to the channel's tail and queue for read() instead of
            // being handled by it.
            pipelineType.getMethod("addLast", String.class, handler).invoke(pipeline, "packet_handler", connection);
            embedded.getMethod("register").invoke(channel);
            pipelineType.getMethod("remove", String.class).invoke(pipeline, "packet_handler");
            // Reads are injected at this context, so each fed array goes to the handler after the
            // splitter and counts as one complete frame.
            splitter = pipelineType.getMethod("context", String.class).invoke(pipeline, "splitter");
        } catch (ReflectiveOperationException | RuntimeException | Error e) {
            // Releases whatever the channel already holds, and a cleanup failure is attached to
            // the original error rather than replacing it.
            try { close(); } catch (Exception cleanup) { e.addSuppressed(cleanup); }
            throw e;
        }
    }

    private Object outboundSink(Class<?> context) throws ReflectiveOperationException {
        Class<?> outbound = b.type(N + "ChannelOutboundHandler");
        Method succeed = b.type(N + "ChannelPromise").getMethod("trySuccess");
        Method fail = context.getMethod("fireExceptionCaught", Throwable.class);
        return Proxy.newProxyInstance(b.loader, new Class<?>[]{outbound}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Every write is dropped: the message is released and its promise succeeded, so
                // nothing waits on it.
                case "write" -> { release(args[1]); succeed.invoke(args[2]); }
                case "exceptionCaught" -> fail.invoke(args[0], args[1]);
                case "flush", "handlerAdded", "handlerRemoved" -> {}
                // Object methods are answered here because the default branch would treat their
                // first argument as a handler context.
                case "equals" -> { return proxy == args[0]; }
                case "hashCode" -> { return System.identityHashCode(proxy); }
                case "toString" -> { return "Replay outbound sink"; }
                default -> {
                    // Any other callback is passed on by calling the context method with the same
                    // name and the remaining parameters, for example bind(ctx, address, promise)
                    // becomes ctx.bind(address, promise).
                    Class<?>[] types = method.getParameterTypes();
                    context.getMethod(method.getName(), Arrays.copyOfRange(types, 1, types.length))
                            .invoke(args[0], Arrays.copyOfRange(args, 1, args.length));
                }
            }
            return null;
        });
    }

    Object wrap(byte[] bytes) throws ReflectiveOperationException {
        return wrappedBuffer.invoke(null, new Object[]{bytes});
    }

    void release(Object value) throws ReflectiveOperationException {
        release.invoke(null, value);
    }

    void feed(byte[] bytes) throws ReflectiveOperationException {
        // One call handles one frame: the read and read-complete events run through the decoders,
        // then flush runs queued tasks and rethrows any exception the pipeline recorded.
        fireRead.invoke(splitter, wrap(bytes));
        readComplete.invoke(splitter);
        flush();
    }

    /**
     * Returns the next decoded packet queued at the tail, or null once the queue is empty.
     */
    Object read() throws ReflectiveOperationException { return readInbound.invoke(channel); }

    void flush() throws ReflectiveOperationException {
        runTasks.invoke(channel);
        checkException.invoke(channel);
    }

    @Override public void close() throws ReflectiveOperationException {
        // Closes the channel and releases every message still queued in it.
        embedded.getMethod("finishAndReleaseAll").invoke(channel);
    }
}

/*
 * The readable bytes of a Netty ByteBuf that a packet decoder is about to read, seen as FrameBytes
 * without copying and without moving the buffer's reader index. The core is built without Netty,
 * so the buffer is reached through method handles bound once per ByteBuf class loader; the wrapper
 * is only valid while the decoder holds the buffer.
 */
package neutron.core.replay.modern;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import neutron.spi.port.ReplayPacketTap;

public final class DecoderInput implements ReplayPacketTap.FrameBytes {
    /** readerIndex, readableBytes and getBytes(int, byte[], int, int) of io.netty.buffer.ByteBuf. */
    private static final class Handles {
        final Class<?> type;
        final MethodHandle readerIndex, readableBytes, getBytes;

        Handles(Class<?> type) throws ReflectiveOperationException {
            this.type = type;
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            readerIndex = lookup.findVirtual(type, "readerIndex", MethodType.methodType(int.class));
            readableBytes = lookup.findVirtual(type, "readableBytes", MethodType.methodType(int.class));
            getBytes = lookup.findVirtual(type, "getBytes",
                    MethodType.methodType(type, int.class, byte[].class, int.class, int.class));
        }
    }

    /** Bound for the ByteBuf class last seen; a different class loader rebinds. */
    private static volatile Handles handles;

    private final Object buffer;
    private final Handles bound;

    public DecoderInput(Object buffer) {
        this.buffer = buffer;
        this.bound = handles(buffer.getClass());
    }

    private static Handles handles(Class<?> concrete) {
        Class<?> type = concrete;
        // Concrete buffers are often package-private, so the public ByteBuf class is bound.
        while (type != null && !type.getName().equals("io.netty.buffer.ByteBuf")) type = type.getSuperclass();
        if (type == null) throw new IllegalArgumentException("Not a Netty ByteBuf: " + concrete.getName());
        Handles current = handles;
        if (current == null || current.type != type) {
            try {
                current = new Handles(type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Netty ByteBuf binding failed", e);
            }
            handles = current;
        }
        return current;
    }

    @Override
    public int readableBytes() {
        return (int) call(bound.readableBytes, buffer);
    }

    @Override
    public void copyTo(byte[] target) {
        int start = (int) call(bound.readerIndex, buffer);
        call(bound.getBytes, buffer, start, target, 0, readableBytes());
    }

    private static Object call(MethodHandle handle, Object... arguments) {
        try {
            return handle.invokeWithArguments(arguments);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("Netty ByteBuf call failed", e);
        }
    }
}

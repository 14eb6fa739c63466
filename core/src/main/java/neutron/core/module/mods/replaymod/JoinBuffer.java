/*
 * Collects raw packet frames that arrive before a recorder exists, each tagged with its delay from
 * this buffer's creation, and later hands them to a `ReplayRecorder` through `drain`. Frame size,
 * frame count and a running byte budget (13 bytes of overhead per frame) are all capped. Any
 * violation, including a null frame, discards the whole buffer and marks it invalid. `Protocol`
 * reads a Netty channel's connection-state attribute by reflection to tell whether the channel is
 * open and in the `PLAY` state, and it keeps the join packet class.
 */
package neutron.core.module.mods.replaymod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import neutron.core.mapping.Mappings;
import neutron.core.replay.spi.GameBridge;

final class JoinBuffer {
    final Object source;
    final long nanos = System.nanoTime();
    final long millis = System.currentTimeMillis();
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private int bytes;
    private long lost;
    private boolean invalid;

    JoinBuffer(Object source) { this.source = source; }

    /**
     * Checking also has a side effect: a refused length drops the buffer. The budget test is
     * written as `length > 0xff0000 - bytes - 13` so that adding to `bytes` cannot overflow.
     */
    boolean canAdd(int length) {
        if (length <= 0 || length > 0x200000 || invalid || frames.size() == 1023
            || length > 0xff0000 - bytes - 13) {
            drop();
            return false;
        }
        return true;
    }

    void add(byte[] frame) {
        if (frame == null) {
            drop();
            return;
        }
        if (!canAdd(frame.length)) return;
        frames.add(frame);
        times.add(System.nanoTime() - nanos);
        bytes += frame.length + 13;
    }

    boolean usable() { return !invalid && !frames.isEmpty(); }

    void skip() { lost++; }

    void drop() {
        invalid = true;
        // The `+ 1` counts the frame that triggered the drop; for example, 3 buffered frames plus
        // one oversized frame gives `lost` = 4. Once invalid, every later `canAdd` call drops
        // again and adds 1 more.
        lost += frames.size() + 1L;
        frames.clear();
        times.clear();
    }

    /**
     * Times are relative to `nanos`, which a recorder built with this buffer as its start also
     * uses. The loss count is reported even when no frames are replayed.
     */
    void drain(ReplayRecorder recorder, boolean local) {
        if (usable()) for (int i = 0; i < frames.size(); i++)
            recorder.packet(times.get(i), frames.get(i), local);
        recorder.drop(lost);
    }

    static final class Protocol {
        private final Object key;
        private final Method attr;
        private final Method get;
        private final Method open;
        final Class<?> joinPacket;

        Protocol(GameBridge bridge) throws ReflectiveOperationException {
            Class<?> manager = bridge.gameClass("NETWORK_MANAGER");
            Mappings names = Mappings.detect(bridge.minecraft().getClass());
            // The field name is chosen by the mapping namespace detected from the game instance's
            // class.
            Field field = manager.getField(
                names == Mappings.NOTCH ? "c" : names == Mappings.SRG ? "field_150739_c" : "attrKeyConnectionState"
            );
            // The attribute key is a static field, hence `get(null)`.
            key = field.get(null);
            ClassLoader loader = manager.getClassLoader();
            // Netty types are looked up through the network manager's class loader without
            // initializing them, so the `attr` parameter type matches the key field's type.
            attr = Class.forName("io.netty.util.AttributeMap", false, loader)
                .getMethod("attr", field.getType());
            get = attr.getReturnType().getMethod("get");
            open = Class.forName("io.netty.channel.Channel", false, loader).getMethod("isOpen");
            joinPacket = bridge.gameClass("S01_PACKET_JOIN_GAME");
        }

        boolean isOpen(Object channel) {
            try { return Boolean.TRUE.equals(open.invoke(channel)); }
            catch (ReflectiveOperationException | RuntimeException unavailable) { return false; }
        }

        boolean play(Object channel) {
            try {
                Object state = get.invoke(attr.invoke(channel, key));
                // Only the enum constant's name is compared, so no enum class has to be resolved.
                // Any failure counts as not playing.
                return state instanceof Enum && "PLAY".equals(((Enum<?>) state).name());
            } catch (ReflectiveOperationException | RuntimeException unavailable) { return false; }
        }
    }
}

/*
 * Counts the in-game days of the client's current level from Level.getDayTime, one day being
 * 24000 ticks. Days are counted with floorDiv, so a day time of 50000 gives 2 and -1 gives -1. The
 * result is empty while no level is loaded.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.OptionalLong;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.port.WorldDayAccess;

/** The day counter of the current level. */
public final class WorldDayPort {
    private WorldDayPort() {
    }

    /** Binds getDayTime now, so a missing member fails here rather than on the first read. */
    public static WorldDayAccess dayTime(MemberBindings bindings, Supplier<?> level) {
        MethodHandle time = bindings.bind("net/minecraft/world/level/Level#getDayTime()J",
                MemberBindings.Kind.VIRTUAL);
        return () -> {
            Object current = level.get();
            return current == null ? OptionalLong.empty()
                    : OptionalLong.of(Math.floorDiv((Long) MemberBindings.call(time, current), 24000L));
        };
    }
}

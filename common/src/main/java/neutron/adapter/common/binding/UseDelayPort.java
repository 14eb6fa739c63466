/*
 * Reads and lowers one timer field on a single client object through a getter and a setter bound
 * to that client at construction, so later calls need no receiver.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;

import neutron.spi.port.UseDelayAccess;

/**
 * Caps the client item-use delay through one receiver-bound mapped timer field.
 */
public final class UseDelayPort implements UseDelayAccess {
    private static final String TIMER = "net/minecraft/client/Minecraft#rightClickDelay";
    private final MethodHandle get;
    private final MethodHandle set;

    public UseDelayPort(MemberBindings bindings, Object client) {
        // invokeExact below needs the bound getter typed exactly ()int and the setter (int)void;
        // any other type throws and is wrapped like other failures.
        get = bindings.bind(TIMER, MemberBindings.Kind.GET).bindTo(client);
        set = bindings.bind(TIMER, MemberBindings.Kind.SET).bindTo(client);
    }

    /** Lowers the timer to the given ticks only when it is currently longer. */
    @Override
    public void capDelay(int ticks) {
        try {
            // Only ever lowers: a timer at 4 with ticks 0 becomes 0, while a timer at 0 with ticks
            // 2 is left unchanged.
            if ((int) get.invokeExact() > ticks) {
                set.invokeExact(ticks);
            }
        } catch (Throwable thrown) {
            throw MemberBindings.invocationFailure(thrown);
        }
    }
}

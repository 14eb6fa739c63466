/*
 * Reports whether the camera is in first person and how fast the player is moving. The speed comes
 * from the gap between the entity's current position and its previous-tick position fields. Both
 * methods read live objects on every call, and any failure from a bound call is rethrown through
 * invocationFailure.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.function.Supplier;

import neutron.spi.port.PlayerViewAccess;

public final class PlayerViewPort implements PlayerViewAccess {
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private final Supplier<Object> player;
    private final MethodHandle options;
    private final MethodHandle camera;
    private final MethodHandle firstPerson;
    private final MethodHandle x;
    private final MethodHandle y;
    private final MethodHandle z;
    private final MethodHandle previousX;
    private final MethodHandle previousY;
    private final MethodHandle previousZ;

    public PlayerViewPort(MemberBindings bindings, Object client, Supplier<Object> player) {
        this.player = player;
        MethodHandle instance = bindings.bind(
                "net/minecraft/client/Minecraft#options",
                MemberBindings.Kind.GET);
        // Bound to the client once, so options.invoke() takes no arguments and always reads this
        // client's options.
        options = instance.bindTo(client);
        camera = bindings.bind("net/minecraft/client/Options#getCameraType()Lnet/minecraft/client/CameraType;",
                MemberBindings.Kind.VIRTUAL);
        firstPerson = bindings.bind("net/minecraft/client/CameraType#isFirstPerson()Z", MemberBindings.Kind.VIRTUAL);
        x = bindings.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
        y = bindings.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
        z = bindings.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
        // xo, yo and zo hold the position from the previous tick; they are read as fields, while
        // the current position comes from the getters.
        previousX = bindings.bind(ENTITY + "xo", MemberBindings.Kind.GET);
        previousY = bindings.bind(ENTITY + "yo", MemberBindings.Kind.GET);
        previousZ = bindings.bind(ENTITY + "zo", MemberBindings.Kind.GET);
    }

    public boolean firstPerson() {
        try {
            return (boolean) firstPerson.invoke(camera.invoke(options.invoke()));
        } catch (Throwable failure) {
            throw MemberBindings.invocationFailure(failure);
        }
    }

    /**
     * Returns NaN rather than 0 when there is no player, so callers can tell "no player" apart
     * from "standing still".
     */
    public double speed() {
        Object entity = player.get();
        if (entity == null) {
            return Double.NaN;
        }
        try {
            double dx = (double) x.invoke(entity) - (double) previousX.invoke(entity);
            double dy = (double) y.invoke(entity) - (double) previousY.invoke(entity);
            double dz = (double) z.invoke(entity) - (double) previousZ.invoke(entity);
            // The per-tick distance is scaled by 20, the game's usual ticks per second. For
            // example, a move of (0.3, 0, 0.4) is 0.5 per tick, which gives 10.0.
            return 20.0 * Math.sqrt(dx * dx + dy * dy + dz * dz);
        } catch (Throwable failure) {
            throw MemberBindings.invocationFailure(failure);
        }
    }
}

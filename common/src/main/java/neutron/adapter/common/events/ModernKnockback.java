/*
 * Reports when the local player is hurt, and the change in its motion caused by entity-motion and
 * explosion packets. bind adds a hurt hook at the last normal return of
 * LivingEntity#handleDamageEvent. observe adds an entry and return hook pair around each packet
 * handler. begin snapshots the player's delta movement at entry, and finish reports the per-axis
 * difference at return when the same packet is seen. The snapshot fields are shared by each pair
 * and reset by clear. Every callback does nothing off the client thread.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.ClientThread;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.G2mKnockback;

/// Local player's hurt events and the motion change applied by entity-motion and explosion packets.
public final class ModernKnockback implements G2mKnockback {
    private static final String HURT = "knockback.hurt";
    private static final String MOTION = "knockback.motion";
    private static final String EXPLOSION = "knockback.explosion";
    private static final String PACKET = "net/minecraft/network/protocol/game/Clientbound";
    private static final String HANDLER = "net/minecraft/client/multiplayer/ClientPacketListener#";
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private static final String VECTOR = "net/minecraft/world/phys/Vec3";
    private final Supplier<?> player;
    private final ClientThread thread;
    /**
     * motion reads the player's Vec3 delta movement and x, y, z read its fields. entityId and
     * packetId let a motion packet be matched to the local player.
     */
    private final MethodHandle motion, x, y, z, packetId, entityId;
    private Listener listener;
    /**
     * Snapshot left by begin for finish to use: the player, the packet being handled and the
     * motion before it. All three are null when nothing is pending.
     */
    private Object actor, packet, before;

    private ModernKnockback(MemberBindings bindings, Supplier<?> player, ClientThread thread) {
        this.player = player;
        this.thread = thread;
        motion = bindings.bind(ENTITY + "getDeltaMovement()L" + VECTOR + ";",
                MemberBindings.Kind.VIRTUAL);
        entityId = bindings.bind(ENTITY + "getId()I", MemberBindings.Kind.VIRTUAL);
        packetId = bindings.bind(PACKET + "SetEntityMotionPacket#id",
                MemberBindings.Kind.GET);
        x = bindings.bind(VECTOR + "#x", MemberBindings.Kind.GET);
        y = bindings.bind(VECTOR + "#y", MemberBindings.Kind.GET);
        z = bindings.bind(VECTOR + "#z", MemberBindings.Kind.GET);
    }

    public static ModernKnockback bind(
            Host host, MemberBindings bindings, Supplier<?> player,
            ClientThread thread, List<HookSpec> hooks) {
        try {
            ModernKnockback port = new ModernKnockback(bindings, player, thread);
            hooks.add(new HookSpec(HURT,
                    "net/minecraft/world/entity/LivingEntity#handleDamageEvent"
                            + "(Lnet/minecraft/world/damagesource/DamageSource;)V",
                    HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(-1), false, (events, args) -> {
                        // A hurt event is reported only on the client thread, with a listener set,
                        // and when args[0] is the current local player by identity.
                        if (thread.isCurrent() && port.listener != null && args[0] == player.get())
                            port.listener.hurt();
                    }));
            // Motion packets are targeted, so they are checked against the player's id and always
            // reported. Explosions are not targeted and are reported only when the motion vector
            // object changes.
            port.observe(hooks, MOTION, "handleSetEntityMotion", "SetEntityMotionPacket", true);
            port.observe(hooks, EXPLOSION, "handleExplosion", "ExplodePacket", false);
            return port;
        } catch (UnresolvedSymbolException missing) {
            host.log("Knockback Trainer unavailable", missing);
            return null;
        }
    }

    private void observe(List<HookSpec> hooks, String id, String method, String type, boolean targeted) {
        // Example: method "handleExplosion" with type "ExplodePacket" gives
        // ClientPacketListener#handleExplosion(Lnet/minecraft/network/protocol/game/ClientboundExplodePacket;)V.
        String symbol = HANDLER + method + "(L" + PACKET + type + ";)V";
        hooks.add(new HookSpec(id + ".before", symbol, HookSpec.Site.ENTRY,
                1, List.of(0), false, (events, args) -> begin(args[0], targeted)));
        hooks.add(new HookSpec(id + ".after", symbol, HookSpec.Site.LAST_NORMAL_RETURN,
                1, List.of(0), false, (events, args) -> finish(args[0], targeted)));
    }

    private void begin(Object incoming, boolean targeted) {
        if (!thread.isCurrent() || listener == null) return;
        // Clearing first discards any earlier snapshot that finish never used, so it cannot be
        // paired with this packet.
        clear();
        Object local = player.get();
        // For targeted packets the ids are compared with equals on the boxed results. A packet for
        // another entity records nothing, so finish ignores it.
        if (local == null || (targeted && !MemberBindings.call(entityId, local)
                .equals(MemberBindings.call(packetId, incoming)))) return;
        before = MemberBindings.call(motion, local);
        actor = local;
        packet = incoming;
    }

    private void finish(Object incoming, boolean targeted) {
        // finish accepts only the packet instance recorded by begin. A skipped or mismatched
        // packet leaves packet null or different, and the return is ignored.
        if (!thread.isCurrent() || packet != incoming) return;
        Object previous = before;
        Object local = actor;
        // The snapshot is cleared before reporting, so it is reset even if the listener throws.
        clear();
        if (listener == null || player.get() != local) return;
        Object after = MemberBindings.call(motion, local);
        // Vectors are compared by reference, so an explosion whose handler left the same Vec3 in
        // place reports nothing. Example: before (0.1, 0, 0) and after (0.5, 0.4, -0.2) gives
        // motion(0.4, 0.4, -0.2).
        if (targeted || previous != after) listener.motion(
                delta(x, previous, after), delta(y, previous, after), delta(z, previous, after));
    }

    private static double delta(MethodHandle axis, Object previous, Object after) {
        return (double) MemberBindings.call(axis, after) - (double) MemberBindings.call(axis, previous);
    }

    @Override public boolean available(HookInstaller hooks) {
        // Requires all five hooks: hurt plus before and after for both packet handlers. A missing
        // return hook would leave begin's snapshot unused.
        return hooks.active(HURT) && hooks.active(MOTION + ".before")
                && hooks.active(MOTION + ".after") && hooks.active(EXPLOSION + ".before")
                && hooks.active(EXPLOSION + ".after");
    }

    private void clear() {
        before = packet = actor = null;
    }

    @Override public void listen(Listener value) {
        // Any pending snapshot is dropped, so a packet started under the previous listener is not
        // reported to the new one.
        clear();
        listener = value;
    }
}

/*
 * Names what the crosshair points at, for the block info overlay. target reads the client's hit
 * result: a block hit gives the display name of the block state at the hit position in the current
 * level, an entity hit the entity's display name. Misses, air, entities invisible to the local
 * player and a missing level or local player give null.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.CrosshairTargetAccess;

/** The block or entity under the crosshair. */
public final class ModernWaila implements CrosshairTargetAccess {
    private static final String STATE = "net/minecraft/world/level/block/state/";
    private static final String COMPONENT = "Lnet/minecraft/network/chat/";

    private final Object client;
    private final Supplier<?> level;
    private final Supplier<?> player;
    private final MethodHandle hit, kind, blockKind, entityKind, position, state, air, block, blockName;
    private final MethodHandle entity, invisible, entityName, plain;

    /** Returns null, after logging, when a member cannot be resolved. */
    public static ModernWaila bind(Host host, MemberBindings bindings, Object client, Supplier<?> level,
                                   Supplier<?> player) {
        try {
            return new ModernWaila(bindings, client, level, player);
        } catch (UnresolvedSymbolException missing) {
            host.log("WAILA unavailable", missing);
            return null;
        }
    }

    ModernWaila(MemberBindings bindings, Object client, Supplier<?> level, Supplier<?> player) {
        this.client = client;
        this.level = level;
        this.player = player;
        hit = bindings.bind("net/minecraft/client/Minecraft#hitResult", MemberBindings.Kind.GET);
        kind = bindings.bind("net/minecraft/world/phys/HitResult#getType()Lnet/minecraft/world/phys/HitResult$Type;",
                MemberBindings.Kind.VIRTUAL);
        blockKind = bindings.bind("net/minecraft/world/phys/HitResult$Type#BLOCK", MemberBindings.Kind.GET_STATIC);
        entityKind = bindings.bind("net/minecraft/world/phys/HitResult$Type#ENTITY", MemberBindings.Kind.GET_STATIC);
        position = bindings.bind("net/minecraft/world/phys/BlockHitResult#getBlockPos()Lnet/minecraft/core/BlockPos;",
                MemberBindings.Kind.VIRTUAL);
        state = bindings.bind("net/minecraft/world/level/Level#getBlockState(Lnet/minecraft/core/BlockPos;)L"
                + STATE + "BlockState;", MemberBindings.Kind.VIRTUAL);
        air = bindings.bind(STATE + "BlockBehaviour$BlockStateBase#isAir()Z", MemberBindings.Kind.VIRTUAL);
        block = bindings.bind(STATE + "BlockBehaviour$BlockStateBase#getBlock()"
                + "Lnet/minecraft/world/level/block/Block;", MemberBindings.Kind.VIRTUAL);
        blockName = bindings.bind("net/minecraft/world/level/block/Block#getName()" + COMPONENT
                + "MutableComponent;", MemberBindings.Kind.VIRTUAL);
        entity = bindings.bind("net/minecraft/world/phys/EntityHitResult#getEntity()Lnet/minecraft/world/entity/Entity;",
                MemberBindings.Kind.VIRTUAL);
        invisible = bindings.bind("net/minecraft/world/entity/Entity#isInvisibleTo("
                + "Lnet/minecraft/world/entity/player/Player;)Z", MemberBindings.Kind.VIRTUAL);
        entityName = bindings.bind("net/minecraft/world/entity/Entity#getDisplayName()" + COMPONENT
                + "Component;", MemberBindings.Kind.VIRTUAL);
        plain = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
    }

    @Override public String target() {
        Object world = level.get(), owner = player.get();
        Object result = MemberBindings.call(hit, client);
        if (world == null || owner == null || result == null) return null;
        // Hit kinds are compared by identity with the bound enum constants.
        Object type = MemberBindings.call(kind, result);
        if (type == MemberBindings.call(entityKind)) {
            Object target = MemberBindings.call(entity, result);
            if (target == null || (boolean) MemberBindings.call(invisible, target, owner)) return null;
            return (String) MemberBindings.call(plain, MemberBindings.call(entityName, target));
        }
        if (type != MemberBindings.call(blockKind)) return null;
        Object found = MemberBindings.call(state, world, MemberBindings.call(position, result));
        // The hit result can outlive the block it names, for example right after the block broke.
        if ((boolean) MemberBindings.call(air, found)) return null;
        return (String) MemberBindings.call(plain, MemberBindings.call(blockName, MemberBindings.call(block, found)));
    }
}

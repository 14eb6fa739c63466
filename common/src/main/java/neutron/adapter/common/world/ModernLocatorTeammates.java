/*
 * Reports, through one visitor.marker call each, the positions of teammates the local player can
 * currently see. Nothing is reported when there is no level or local player, or when the local
 * player is spectating or has no team. Another player counts only if it has the same team object,
 * is alive, is not spectating or invisible to the local player, passes shouldRender from the local
 * player's position, and is in the local player's line of sight. All positions are interpolated
 * with the given partial tick.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.LocatorTeammates;

public final class ModernLocatorTeammates implements LocatorTeammates
{
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private static final String VECTOR = "net/minecraft/world/phys/Vec3";

    private final Supplier<?> level;
    private final Supplier<?> player;
    private final MethodHandle players;
    private final MethodHandle team, alive, spectator, invisible;
    private final MethodHandle range, sight, position;
    private final MethodHandle x, y, z;

    public static ModernLocatorTeammates bind(
        Host host, MemberBindings bindings, Supplier<?> level, Supplier<?> player
    )
    {
        // Returns null after logging when a member cannot be bound, so callers must treat the
        // feature as absent.
        try { return new ModernLocatorTeammates(host.releaseId(), bindings, level, player); }
        catch (UnresolvedSymbolException missing)
        {
            host.log("Locator Bar teammates unavailable", missing);
            return null;
        }
    }

    private ModernLocatorTeammates(
        String release, MemberBindings b, Supplier<?> level, Supplier<?> player
    )
    {
        this.level = level;
        this.player = player;
        players = b.bind(
            "net/minecraft/client/multiplayer/ClientLevel#players()Ljava/util/List;",
            MemberBindings.Kind.VIRTUAL
        );
        // 1.20.1 declares getTeam as returning Team and later releases as returning PlayerTeam;
        // the descriptor must match for the bind to succeed.
        String teamType = release.equals("1.20.1") ? "Team;" : "PlayerTeam;";
        team = b.bind(ENTITY + "getTeam()Lnet/minecraft/world/scores/" + teamType, MemberBindings.Kind.VIRTUAL);
        alive = b.bind(ENTITY + "isAlive()Z", MemberBindings.Kind.VIRTUAL);
        spectator = b.bind(ENTITY + "isSpectator()Z", MemberBindings.Kind.VIRTUAL);
        invisible = b.bind(ENTITY + "isInvisibleTo(Lnet/minecraft/world/entity/player/Player;)Z", MemberBindings.Kind.VIRTUAL);
        range = b.bind(ENTITY + "shouldRender(DDD)Z", MemberBindings.Kind.VIRTUAL);
        sight = b.bind("net/minecraft/world/entity/LivingEntity#hasLineOfSight(Lnet/minecraft/world/entity/Entity;)Z", MemberBindings.Kind.VIRTUAL);
        position = b.bind(ENTITY + "getPosition(F)L" + VECTOR + ";", MemberBindings.Kind.VIRTUAL);
        x = b.bind(VECTOR + "#x", MemberBindings.Kind.GET);
        y = b.bind(VECTOR + "#y", MemberBindings.Kind.GET);
        z = b.bind(VECTOR + "#z", MemberBindings.Kind.GET);
    }

    @Override public void visible(float partial, Visitor visitor)
    {
        Object world = level.get(), local = player.get();
        if (world == null || local == null || (boolean) MemberBindings.call(spectator, local)) return;
        Object ownTeam = MemberBindings.call(team, local);
        if (ownTeam == null) return;
        // The local player's interpolated position serves as the camera point passed to
        // shouldRender.
        Object origin = MemberBindings.call(position, local, partial);
        double cameraX = (double) MemberBindings.call(x, origin);
        double cameraY = (double) MemberBindings.call(y, origin);
        double cameraZ = (double) MemberBindings.call(z, origin);
        for (Object other : (List<?>) MemberBindings.call(players, world))
        {
            // Team membership is compared by identity. The line-of-sight check runs last, from the
            // local player toward the other, and is reached only by players that passed every
            // other check.
            if (other == local || MemberBindings.call(team, other) != ownTeam
                || !(boolean) MemberBindings.call(alive, other)
                || (boolean) MemberBindings.call(spectator, other)
                || (boolean) MemberBindings.call(invisible, other, local)
                || !(boolean) MemberBindings.call(range, other, cameraX, cameraY, cameraZ)
                || !(boolean) MemberBindings.call(sight, local, other)) continue;
            Object pose = MemberBindings.call(position, other, partial);
            visitor.marker(
                (double) MemberBindings.call(x, pose),
                (double) MemberBindings.call(y, pose),
                (double) MemberBindings.call(z, pose)
            );
        }
    }
}

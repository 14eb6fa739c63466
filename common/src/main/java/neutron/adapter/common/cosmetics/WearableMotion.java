/*
 * Builds the wearable Pose for a player: per axis it measures the cloak position against the
 * interpolated entity position, rotates the horizontal offset by the interpolated body yaw and
 * scales by 16. On 1.20.1 and 1.21.4 the cloak comes from Player fields; later releases read the
 * player's ClientAvatarState, fetched once per pose call and passed to every axis.
 */
package neutron.adapter.common.cosmetics;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.port.PlayerWearables;

final class WearableMotion {
  private final Displacement x;
  private final Displacement y;
  private final Displacement z;
  private final MethodHandle avatarState;
  private final MethodHandle previousYaw;
  private final MethodHandle bodyYaw;

  WearableMotion(MemberBindings b, String release) {
    // avatarState must be assigned before the displacement calls below, because displacement picks
    // its cloak source by testing it.
    var playerFields = release.equals("1.20.1") || release.equals("1.21.4");
    avatarState = playerFields ? null
        : b.bind("net/minecraft/client/player/AbstractClientPlayer#avatarState()"
            + "Lnet/minecraft/client/entity/ClientAvatarState;",
            MemberBindings.Kind.VIRTUAL);
    var living = "net/minecraft/world/entity/LivingEntity#";
    previousYaw = b.bind(living + "yBodyRotO", MemberBindings.Kind.GET);
    bodyYaw = b.bind(living + "yBodyRot", MemberBindings.Kind.GET);
    x = displacement(b, "x", "X");
    y = displacement(b, "y", "Y");
    z = displacement(b, "z", "Z");
  }

  // Cloak position relative to the interpolated entity position on one axis.
  private Displacement displacement(MemberBindings b, String axis, String upper) {
    var entity = "net/minecraft/world/entity/Entity#";
    var previous = b.bind(entity + axis + "o", MemberBindings.Kind.GET);
    var current = b.bind(entity + "get" + upper + "()D", MemberBindings.Kind.VIRTUAL);
    Coordinate chase;
    if (avatarState == null) {
      var field = "net/minecraft/world/entity/player/Player#" + axis + "Cloak";
      var from = b.bind(field + "O", MemberBindings.Kind.GET);
      var to = b.bind(field, MemberBindings.Kind.GET);
      // This form interpolates the previous and current cloak fields itself; the state it gets is
      // the player, since pose passes the player when avatarState is null.
      chase = (player, t) -> lerp((double) from.invoke(player), (double) to.invoke(player), t);
    } else {
      var chased = b.bind("net/minecraft/client/entity/ClientAvatarState#getInterpolatedCloak"
          + upper + "(F)D", MemberBindings.Kind.VIRTUAL);
      chase = (state, t) -> (double) chased.invoke(state, t);
    }
    return (player, state, t) ->
        chase.at(state, t) - lerp((double) previous.invoke(player), (double) current.invoke(player), t);
  }

  PlayerWearables.Pose pose(Object player, float partial, boolean crouching, boolean blocking,
      boolean leftArm, boolean wings, double time, float speed) {
    // NaN and infinite partials become 0; others are clamped to [0, 1].
    var t = Float.isFinite(partial) ? Math.max(0.0F, Math.min(1.0F, partial)) : 0.0F;
    try {
      var state = avatarState == null ? player : avatarState.invoke(player);
      var sideways = x.at(player, state, t);
      var forward = z.at(player, state, t);
      double previous = (float) previousYaw.invoke(player);
      // IEEEremainder takes the short way round: previous 350 and current 10 give -340, reduced to
      // 20, so at t = 0.5 the yaw is 360 rather than 180.
      var turn = Math.toRadians(previous + t * Math.IEEEremainder(
          (float) bodyYaw.invoke(player) - previous, 360.0));
      var sin = Math.sin(turn);
      var cos = Math.cos(turn);
      // The two horizontal values rotate the (sideways, forward) offset by the yaw; the vertical
      // value is the y displacement, unrotated.
      return new PlayerWearables.Pose(
          crouching, blocking, leftArm, wings, time, speed,
          (float) ((sideways * sin - forward * cos) * 16.0),
          (float) ((-sideways * cos - forward * sin) * 16.0),
          (float) (y.at(player, state, t) * 16.0));
    } catch (RuntimeException | Error error) {
      throw error;
    } catch (Throwable error) {
      throw new IllegalStateException(error);
    }
  }

  private interface Displacement {
    double at(Object player, Object state, float partial) throws Throwable;
  }

  private interface Coordinate {
    double at(Object state, float partial) throws Throwable;
  }

  private static double lerp(double from, double to, float t) {
    return from + (to - from) * t;
  }
}

/*
 * Builds a positional-audio pose from the player entity through six bound getters: the position at
 * eye height, plus front and top unit vectors taken from yaw and pitch.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.function.Supplier;

import neutron.spi.port.G2mMumblePose;

/** Reports the player's eye position and orientation; no camera pose or remote address. */
public final class MumblePosePort implements G2mMumblePose {
  private static final String ENTITY = "net/minecraft/world/entity/Entity#";

  private final Supplier<Object> player;
  private final MethodHandle x;
  private final MethodHandle y;
  private final MethodHandle z;
  private final MethodHandle eyeHeight;
  private final MethodHandle yaw;
  private final MethodHandle pitch;

  public MumblePosePort(MemberBindings bindings, Supplier<Object> player) {
    this.player = player;
    x = bindings.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
    y = bindings.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
    z = bindings.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
    eyeHeight = bindings.bind(ENTITY + "getEyeHeight()F", MemberBindings.Kind.VIRTUAL);
    yaw = bindings.bind(ENTITY + "getYRot()F", MemberBindings.Kind.VIRTUAL);
    pitch = bindings.bind(ENTITY + "getXRot()F", MemberBindings.Kind.VIRTUAL);
  }

  @Override public Pose avatar() {
    Object entity = player.get();
    // No player entity means no pose.
    if (entity == null) return null;
    try {
      double heading = Math.toRadians((float) yaw.invoke(entity));
      double tilt = Math.toRadians((float) pitch.invoke(entity));
      double sinYaw = Math.sin(heading);
      double cosYaw = Math.cos(heading);
      double sinPitch = Math.sin(tilt);
      double cosPitch = Math.cos(tilt);
      // Front is (-sin yaw cos pitch, -sin pitch, cos yaw cos pitch), and top is perpendicular to
      // it: (-sin yaw sin pitch, cos pitch, cos yaw sin pitch). Yaw 0 and pitch 0 give front
      // (0,0,1) and top (0,1,0); yaw 90 gives front (-1,0,0).
      return new Pose(
          (double) x.invoke(entity),
          (double) y.invoke(entity) + (float) eyeHeight.invoke(entity),
          (double) z.invoke(entity),
          -sinYaw * cosPitch,
          -sinPitch,
          cosYaw * cosPitch,
          -sinYaw * sinPitch,
          cosPitch,
          cosYaw * sinPitch);
    } catch (Throwable error) {
      // invoke declares Throwable. invocationFailure throws Errors itself and returns unchecked
      // exceptions to be thrown here.
      throw MemberBindings.invocationFailure(error);
    }
  }

  @Override public Pose camera() { return null; }
  @Override public String remoteAddress() { return null; }
}

/*
 * Drives the client camera during replay playback through reflection, in one of two ways. follow
 * points the view at a recorded player. apply instead spawns and moves an armor stand carrier from
 * each pose. Before taking over, both modes call restore, so at most one of carrier and followed
 * is set. Both also record the previous camera entity and the level, and apply also records the
 * field of view. restore puts these back only if nothing else has changed them since. hideHud
 * works separately: it hides the HUD through the Gui's hud object when the protocol is 776 or
 * higher, and through the hideGui option otherwise.
 */
package neutron.adapter.common.replay.play;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import neutron.spi.port.ReplayCamera;

/** Owned carrier avoids mutating the source camera. */
final class PlaybackCamera {
  private static final String ENTITY = "net/minecraft/world/entity/Entity";
  private static final String STAND = "net/minecraft/world/entity/decoration/ArmorStand";
  private static final String OPTION = "net/minecraft/client/OptionInstance";
  private final ReplayBindings b;
  private final Object mc;
  /**
   * world is the level active at takeover, and previousView is the camera entity before takeover.
   * carrier is the stand this class created, and followed is the player being followed.
   */
  private Object world, carrier, previousView, followed;
  /**
   * originalFov is captured only when a carrier is created. appliedFov is the last value this
   * class wrote. Both are null after restore, and both stay null while following.
   */
  private Integer originalFov, appliedFov;
  /**
   * Eye height of the previous view minus that of the carrier. apply adds it to y and pose
   * subtracts it, so poses use the previous view's eye level.
   */
  private double heightOffset;
  private final boolean separateHud;

  /**
   * Idempotent: a repeated hide is ignored while hiddenOwner is set. If the user had already
   * hidden the HUD, originalHidden is true, so nothing is toggled now and unhiding later leaves it
   * hidden.
   */
  void hideHud(boolean hidden) throws Exception {
    if (hidden && hiddenOwner == null) {
      Object owner =
          separateHud
              ? b.field(
                  "net/minecraft/client/gui/Gui#hud",
                  b.field("net/minecraft/client/Minecraft#gui", mc))
              : b.field("net/minecraft/client/Minecraft#options", mc);
      originalHidden = isHidden(owner);
      if (!originalHidden) changeHidden(owner, true);
      hiddenOwner = owner;
    } else if (!hidden && hiddenOwner != null) {
      // Reverts only a hide that this class made and only while it is still in effect, so a HUD
      // the user shows again in the meantime is left alone.
      if (isHidden(hiddenOwner) && !originalHidden) changeHidden(hiddenOwner, false);
      hiddenOwner = null;
    }
  }

  private boolean isHidden(Object owner) throws Exception {
    return separateHud
        ? (Boolean) b.call(HUD + "#isHidden()Z", owner)
        : b.memberField("net/minecraft/client/Options#hideGui").getBoolean(owner);
  }

  private void changeHidden(Object owner, boolean hidden) throws Exception {
    // The separate HUD can only be toggled, so the hidden argument is ignored in that case;
    // callers must check isHidden first so the toggle moves the state the intended way.
    if (separateHud) b.call(HUD + "#toggle()V", owner);
    else b.memberField("net/minecraft/client/Options#hideGui").setBoolean(owner, hidden);
  }

  private static final String HUD = "net/minecraft/client/gui/Hud";
  private Object hiddenOwner;
  private boolean originalHidden;

  PlaybackCamera(ReplayBindings b, Object mc, int protocol) {
    this.b = b;
    this.mc = mc;
    separateHud = protocol >= 776;
  }

  private Object view() throws Exception {
    return b.call(
        "net/minecraft/client/Minecraft#getCameraEntity()Lnet/minecraft/world/entity/Entity;", mc);
  }

  private void view(Object entity) throws Exception {
    b.call(
        "net/minecraft/client/Minecraft#setCameraEntity(Lnet/minecraft/world/entity/Entity;)V",
        mc,
        entity);
  }

  /**
   * Reads the options object each time rather than caching it.
   */
  private Object fovOption() throws Exception {
    return b.call(
        "net/minecraft/client/Options#fov()Lnet/minecraft/client/OptionInstance;",
        b.field("net/minecraft/client/Minecraft#options", mc));
  }

  private int fov() throws Exception {
    return (Integer) b.call("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;", fovOption());
  }

  private void fov(int value) throws Exception {
    b.call("net/minecraft/client/OptionInstance#set(Ljava/lang/Object;)V", fovOption(), value);
  }

  /**
   * Pose of the current camera entity; this throws IllegalStateException when there is none.
   */
  ReplayCamera.Pose pose() throws Exception {
    return pose(view());
  }

  ReplayCamera.Pose playerPose() throws Exception {
    return pose(b.field("net/minecraft/client/Minecraft#player", mc));
  }

  /**
   * The LinkedHashMap keeps the level's player order; if two players share a UUID, the later name
   * overwrites the earlier one but the key keeps its first position.
   */
  Map<UUID, String> players() throws Exception {
    Map<UUID, String> names = new LinkedHashMap<>();
    for (Object actor : actors()) {
      Object component =
          b.call("net/minecraft/world/entity/Entity#getName()Lnet/minecraft/network/chat/Component;", actor);
      String name =
          (String) b.call("net/minecraft/network/chat/Component#getString()Ljava/lang/String;", component);
      names.put(id(actor), name);
    }
    return names;
  }

  private UUID id(Object actor) throws Exception {
    return (UUID) b.call("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;", actor);
  }

  private List<?> actors() throws Exception {
    Object level = b.field("net/minecraft/client/Minecraft#level", mc);
    return (List<?>)
        b.call("net/minecraft/client/multiplayer/ClientLevel#players()Ljava/util/List;", level);
  }

  /**
   * Retakes the view only when switching to a new player or when something else has moved the
   * camera away; restore runs first, so any carrier and its field of view are reverted. An id that
   * is not found also restores and returns false.
   */
  boolean follow(UUID id) throws Exception {
    for (Object actor : actors()) {
      if (!id.equals(id(actor))) continue;
      if (actor != followed || view() != followed) {
        restore();
        previousView = view();
        world = b.field("net/minecraft/client/Minecraft#level", mc);
        followed = actor;
        view(actor);
      }
      return true;
    }
    restore();
    return false;
  }

  /**
   * The offset is subtracted only for the carrier, which undoes apply's lift. For example, with
   * eye heights of 1.62 and e, a pose y of 64 puts the stand at 64 + 1.62 − e and reads back as
   * 64.
   */
  private ReplayCamera.Pose pose(Object actor) throws Exception {
    if (actor == null) throw new IllegalStateException("Missing offline replay camera");
    return new ReplayCamera.Pose(
        (Double) b.call(ENTITY + "#getX()D", actor),
        (Double) b.call(ENTITY + "#getY()D", actor)
            - (actor == carrier ? heightOffset : 0d),
        (Double) b.call(ENTITY + "#getZ()D", actor),
        (Float) b.call(ENTITY + "#getYRot()F", actor),
        (Float) b.call(ENTITY + "#getXRot()F", actor),
        fov());
  }

  /**
   * Does nothing without a level. The carrier is rebuilt when the level changed, the camera left
   * the carrier, or no carrier exists. If there is no camera to return to, it restores and stops
   * without creating a carrier.
   */
  void apply(ReplayCamera.Pose p) throws Exception {
    Object currentWorld = b.field("net/minecraft/client/Minecraft#level", mc);
    if (currentWorld == null) return;
    if (world != currentWorld || view() != carrier || carrier == null) {
      restore();
      previousView = view();
      if (previousView == null) return;
      carrier =
          b.construct(STAND, "(Lnet/minecraft/world/level/Level;DDD)V", currentWorld, p.x, p.y, p.z);
      world = currentWorld;
      heightOffset = (Float) b.call(ENTITY + "#getEyeHeight()F", previousView)
          - (Float) b.call(ENTITY + "#getEyeHeight()F", carrier);
      // Captured before this class writes any field of view, so restore can return to the user's
      // value.
      originalFov = fov();
    }
    b.call(ENTITY + "#setPos(DDD)V", carrier, p.x, p.y + heightOffset, p.z);
    b.call(ENTITY + "#setYRot(F)V", carrier, p.yaw);
    // Pitch is clamped to −90..90 degrees.
    b.call(ENTITY + "#setXRot(F)V", carrier, Math.max(-90f, Math.min(90f, p.pitch)));
    // Copies the new position and rotation into the previous-tick values, so rendering between
    // ticks does not interpolate from the last pose.
    b.call(ENTITY + "#setOldPosAndRot()V", carrier);
    if (view() != carrier) view(carrier);
    // Field of view is rounded and clamped to 30..110, so 25.4 becomes 30 and 72.6 becomes 73. The
    // option is written only when that value changes.
    int desired = Math.max(30, Math.min(110, Math.round(p.fov)));
    if (appliedFov == null || appliedFov != desired) {
      fov(desired);
      appliedFov = desired;
    }
  }

  /**
   * Returns the camera only if it is still the owned entity in the same level, and resets the
   * field of view only if no one has changed it since. All state is always cleared, so the next
   * follow or apply starts a fresh takeover.
   */
  void restore() throws Exception {
    if (carrier == null && followed == null) return;
    Object ownedView = carrier != null ? carrier : followed;
    if (view() == ownedView && b.field("net/minecraft/client/Minecraft#level", mc) == world)
      view(previousView);
    if (appliedFov != null && fov() == appliedFov) fov(originalFov);
    carrier = null;
    followed = null;
    previousView = null;
    world = null;
    originalFov = null;
    appliedFov = null;
  }
}

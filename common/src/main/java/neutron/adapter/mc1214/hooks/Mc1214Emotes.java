/*
 * Adds emote offsets to the client's player model by adding to head, arm and leg rotations after
 * the model's own pose setup. The extraction hook records which entity filled each render state.
 * The setupAnim hook looks that record up and checks that the entity id still matches the state
 * id. It then adds either the local sampler's pose or the badge provider's pose for a remote
 * player. capture() decides whether the local player may start an emote and hands out an epoch
 * token, which invalidate() replaces when the user object changes or a screen opens while
 * sampling.
 */
package neutron.adapter.mc1214.hooks;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MemberBindings.Kind;
import neutron.adapter.common.cosmetics.v2.WearableLayer1214;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.mc1214.game.Mc1214Game;
import neutron.spi.Keys;
import neutron.spi.port.LocalEmotes;

final class Mc1214Emotes implements LocalEmotes {
  static final String EXTRACT = "remote-emote-actor";
  static final String EVENT = "local-player-pose";
  private static final String MC = "net/minecraft/client/Minecraft#";
  private static final String ENTITY = "net/minecraft/world/entity/Entity#";
  private static final String KEY = "net/minecraft/client/KeyMapping#";
  private static final String MODEL = "net/minecraft/client/model/HumanoidModel#";
  private static final String PART = "net/minecraft/client/model/geom/ModelPart#";
  private static final String STATE = "net/minecraft/client/renderer/entity/state/PlayerRenderState";

  private final Mc1214Game game;
  private final ModernInput input;
  private final MethodHandle camera, user, focused, options, id, stateId, alive, spectator,
      sleeping, vehicle, x, y, z, down, matches, matchesMouse;
  private final MethodHandle head, leftArm, rightArm, leftLeg, rightLeg, pitch, setPitch, roll, setRoll;
  private final List<MethodHandle> movement;
  private final EmoteRenderActors actors = new EmoteRenderActors();
  private boolean extractionInstalled;
  private ProviderBadges badges;
  private Supplier<Pose> sampler;
  /**
   * epoch is an identity token copied into each Origin; invalidate swaps in a fresh object so
   * Origins built before and after it differ; lastUser is compared by reference only.
   */
  private Object epoch = new Object(), lastUser;

  Mc1214Emotes(MemberBindings bindings, Mc1214Game game, ModernInput input) {
    this.game = game;
    this.input = input;
    camera = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;", Kind.VIRTUAL);
    user = bindings.bind(MC + "getUser()Lnet/minecraft/client/User;", Kind.VIRTUAL);
    focused = bindings.bind(MC + "isWindowActive()Z", Kind.VIRTUAL);
    options = bindings.bind(MC + "options", Kind.GET);
    id = bindings.bind(ENTITY + "getId()I", Kind.VIRTUAL);
    stateId = bindings.bind(STATE + "#id", Kind.GET);
    alive = bindings.bind(ENTITY + "isAlive()Z", Kind.VIRTUAL);
    spectator = bindings.bind(ENTITY + "isSpectator()Z", Kind.VIRTUAL);
    sleeping = bindings.bind(
        "net/minecraft/world/entity/LivingEntity#isSleeping()Z", Kind.VIRTUAL);
    vehicle = bindings.bind(ENTITY + "getVehicle()Lnet/minecraft/world/entity/Entity;", Kind.VIRTUAL);
    x = bindings.bind(ENTITY + "getX()D", Kind.VIRTUAL);
    y = bindings.bind(ENTITY + "getY()D", Kind.VIRTUAL);
    z = bindings.bind(ENTITY + "getZ()D", Kind.VIRTUAL);
    // Getters for the five movement key bindings in the options object; both capture and movement
    // walk this list.
    movement = List.of("keyUp", "keyDown", "keyLeft", "keyRight", "keyJump").stream()
        .map(name -> bindings.bind("net/minecraft/client/Options#" + name, Kind.GET)).toList();
    down = bindings.bind(KEY + "isDown()Z", Kind.VIRTUAL);
    matches = bindings.bind(KEY + "matches(II)Z", Kind.VIRTUAL);
    matchesMouse = bindings.bind(KEY + "matchesMouse(I)Z", Kind.VIRTUAL);
    head = bindings.bind(MODEL + "head", Kind.GET);
    leftArm = bindings.bind(MODEL + "leftArm", Kind.GET);
    rightArm = bindings.bind(MODEL + "rightArm", Kind.GET);
    leftLeg = bindings.bind(MODEL + "leftLeg", Kind.GET);
    rightLeg = bindings.bind(MODEL + "rightLeg", Kind.GET);
    pitch = bindings.bind(PART + "xRot", Kind.GET);
    setPitch = bindings.bind(PART + "xRot", Kind.SET);
    roll = bindings.bind(PART + "zRot", Kind.GET);
    setRoll = bindings.bind(PART + "zRot", Kind.SET);
  }

  void bindBadges(ProviderBadges badges) { this.badges = badges; }
  void extractionInstalled(boolean value) { extractionInstalled = value; }

  void invalidate() {
    epoch = new Object();
    actors.clear();
  }

  @Override
  public void remoteEnabled(boolean enabled) { actors.enabled(enabled); }

  HookSpec remoteHook(MemberBindings bindings) {
    MethodHandle invisible = bindings.bind(
        "net/minecraft/client/renderer/entity/state/EntityRenderState#isInvisible",
        Kind.GET);
    MethodHandle spectatorState = bindings.bind(STATE + "#isSpectator", Kind.GET);
    return new HookSpec(EXTRACT, WearableLayer1214.EXTRACT_RETURN,
        HookSpec.Site.NORMAL_RETURNS, 1, List.of(0, 1), false, (events, values) -> {
          Object entity = values[0], state = values[1];
          // The old record is always dropped first so a reused state object never keeps a stale
          // actor, even when capture is then skipped.
          actors.remove(state);
          if (!actors.enabled()) return;
          // The local player is stored without an identity, which later routes apply to the
          // sampler instead of the badge provider.
          if (entity == game.player()) {
            actors.captureLocal(state, entity);
            return;
          }
          if (badges == null) return;
          try {
            // Invisible or spectator states get no record, so apply draws nothing for them while
            // extraction is installed.
            if ((boolean) invisible.invoke(state) || (boolean) spectatorState.invoke(state)) return;
            // mounted is fixed here from the entity's vehicle at extraction time.
            actors.capture(state, entity, badges.remotePlayer(entity), vehicle.invoke(entity) != null);
          } catch (Throwable failure) {
            throw propagate(failure);
          }
        });
  }

  @Override
  public Origin capture() {
    Object player = game.player(), minecraft = game.minecraft();
    try {
      // No origin unless the local player is the camera entity, the window has focus, and the
      // player is alive, not spectating and not sleeping.
      if (player == null || player != camera.invoke(minecraft) || !(boolean) focused.invoke(minecraft)
          || !(boolean) alive.invoke(player) || (boolean) spectator.invoke(player)
          || (boolean) sleeping.invoke(player)) return null;
      Object settings = options.invoke(minecraft);
      // No origin while any movement key is held.
      for (MethodHandle field : movement) if ((boolean) down.invoke(field.invoke(settings))) return null;
      // A different User object means a session change, so the epoch and all actor records are
      // renewed before the Origin is built.
      Object refreshed = user.invoke(minecraft);
      if (refreshed != lastUser) {
        invalidate();
        lastUser = refreshed;
      }
      return new Origin(player, game.level(), epoch, vehicle.invoke(player),
          (double) x.invoke(player), (double) y.invoke(player), (double) z.invoke(player));
    } catch (Throwable failure) {
      throw propagate(failure);
    }
  }

  @Override
  public boolean movement(int bindingId) {
    // Mouse bindings map to a button number and keyboard bindings to a native key; an unmapped key
    // becomes -1 and answers false without reading options.
    boolean mouse = Keys.isMouse(bindingId);
    int code = mouse ? Keys.mouseButton(bindingId) : input.nativeKey(bindingId).orElse(-1);
    if (code < 0) return false;
    try {
      Object settings = options.invoke(game.minecraft());
      for (MethodHandle field : movement) {
        Object key = field.invoke(settings);
        // Keyboard keys are matched by key code with scancode -1, mouse bindings by button alone.
        if (mouse ? (boolean) matchesMouse.invoke(key, code) : (boolean) matches.invoke(key, code, -1))
          return true;
      }
      return false;
    } catch (Throwable failure) {
      throw propagate(failure);
    }
  }

  @Override
  public void sampler(Supplier<Pose> sampler) { this.sampler = sampler; }

  HookSpec hook() {
    // values[0] from input -1 is passed to apply as the model, and values[1] as the render state.
    return new HookSpec(EVENT, "net/minecraft/client/model/PlayerModel#setupAnim(L" + STATE + ";)V",
        HookSpec.Site.NORMAL_RETURNS, 1, List.of(-1, 0), false,
        (events, values) -> apply(values[0], values[1]));
  }

  HookSpec screenHook() {
    return new HookSpec("local-emote-screen",
        "net/minecraft/client/Minecraft#setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
        HookSpec.Site.ENTRY, 1, List.of(0), false, (events, values) -> {
          // Opening any screen (non-null argument) while a sampler is set invalidates; closing a
          // screen (null) never does.
          if (sampler != null && values[0] != null) invalidate();
        });
  }

  private void apply(Object model, Object state) {
    // Nothing to add when neither local sampling nor remote capture is active.
    if (sampler == null && !actors.enabled()) return;
    Object local = game.player();
    if (local == null) return;
    try {
      EmoteRenderActors.Actor captured = actors.get(state);
      // With extraction installed and remote capture on, a state without a record was skipped at
      // extraction, so nothing is added; otherwise an unrecorded state falls back to the local
      // player.
      if (captured == null && extractionInstalled && actors.enabled()) return;
      // The weak reference may already be cleared, which yields null and ends the call below.
      Object actor = captured == null ? local : captured.actor().get();
      // Guards against a state that now belongs to another entity: the actor's id must equal the
      // id stored in the state.
      if (actor == null || (int) id.invoke(actor) != (int) stateId.invoke(state)) return;
      Pose pose;
      if (captured != null && captured.identity() != null) {
        // A record with an identity is remote; if it points at the local player it is skipped, so
        // the local pose only ever comes from the sampler.
        if (actor == local || badges == null) return;
        pose = badges.emotePose(captured.identity(), actor);
      } else if (actor == local && sampler != null) pose = sampler.get();
      else return;
      // Either source may return null, which adds nothing.
      if (pose == null) return;
      add(head.invoke(model), pitch, setPitch, pose.nod);
      Object left = leftArm.invoke(model), right = rightArm.invoke(model);
      add(left, pitch, setPitch, pose.leftPitch);
      add(right, pitch, setPitch, pose.rightPitch);
      add(left, roll, setRoll, pose.leftRoll);
      add(right, roll, setRoll, pose.rightRoll);
      // Legs are offset only when the record does not say mounted and the actor has no vehicle at
      // draw time.
      if (captured == null || !captured.mounted()) {
        if (vehicle.invoke(actor) == null) {
          add(leftLeg.invoke(model), pitch, setPitch, pose.leftStep);
          add(rightLeg.invoke(model), pitch, setPitch, pose.rightStep);
        }
      }
    } catch (Throwable failure) {
      throw propagate(failure);
    }
  }

  private static void add(Object part,
                          MethodHandle read, MethodHandle write, float delta) throws Throwable {
    // Adds to the current angle instead of overwriting it, so the emote layers on the vanilla
    // pose: xRot 0.3 with delta -0.5 becomes -0.2.
    write.invoke(part, (float) ((float) read.invoke(part) + delta));
  }

  private static RuntimeException propagate(Throwable failure) {
    // Errors are rethrown at once; runtime exceptions are returned for the caller to throw, and
    // checked throwables come back wrapped in IllegalStateException.
    if (failure instanceof Error error) throw error;
    return failure instanceof RuntimeException runtime ? runtime : new IllegalStateException(failure);
  }
}

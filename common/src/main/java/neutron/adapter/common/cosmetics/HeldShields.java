/*
 * Draws an arm-mounted wearable mesh as a held shield while a player blocks with one, using two
 * hooks on the hand and held-item renderers. The constructor binds every game member it needs
 * through MemberBindings, choosing descriptors by host release, and register installs the hooks.
 * The first-person hook samples a mesh on the spot, removes its body placement and draws it in
 * front of the camera. The third-person hook samples from the entity on 1.20.1; on later releases
 * it reads a Frame that extract published for that render state. A Capture turns a mesh plus
 * texture identifiers into a Draw, and failures are logged once until clear.
 */
package neutron.adapter.common.cosmetics;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.Host;
import neutron.spi.port.CosmeticGeometry;

final class HeldShields {
  private static final String R = "net/minecraft/client/renderer/";
  private static final String LIVING = "net/minecraft/world/entity/LivingEntity";
  private static final String ENTITY = "net/minecraft/world/entity/Entity";
  private static final String ARM = "net/minecraft/world/entity/HumanoidArm";
  private static final String HAND = "net/minecraft/world/InteractionHand";
  private static final String ITEM = "net/minecraft/world/item/ItemStack";
  private static final String STACK = "com/mojang/blaze3d/vertex/PoseStack";
  private static final String AXIS = "com/mojang/math/Axis";
  private static final String ITEM_STATE = R + "item/ItemStackRenderState";
  private static final String FIRST_STATE =
      R + "state/level/FirstPersonHandsAndItemsRenderState";
  private static final String PLAYER_STATE = R + "state/level/PlayerRenderState";

  private final Host host;
  private final WearableTextures textures;
  private final Capture capture;
  private final Sample sample;
  /**
   * True only on 1.20.1, where third-person drawing reads the entity directly; buffered adds
   * 1.21.4 and selects the Quaternionf form of mulPose and skips the stack check in drawThird,
   * while extractedHands marks 26.3 and its first-person state arguments.
   */
  private final boolean live;
  private final boolean buffered;
  private final boolean extractedHands;
  private final MethodHandle spectator;
  private final MethodHandle invisible;
  private final MethodHandle blocking;
  private final MethodHandle useItem;
  private final MethodHandle getItem;
  private final MethodHandle empty;
  private final MethodHandle usedHand;
  private final MethodHandle mainArm;
  private final MethodHandle push;
  private final MethodHandle pop;
  private final MethodHandle translate;
  private final MethodHandle scale;
  private final MethodHandle rotate;
  private final MethodHandle quaternion;
  private final MethodHandle emptyState;
  private final MethodHandle scoping;
  private final MethodHandle avatar;
  private final MethodHandle mainState;
  private final MethodHandle offState;
  private final Object shield;
  private final Object left;
  private final Object offHand;
  private final Object xAxis;
  private final Object yAxis;
  /**
   * Draws published per render state by extract and read by the third-person hook on releases
   * after 1.20.1; remove and clear drop entries.
   */
  private final StateSnapshots<Frame> frames = new StateSnapshots<>();
  /**
   * Set after the first logged failure so a broken draw path logs only once; clear resets it.
   */
  private boolean reported;

  HeldShields(Host host, MemberBindings b, WearableTextures textures, Capture capture, Sample sample)
      throws Throwable {
    this.host = host;
    this.textures = textures;
    this.capture = capture;
    this.sample = sample;
    var release = host.releaseId();
    live = release.equals("1.20.1");
    buffered = live || release.equals("1.21.4");
    extractedHands = release.equals("26.3");
    spectator = b.bind(ENTITY + "#isSpectator()Z", MemberBindings.Kind.VIRTUAL);
    invisible = b.bind(ENTITY + "#isInvisible()Z", MemberBindings.Kind.VIRTUAL);
    blocking = b.bind(LIVING + "#isBlocking()Z", MemberBindings.Kind.VIRTUAL);
    useItem = b.bind(LIVING + "#getUseItem()" + ref(ITEM), MemberBindings.Kind.VIRTUAL);
    usedHand = b.bind(LIVING + "#getUsedItemHand()" + ref(HAND), MemberBindings.Kind.VIRTUAL);
    mainArm = b.bind(LIVING + "#getMainArm()" + ref(ARM), MemberBindings.Kind.VIRTUAL);
    getItem = b.bind(ITEM + "#getItem()Lnet/minecraft/world/item/Item;",
        MemberBindings.Kind.VIRTUAL);
    empty = b.bind(ITEM + "#isEmpty()Z", MemberBindings.Kind.VIRTUAL);
    // Static values are read once here, so isShield, usedArm and drawThird can compare them with
    // ==.
    shield = b.bind("net/minecraft/world/item/Items#SHIELD", MemberBindings.Kind.GET_STATIC).invoke();
    left = b.bind("net/minecraft/world/entity/HumanoidArm#LEFT", MemberBindings.Kind.GET_STATIC)
        .invoke();
    offHand = b.bind("net/minecraft/world/InteractionHand#OFF_HAND", MemberBindings.Kind.GET_STATIC)
        .invoke();
    push = b.bind(STACK + "#pushPose()V", MemberBindings.Kind.VIRTUAL);
    pop = b.bind(STACK + "#popPose()V", MemberBindings.Kind.VIRTUAL);
    translate = b.bind(STACK + "#translate(FFF)V", MemberBindings.Kind.VIRTUAL);
    scale = b.bind(STACK + "#scale(FFF)V", MemberBindings.Kind.VIRTUAL);
    xAxis = b.bind(AXIS + "#XP", MemberBindings.Kind.GET_STATIC).invoke();
    yAxis = b.bind(AXIS + "#YP", MemberBindings.Kind.GET_STATIC).invoke();
    // Only the handles the running release uses are bound; the rest stay null and are reached only
    // on branches guarded by the same flags.
    quaternion = extractedHands ? null : b.bind(AXIS
        + "#rotationDegrees(F)Lorg/joml/Quaternionf;", MemberBindings.Kind.VIRTUAL);
    rotate = extractedHands
        ? b.bind(STACK + "#rotateDegrees(" + ref(AXIS) + "F)V", MemberBindings.Kind.VIRTUAL)
        : b.bind(STACK + "#mulPose(Lorg/joml/Quaternion" + (buffered ? "f" : "fc") + ";)V",
            MemberBindings.Kind.VIRTUAL);
    emptyState = live ? null : b.bind(ITEM_STATE + "#isEmpty()Z", MemberBindings.Kind.VIRTUAL);
    scoping = extractedHands
        ? b.bind(FIRST_STATE + "#isScoping", MemberBindings.Kind.GET) : null;
    avatar = extractedHands
        ? b.bind(PLAYER_STATE + "#avatarRenderState", MemberBindings.Kind.GET) : null;
    mainState = extractedHands
        ? b.bind(FIRST_STATE + "#mainHandRenderState", MemberBindings.Kind.GET) : null;
    offState = extractedHands
        ? b.bind(FIRST_STATE + "#offHandRenderState", MemberBindings.Kind.GET) : null;
  }

  @FunctionalInterface interface Capture {
    /**
     * Turns a mesh and two texture identifiers into a Draw; resolve never calls it when either
     * identifier is missing.
     */
    Draw capture(CosmeticGeometry mesh, Object texture, Object white, boolean translucent);
  }

  @FunctionalInterface interface Sample {
    CosmeticGeometry mesh(Object player, boolean leftArm);
  }

  @FunctionalInterface interface Draw {
    /**
     * Returns whether anything was drawn, and the hooks set a[0] to TRUE only then; model is null
     * in first person and the hooked a[0] in third person.
     */
    boolean draw(Object model, Object pose, Object destination, int light) throws Throwable;
  }

  private static String ref(String type) {
    return "L" + type + ";";
  }

  /**
   * Builds the first-person descriptor: 26.3 hooks FirstPersonHandsAndItemsRenderer with player
   * and first-person states leading, 26.2 calls it submitArmWithItem, older releases
   * renderArmWithItem with the client player first; all share the hand, stack, pose, destination
   * and light tail.
   */
  static String firstEntry(String release) {
    var collector = destination(release);
    var handArgs = "FF" + ref(HAND) + "F" + ref(ITEM) + "F" + ref(STACK) + collector + "I)V";
    if (release.equals("26.3")) {
      return R + "FirstPersonHandsAndItemsRenderer#submitArmWithItem(" + ref(PLAYER_STATE)
          + ref(FIRST_STATE) + handArgs;
    }
    var name = release.equals("26.2") ? "submitArmWithItem" : "renderArmWithItem";
    return R + "ItemInHandRenderer#" + name + "(Lnet/minecraft/client/player/AbstractClientPlayer;"
        + handArgs;
  }

  /**
   * Builds the third-person descriptor: 1.20.1 takes entity, stack and display context, later
   * releases take render states with an extra ItemStack except on 1.21.4; the name is
   * renderArmWithItem exactly when the destination is a MultiBufferSource.
   */
  static String thirdEntry(String release) {
    String args;
    if (release.equals("1.20.1")) {
      args = ref(LIVING) + ref(ITEM) + "Lnet/minecraft/world/item/ItemDisplayContext;";
    } else {
      args = ref(R + "entity/state/ArmedEntityRenderState") + ref(R + "item/ItemStackRenderState");
      if (!release.equals("1.21.4")) args += ref(ITEM);
    }
    var name = destination(release).contains("MultiBufferSource")
        ? "renderArmWithItem" : "submitArmWithItem";
    return R + "entity/layers/ItemInHandLayer#" + name + "(" + args + ref(ARM)
        + ref(STACK) + destination(release) + "I)V";
  }

  /**
   * 1.20.1 and 1.21.4 draw into a MultiBufferSource, every other release into a
   * SubmitNodeCollector.
   */
  private static String destination(String release) {
    return ref(R + (release.equals("1.20.1") || release.equals("1.21.4")
        ? "MultiBufferSource" : "SubmitNodeCollector"));
  }

  void register(List<HookSpec> hooks, Supplier<Object> context) {
    var release = host.releaseId();
    // The index lists pick parameters in the order drawFirst reads a: without extracted hands a[1]
    // is the player, a[2] the hand, a[3] the stack, then pose, destination and light; with them
    // the two states push everything one slot later.
    hooks.add(new HookSpec("shield-first-person", firstEntry(release),
        HookSpec.Site.SHIELD_ENTRY, 1,
        extractedHands
            ? List.of(-1, 0, 1, 4, 6, 8, 9, 10)
            : List.of(-1, 0, 3, 5, 7, 8, 9), false, (e, a) -> {
      try {
        // a[0] becomes TRUE only after a successful draw; failures go to report instead of leaving
        // the hook.
        if (drawFirst(context.get(), a)) a[0] = Boolean.TRUE;
      } catch (Throwable failure) {
        report(failure);
      }
    }));
    hooks.add(new HookSpec("shield-third-person", thirdEntry(release),
        HookSpec.Site.SHIELD_ENTRY, 1,
        release.equals("1.21.4")
            ? List.of(-1, 0, 1, 2, 3, 4, 5)
            : List.of(-1, 0, 1, 2, 3, 4, 5, 6), false, (e, a) -> {
      try {
        if (drawThird(a)) a[0] = Boolean.TRUE;
      } catch (Throwable failure) {
        report(failure);
      }
    }));
  }

  private boolean drawFirst(Object player, Object[] a) throws Throwable {
    // The hand sits one slot later when the first-person state precedes it.
    var handIndex = extractedHands ? 3 : 2;
    var hand = a[handIndex];
    // Nothing draws unless there is a context player, the hooked hand holds a shield, the player
    // is visible, that hand is the one in use, and the player is blocking with a shield.
    if (player == null || !isShield(a[handIndex + 1]) || !visible(player)
        || hand != usedHand.invoke(player) || !blockingWithShield(player)) return false;
    if (extractedHands) {
      var state = a[2];
      // This local shadows the shield field and holds the state getter for the hooked hand.
      var shield = hand == offHand ? offState : mainState;
      var item = shield.invoke(state);
      if ((boolean) scoping.invoke(state) || avatar.invoke(a[1]) == null
          || (boolean) emptyState.invoke(item)) return false;
    } else if (a[1] != player) return false;
    var part = usedArm(player, hand);
    var mesh = sample.mesh(player, part == CosmeticGeometry.Part.LEFT_ARM);
    if (mesh == null) return false;
    // CameraMesh zeroes body offsets and yaw so firstPerson can place the mesh relative to the
    // camera.
    Draw draw = resolve(new CameraMesh(mesh));
    return draw != null && firstPerson(draw, part, a[handIndex + 2],
        a[handIndex + 3], (int) a[handIndex + 4]);
  }

  private CosmeticGeometry.Part usedArm(Object player, Object hand) throws Throwable {
    // Example: main arm right with the off hand gives false != true, so LEFT_ARM; main arm left
    // with the main hand gives true != false, also LEFT_ARM.
    var left = mainArm.invoke(player) == this.left;
    return left != (hand == offHand)
        ? CosmeticGeometry.Part.LEFT_ARM : CosmeticGeometry.Part.RIGHT_ARM;
  }

  private boolean drawThird(Object[] a) throws Throwable {
    // Arm, pose, destination and light are always the last four entries, so counting from the end
    // fits both the 1.21.4 layout and the longer ones.
    var end = a.length - 1;
    var part = a[end - 3] == left
        ? CosmeticGeometry.Part.LEFT_ARM : CosmeticGeometry.Part.RIGHT_ARM;
    Frame frame;
    // On 1.20.1 the entity is available, so checks run and the mesh is sampled on every call;
    // later releases see only render states and use the Frame stored under a[1].
    if (live) {
      var player = a[1];
      if (!isShield(a[2]) || !visible(player) || !blockingWithShield(player)) return false;
      if (usedArm(player, usedHand.invoke(player)) != part) return false;
      frame = frame(sample.mesh(player, part == CosmeticGeometry.Part.LEFT_ARM));
    } else {
      frame = frames.get(a[1]);
      // a[3] holds an ItemStack only after 1.21.4, so buffered releases skip that check.
      if (frame == null || (boolean) emptyState.invoke(a[2])
          || !buffered && !isShield(a[3])) return false;
    }
    // The Frame's arm must match the arm being rendered, so a left-arm mesh draws only with the
    // left arm's item.
    return frame != null && frame.part() == part
        && frame.draw().draw(a[0], a[end - 2], a[end - 1], (int) a[end]);
  }

  private boolean blockingWithShield(Object player) throws Throwable {
    return (boolean) blocking.invoke(player) && isShield(useItem.invoke(player));
  }

  private boolean visible(Object player) throws Throwable {
    return !(boolean) invisible.invoke(player) && !(boolean) spectator.invoke(player);
  }

  private boolean isShield(Object stack) throws Throwable {
    // The empty check runs first; the item is then compared by identity with the shield instance
    // read in the constructor.
    return !(boolean) empty.invoke(stack) && getItem.invoke(stack) == shield;
  }

  void extract(Object player, Object state, List<CosmeticGeometry> meshes) {
    try {
      for (var mesh : meshes) {
        // Publishes the first arm-mounted mesh only while the player blocks with a shield, then
        // stops; if none qualifies, nothing is published for this state.
        if (!armMount(mesh) || !blockingWithShield(player)) continue;
        frames.publish(state, frame(mesh));
        return;
      }
    } catch (Throwable failure) {
      report(failure);
    }
  }

  private Frame frame(CosmeticGeometry mesh) {
    // A null from Sample or a mesh resolve rejects yields no Frame.
    if (mesh == null) return null;
    Draw draw = resolve(mesh);
    return draw == null ? null : new Frame(mesh.part(), draw);
  }

  static boolean armMount(CosmeticGeometry mesh) {
    return mesh.part() == CosmeticGeometry.Part.LEFT_ARM
        || mesh.part() == CosmeticGeometry.Part.RIGHT_ARM;
  }

  private Draw resolve(CosmeticGeometry mesh) {
    // Empty meshes and missing identifiers give null, which callers treat as nothing to draw.
    if (mesh.vertices() == 0) return null;
    var local = textures.meshIdentifier(mesh);
    // The cast selects the String overload of identifier.
    var webTexture = textures.identifier((String) null);
    return local != null && webTexture != null
        ? capture.capture(mesh, local, webTexture,
            textures.meshTranslucent(mesh)) : null;
  }

  // Positions the mesh in front of the camera on the side of the used arm.
  private boolean firstPerson(Draw draw, CosmeticGeometry.Part part, Object pose,
      Object destination, int light) throws Throwable {
    var side = part == CosmeticGeometry.Part.LEFT_ARM ? -1.0F : 1.0F;
    // The pop in finally keeps the pose stack balanced even when the draw throws; for the left arm
    // this is translate(-0.48, -0.22, -0.88), a -22 degree turn about Y, a half turn about X and a
    // uniform 0.64 scale.
    push.invoke(pose);
    try {
      translate.invoke(pose, side * 0.48F, -0.22F, -0.88F);
      rotate(pose, yAxis, side * 22.0F);
      rotate(pose, xAxis, 180.0F);
      scale.invoke(pose, 0.64F, 0.64F, 0.64F);
      return draw.draw(null, pose, destination, light);
    } finally {
      pop.invoke(pose);
    }
  }

  private void rotate(Object pose, Object axis, float degrees) throws Throwable {
    // 26.3 rotates by axis and degrees directly; other releases build a quaternion from the axis
    // and pass it to mulPose.
    if (extractedHands) rotate.invoke(pose, axis, degrees);
    else rotate.invoke(pose, quaternion.invoke(axis, degrees));
  }

  void remove(Object player) {
    frames.remove(player);
  }

  void clear() {
    frames.clear();
    reported = false;
  }

  private void report(Throwable failure) {
    // Errors other than LinkageError are rethrown; linkage errors and exceptions are logged once
    // and otherwise swallowed.
    if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
    if (!reported) host.log("Wearable shield draw unavailable", failure);
    reported = true;
  }

  /**
   * Pairs the arm a mesh is mounted on with its prepared Draw.
   */
  private record Frame(CosmeticGeometry.Part part, Draw draw) {}

  // Same geometry without the body offsets and yaw, for drawing relative to the camera.
  private record CameraMesh(CosmeticGeometry mesh) implements CosmeticGeometry {
    @Override public Part part() {
      return mesh.part();
    }

    @Override public float offsetX() {
      return 0.0F;
    }

    @Override public float offsetY() {
      return 0.0F;
    }

    @Override public float offsetZ() {
      return 0.0F;
    }

    @Override public float yawDegrees() {
      return 0.0F;
    }

    @Override public String texture() {
      return mesh.texture();
    }

    @Override public BufferedImage localImage() {
      return mesh.localImage();
    }

    @Override public int vertices() {
      return mesh.vertices();
    }

    @Override public void emit(VertexSink sink) {
      mesh.emit(sink);
    }
  }
}

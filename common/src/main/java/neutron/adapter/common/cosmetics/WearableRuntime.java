/*
 * Renders third-person wearables, held shields and capes for the local player and for remote
 * players that have badge outfits. It binds game members through MemberBindings and picks one of
 * three backends by release id: BufferedWearables for "1.20.1", WearableLayer1214 for "1.21.4",
 * and AvatarWearables otherwise. open binds the body path first, which sets the capture lambdas
 * and the extracted flag, then the shield and cape paths, and wraps every hook so it runs only
 * while a Source is set. Geometry is pulled from the Source through sample, sampleShield and
 * captureCape, each tagged with a generation counter that rises whenever the local player object
 * changes. On extracting backends, cape replacements are stored per render state during extraction
 * and read back at draw time; invalidate, tick and close clear them together with the textures.
 */
package neutron.adapter.common.cosmetics;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import neutron.adapter.common.badges.BadgeAdapter;
import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.capes.CapeBindings;
import neutron.adapter.common.cosmetics.capes.CapeEntry;
import neutron.adapter.common.cosmetics.v1.BufferedWearables;
import neutron.adapter.common.cosmetics.v1.PlayerLayers;
import neutron.adapter.common.cosmetics.v2.WearableLayer1214;
import neutron.adapter.common.cosmetics.v2.WearableMesh;
import neutron.adapter.common.cosmetics.v3.AvatarWearables;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;
import neutron.adapter.common.events.HookSpec;
import neutron.core.render.TextureStore;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.BlockingShieldSource;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.PlayerWearables;

public final class WearableRuntime implements PlayerWearables {
  /**
   * Hook id for the draw-side hooks; available requires it to be active on every path.
   */
  private static final String DRAW = "player-wearables";
  /**
   * Hook id for the end-of-extraction hooks; the open wrapper drops the stored cape and shield
   * data for args[1] before forwarding any hook with this id.
   */
  private static final String EXTRACT = "player-wearables-extract";

  private final WearableTextures textures;
  private final Supplier<Object> local;
  private ProviderBadges badges;
  private Object player;
  /**
   * Incremented by updatePlayer each time the local player object changes, and passed to every
   * Source geometry call.
   */
  private long generation;
  private PlayerWearables.Source source;

  private MethodHandle crouching;
  private MethodHandle blocking;
  private MethodHandle mainArm;
  private MethodHandle usedHand;
  private MethodHandle ticks;
  private MethodHandle walkAnimation;
  private MethodHandle walkPosition;
  private MethodHandle walkSpeed;
  private WearableMotion motion;
  /**
   * HumanoidArm.LEFT and InteractionHand.OFF_HAND constants, fetched once in bind and compared by
   * identity in pose.
   */
  private Object leftArm;
  private Object offHand;
  /**
   * Starts as a no-op, so the 1.20.1 path, which never replaces it, clears nothing
   * backend-specific.
   */
  private Runnable clear = () -> {};
  private Runnable detach;
  /**
   * True for the 1.21.4 and AvatarWearables paths, where render state is extracted before drawing;
   * bindCape and available read it, so bind must run first.
   */
  private boolean extracted;
  private interface CapeCapture {
    CapeDraw capture(CosmeticGeometry mesh, Object native0, Object white, boolean translucent);
  }

  private CapeCapture capeCapture;
  private CapeEntry capeEntry;
  private HeldShields.Capture shieldCapture;
  private HeldShields shields;
  private File directory;
  private boolean capeCaptureFailed;
  private Host host;
  private MethodHandle push;
  private MethodHandle translate;
  private MethodHandle pop;
  /**
   * Cape replacements published per extracted render state by extractCape and read by CapeEntry on
   * extracting backends.
   */
  private final StateSnapshots<CapeEntry.Replacement> capes = new StateSnapshots<>();

  /**
   * Returns null when the body path cannot be bound; shield or cape binding failures are only
   * logged, and the runtime is still returned without those features.
   */
  public static WearableRuntime open(
      Host host,
      NameResolver names,
      Supplier<Object> local,
      TextureStore textures,
      List<HookSpec> hooks) {
    WearableRuntime runtime = new WearableRuntime(local, textures);
    runtime.host = host;
    ArrayList<HookSpec> additions = new ArrayList<>();
    try {
      runtime.bind(host, names, additions);
      try {
        // Built after bind because it receives shieldCapture, which bind assigns on every backend
        // path.
        runtime.shields =
            new HeldShields(
                host, new MemberBindings(host, names), runtime.textures, runtime.shieldCapture,
                runtime::sampleShield);
        runtime.shields.register(additions, local);
      } catch (Exception | LinkageError unavailable) {
        host.log("Held shield replacement unavailable", unavailable);
      }
      try {
        runtime.bindCape(host, names, additions);
      } catch (Exception | LinkageError unavailable) {
        host.log("Cape replacement unavailable", unavailable);
      }
      // Each collected hook is rewrapped with the same metadata so its observer runs only while a
      // Source is set, while the cleanup for EXTRACT still happens when there is no Source.
      for (HookSpec spec : additions) {
        hooks.add(
            new HookSpec(
                spec.id(),
                spec.methodSymbol(),
                spec.site(),
                spec.expectedSites(),
                spec.inputs(),
                spec.required(),
                (events, args) -> {
                  if (EXTRACT.equals(spec.id())) {
                    runtime.capes.remove(args[1]);
                    if (runtime.shields != null) runtime.shields.remove(args[1]);
                  }
                  if (runtime.source != null) {
                    spec.observer().accept(events, args);
                  }
                }));
      }
      return runtime;
    } catch (Throwable failure) {
      // Linkage errors and exceptions are logged and turn into a null result; any other Error
      // propagates.
      if (failure instanceof Error error && !(error instanceof LinkageError)) {
        throw error;
      }
      host.log("Third-person wardrobe unavailable", failure);
      return null;
    }
  }

  private WearableRuntime(Supplier<Object> local, TextureStore textures) {
    this.local = local;
    this.textures = new WearableTextures(textures);
  }

  /**
   * Binds the entity members used by pose, then installs exactly one backend and returns early
   * from the first two branches; it sets capeCapture, shieldCapture, detach and, on extracting
   * paths, clear and extracted.
   */
  private void bind(
      Host host, NameResolver names, List<HookSpec> hooks) throws Throwable {
    ClassLoader loader = host.clientClass().getClassLoader();
    MemberBindings bindings = new MemberBindings(host, names);
    String living = "net/minecraft/world/entity/LivingEntity#";
    motion = new WearableMotion(bindings, host.releaseId());
    walkAnimation = bindings.bind(living + "walkAnimation", MemberBindings.Kind.GET);
    walkPosition = bindings.bind(
        "net/minecraft/world/entity/WalkAnimationState#position(F)F", MemberBindings.Kind.VIRTUAL);
    walkSpeed = bindings.bind(
        "net/minecraft/world/entity/WalkAnimationState#speed(F)F", MemberBindings.Kind.VIRTUAL);
    crouching = bindings.bind(
        "net/minecraft/world/entity/Entity#isCrouching()Z", MemberBindings.Kind.VIRTUAL);
    ticks = bindings.bind(
        "net/minecraft/world/entity/Entity#tickCount", MemberBindings.Kind.GET);
    blocking = bindings.bind(
        living + "isBlocking()Z", MemberBindings.Kind.VIRTUAL);
    mainArm = bindings.bind(
        living + "getMainArm()Lnet/minecraft/world/entity/HumanoidArm;", MemberBindings.Kind.VIRTUAL);
    usedHand = bindings.bind(
        living + "getUsedItemHand()Lnet/minecraft/world/InteractionHand;", MemberBindings.Kind.VIRTUAL);
    leftArm = (Object)
        bindings.bind("net/minecraft/world/entity/HumanoidArm#LEFT", MemberBindings.Kind.GET_STATIC).invoke();
    offHand = (Object)
        bindings.bind("net/minecraft/world/InteractionHand#OFF_HAND", MemberBindings.Kind.GET_STATIC).invoke();

    if (host.releaseId().equals("1.20.1")) {
      MethodHandle spectator = bindings.bind(
          "net/minecraft/world/entity/Entity#isSpectator()Z", MemberBindings.Kind.VIRTUAL);
      BufferedWearables backend =
          new BufferedWearables(bindings, (actor, partial, age, wings) -> {
            // Spectators and the time with no Source produce no meshes; the wings flag comes from
            // the backend.
            if (source == null || Boolean.TRUE.equals(call(spectator, actor))) return List.of();
            ArrayList<BufferedWearables.Mesh> result = new ArrayList<>();
            for (CosmeticGeometry mesh : sample(actor, wings, partial)) {
              // Arm-mounted meshes are skipped by this layer; HeldShields is built with its own
              // shield sampler and capture.
              if (HeldShields.armMount(mesh)) continue;
              // Meshes whose texture has no native identifier are dropped rather than drawn
              // without a texture.
              Object native0 = textures.meshIdentifier(mesh);
              if (native0 != null) {
                result.add(
                    new BufferedWearables.Mesh(
                        mesh,
                        native0,
                        textures.identifier((String) null),
                        textures.meshTranslucent(mesh)));
              }
            }
            return result;
          });
      // Cape and shield captures wrap a single selected mesh in a draw closure, so geometry is
      // sampled once and drawn later by the backend.
      capeCapture = (mesh, native0, white, translucent) -> {
        BufferedWearables.Mesh selected =
            new BufferedWearables.Mesh(mesh, native0, white, translucent);
        return call -> backend.drawCape(call, selected);
      };
      shieldCapture = (mesh, native0, white, translucent) -> {
        BufferedWearables.Mesh selected =
            new BufferedWearables.Mesh(mesh, native0, white, translucent);
        return (model, pose, entry, light) ->
            backend.drawShield(model, pose, entry, light, selected);
      };
      PlayerLayers layers =
          new PlayerLayers(names, loader, backend, error -> host.log("Wearable layer disabled", error));
      detach = layers::close;
      hooks.add(layers.hook());
      return;
    }

    // Everything below uses extracted render state; chest item, has and glider decide whether
    // wings are requested.
    extracted = true;
    Object chest = (Object) bindings.bind(
        "net/minecraft/world/entity/EquipmentSlot#CHEST", MemberBindings.Kind.GET_STATIC).invoke();
    MethodHandle equipped = bindings.bind(
        "net/minecraft/world/entity/LivingEntity#getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;",
        MemberBindings.Kind.VIRTUAL);
    MethodHandle has = bindings.bind(
        "net/minecraft/core/component/DataComponentHolder#has(Lnet/minecraft/core/component/DataComponentType;)Z",
        MemberBindings.Kind.VIRTUAL);
    Object glider = (Object) bindings.bind(
        "net/minecraft/core/component/DataComponents#GLIDER", MemberBindings.Kind.GET_STATIC).invoke();

    if (host.releaseId().equals("1.21.4")) {
      WearableLayer1214 layers =
          new WearableLayer1214(names, loader, (actor, state, partial) -> {
            ArrayList<WearableMesh> result = new ArrayList<>();
            // Wings are requested only when the chest-slot item lacks the GLIDER component: with a
            // glider-equipped chest item has returns true, so wings is false.
            for (CosmeticGeometry mesh :
                extractWearables(
                    actor,
                    state,
                    !(boolean) call(has, call(equipped, actor, chest), glider),
                    partial)) {
              if (HeldShields.armMount(mesh)) continue;
              Object native0 = textures.meshIdentifier(mesh);
              if (native0 != null) {
                result.addAll(
                    WearableMesh.capture(
                        mesh, native0, textures.identifier((String) null), textures.meshTranslucent(mesh)));
              }
            }
            // The cape is captured at the same extraction point so its replacement is stored
            // against this render state.
            extractCape(actor, state, partial);
            return result;
          });
      capeCapture = (mesh, native0, white, translucent) -> {
        List<WearableMesh> selected =
            WearableMesh.capture(mesh, native0, white, translucent);
        return call -> layers.drawCape(call, selected);
      };
      shieldCapture = (mesh, native0, white, translucent) -> {
        List<WearableMesh> selected =
            WearableMesh.capture(mesh, native0, white, translucent);
        return (model, pose, entry, light) ->
            layers.drawShield(model, pose, entry, light, selected);
      };
      // The end flag picks the hook kind: end hooks become EXTRACT at normal returns, others
      // become DRAW at method entry. Checked exceptions from the callback are wrapped in
      // IllegalStateException, while unchecked ones pass through.
      layers.registerHooks(
          (symbol, end, args, callback) ->
              hooks.add(
                  new HookSpec(
                      end ? EXTRACT : DRAW,
                      symbol,
                      end ? HookSpec.Site.NORMAL_RETURNS : HookSpec.Site.ENTRY,
                      1,
                      args,
                      false,
                      (events, inputs) -> {
                        try {
                          callback.invoke(inputs);
                        } catch (RuntimeException | Error failure) {
                          throw failure;
                        } catch (Throwable failure) {
                          throw new IllegalStateException(failure);
                        }
                      })));
      clear = layers::clearSnapshots;
      detach = layers::close;
      return;
    }

    // NO_OVERLAY is read once and handed to every AvatarWearables mesh capture.
    int overlay = (int) bindings.bind(
        "net/minecraft/client/renderer/texture/OverlayTexture#NO_OVERLAY",
        MemberBindings.Kind.GET_STATIC).invoke();
    AvatarWearables layers =
        new AvatarWearables(
            host.releaseId(),
            names,
            loader,
            (actor, state, partial) -> {
              ArrayList<neutron.adapter.common.cosmetics.v3.WearableMesh> result = new ArrayList<>();
              for (CosmeticGeometry mesh :
                  extractWearables(
                      actor,
                      state,
                      !(boolean) call(has, call(equipped, actor, chest), glider),
                      partial)) {
                if (HeldShields.armMount(mesh)) continue;
                Object native0 = textures.meshIdentifier(mesh);
                if (native0 == null) continue;
                // The anchor is looked up by the mesh part name, so a part with no matching Anchor
                // constant makes valueOf throw.
                neutron.adapter.common.cosmetics.v3.WearableMesh.Anchor anchor =
                    neutron.adapter.common.cosmetics.v3.WearableMesh.Anchor.valueOf(mesh.part().name());
                result.addAll(
                    neutron.adapter.common.cosmetics.v3.WearableMesh.capture(
                        anchor,
                        mesh.offsetX(),
                        mesh.offsetY(),
                        mesh.offsetZ(),
                        mesh.yawDegrees(),
                        native0,
                        textures.identifier((String) null),
                        textures.meshTranslucent(mesh),
                        overlay,
                        sink -> mesh.emit(sink::vertex)));
              }
              extractCape(actor, state, partial);
              return result;
            },
            error -> host.log("Avatar wardrobe draw failed", error));
    // Capes are always anchored to BODY, while shields use the anchor of their mesh part.
    capeCapture = (mesh, native0, white, translucent) -> {
      List<neutron.adapter.common.cosmetics.v3.WearableMesh> selected =
          neutron.adapter.common.cosmetics.v3.WearableMesh.capture(
              neutron.adapter.common.cosmetics.v3.WearableMesh.Anchor.BODY,
              mesh.offsetX(),
              mesh.offsetY(),
              mesh.offsetZ(),
              mesh.yawDegrees(),
              native0,
              white,
              translucent,
              overlay,
              sink -> mesh.emit(sink::vertex));
      return call -> layers.drawCape(call, selected);
    };
    shieldCapture = (mesh, native0, white, translucent) -> {
      List<neutron.adapter.common.cosmetics.v3.WearableMesh> selected =
          neutron.adapter.common.cosmetics.v3.WearableMesh.capture(
              neutron.adapter.common.cosmetics.v3.WearableMesh.Anchor.valueOf(mesh.part().name()),
              mesh.offsetX(),
              mesh.offsetY(),
              mesh.offsetZ(),
              mesh.yawDegrees(),
              native0,
              white,
              translucent,
              overlay,
              sink -> mesh.emit(sink::vertex));
      return (model, pose, entry, light) ->
          layers.drawShield(model, pose, entry, light, selected);
    };
    // The entry hook passes input -1 to ensureInstalled; the return hook passes inputs 0, 1 and 2,
    // with the third cast to float as the partial tick.
    hooks.add(
        new HookSpec(
            DRAW,
            layers.submitEntrySymbol(),
            HookSpec.Site.ENTRY,
            1,
            List.of(-1),
            false,
            (events, a) -> layers.ensureInstalled(a[0])));
    hooks.add(
        new HookSpec(
            EXTRACT,
            layers.extractionReturnSymbol(),
            HookSpec.Site.NORMAL_RETURNS,
            1,
            List.of(0, 1, 2),
            false,
            (events, a) -> layers.extracted(a[0], a[1], (float) a[2])));
    clear = layers::clearWorld;
    detach = layers::close;
  }

  /**
   * Must run after bind: it reads extracted and uses capeCapture, which bind sets.
   */
  private void bindCape(
      Host host, NameResolver names, List<HookSpec> hooks) throws Throwable {
    MemberBindings bindings = new MemberBindings(host, names);
    Object minecraft = (Object) bindings.bind(
        "net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;",
        MemberBindings.Kind.STATIC).invoke();
    directory = (File)
        bindings.bind("net/minecraft/client/Minecraft#gameDirectory", MemberBindings.Kind.GET)
            .invoke(minecraft);
    // PoseStack push, translate and pop are bound only for extracting paths and are used by
    // replacement when the cape is drawn over humanoid armor.
    if (extracted) {
      String stack = "com/mojang/blaze3d/vertex/PoseStack#";
      push = bindings.bind(stack + "pushPose()V", MemberBindings.Kind.VIRTUAL);
      pop = bindings.bind(stack + "popPose()V", MemberBindings.Kind.VIRTUAL);
      translate = bindings.bind(stack + "translate(FFF)V", MemberBindings.Kind.VIRTUAL);
    }
    // On extracting paths the replacement is looked up from the snapshot stored for the state;
    // otherwise a replacement is built on each call, and the cape is captured live with the call's
    // partial tick.
    capeEntry =
        new CapeEntry(
            new CapeBindings(host.releaseId(), names, host.clientClass().getClassLoader()),
            actor ->
                extracted
                    ? capes.get(actor)
                    : replacement(
                        call -> {
                          CapeDraw draw = captureCape(actor, call.livePartialTick());
                          return draw != null && draw.draw(call);
                        }));
    hooks.add(
        new HookSpec(
            "player-cape",
            CapeBindings.entry(host.releaseId()),
            HookSpec.Site.CAPE_ENTRY,
            1,
            List.of(),
            false,
            (events, args) -> {
              // When CapeEntry reports that the cosmetic cape should be hidden, the hook sets its
              // first argument to TRUE.
              if (capeEntry.hideCosmeticCape(args)) args[0] = Boolean.TRUE;
            }));
  }

  /**
   * preferNeutronCape is read once when the replacement is created, so a later Source change does
   * not affect an existing replacement; source must be non-null here.
   */
  private CapeEntry.Replacement replacement(CapeDraw draw) {
    boolean prefer = source.preferNeutronCape();
    return new CapeEntry.Replacement() {
      @Override
      public boolean preferNeutron() {
        return prefer;
      }

      @Override
      public boolean draw(CapeEntry.Invocation call) throws Throwable {
        // Without humanoid armor the draw runs directly; otherwise the pose is pushed, shifted by
        // fixed offsets and always popped in finally, even if drawing throws.
        if (!call.humanoidArmor()) return draw.draw(call);
        push.invoke((Object) call.pose());
        try {
          translate.invoke((Object) call.pose(), 0F, -0.053125F, 0.06875F);
          return draw.draw(call);
        } finally {
          pop.invoke((Object) call.pose());
        }
      }
    };
  }

  /**
   * Returns null when there is no local player, when a remote actor has no badge outfit, or when
   * the mesh, its vertices or its texture identifier is missing. Custom cape frames come from the
   * game directory only for the local player and are 0 for remote actors.
   */
  private CapeDraw captureCape(Object actor, float partial) {
    textures.reconcile(source.localImages(), this::clearSnapshots);
    Object current = local.get();
    updatePlayer(current);
    if (current == null) return null;
    BadgeAdapter.RemoteOutfit remote =
        actor != current && badges != null ? badges.remote(actor) : null;
    if (actor != current && remote == null) return null;
    int frames = actor == current
        ? textures.customFrames(directory, source.customCapeFile(), capes::clear)
        : 0;
    CosmeticGeometry mesh = source.cape(
        generation,
        remote == null ? null : remote.id(),
        remote == null ? Map.of() : remote.selection(),
        pose(actor, false, partial),
        frames);
    if (mesh == null || mesh.vertices() == 0) return null;
    Object native0 = textures.meshIdentifier(mesh);
    return native0 == null
        ? null
        : capeCapture.capture(
            mesh, native0, textures.identifier((String) null), textures.meshTranslucent(mesh));
  }

  /**
   * Only the first failure is logged; clearSnapshots resets capeCaptureFailed, so logging resumes
   * after the next clear.
   */
  private void extractCape(Object actor, Object state, float partial) {
    if (capeEntry == null) return;
    try {
      CapeDraw draw = captureCape(actor, partial);
      if (draw != null) capes.publish(state, replacement(draw));
    } catch (RuntimeException | LinkageError unavailable) {
      if (!capeCaptureFailed) host.log("Cape extraction failed", unavailable);
      capeCaptureFailed = true;
    }
  }

  /**
   * Invokes a bound handle, passing unchecked throwables through unchanged and wrapping checked
   * ones in IllegalStateException, so it can be used inside lambdas.
   */
  private static Object call(MethodHandle method, Object... args) {
    try {
      return method.invokeWithArguments(args);
    } catch (RuntimeException | Error e) {
      throw e;
    } catch (Throwable e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reconciles local textures and updates the player before sampling. The local actor gets
   * source.local and a remote actor gets source.remote with its outfit id and selection; no
   * Source, no local player or no outfit gives an empty list.
   */
  private List<CosmeticGeometry> sample(Object actor, boolean wings, float partial) {
    if (source == null) return List.of();
    textures.reconcile(source.localImages(), this::clearSnapshots);
    Object current = local.get();
    updatePlayer(current);
    if (current == null) return List.of();
    if (actor == current) return source.local(generation, pose(actor, wings, partial));
    BadgeAdapter.RemoteOutfit outfit = badges == null ? null : badges.remote(actor);
    return outfit == null
        ? List.of()
        : source.remote(generation, outfit.id(), outfit.selection(), pose(actor, wings, partial));
  }

  /**
   * Works only when the Source also implements BlockingShieldSource. The local player is sampled
   * with a null id and an empty selection, and remote actors use their badge outfit.
   */
  private CosmeticGeometry sampleShield(Object actor, boolean leftArm) {
    if (!(source instanceof BlockingShieldSource sampler)) return null;
    Object current = local.get();
    updatePlayer(current);
    if (current == null) return null;
    if (actor == current) return sampler.blockingShield(null, Map.of(), leftArm);
    BadgeAdapter.RemoteOutfit outfit = badges == null ? null : badges.remote(actor);
    return outfit == null ? null : sampler.blockingShield(outfit.id(), outfit.selection(), leftArm);
  }

  private List<CosmeticGeometry> extractWearables(
      Object actor, Object state, boolean wings, float partial) {
    List<CosmeticGeometry> meshes = sample(actor, wings, partial);
    // The sampled list is also passed to HeldShields along with the render state, so shields see
    // the same meshes the layer draws.
    if (shields != null) shields.extract(actor, state, meshes);
    return meshes;
  }

  private PlayerWearables.Pose pose(Object actor, boolean wings, float partial) {
    boolean using = (boolean) call(blocking, actor);
    // Left is set only while blocking, and only when exactly one of "main arm is left" and "used
    // hand is off hand" holds: a right-handed player blocking with the off hand gives false !=
    // true, which is true.
    boolean left = using && (call(mainArm, actor) == leftArm) != (call(usedHand, actor) == offHand);
    Object walk = call(walkAnimation, actor);
    float phase = (float) call(walkPosition, walk, partial);
    float speed = (float) call(walkSpeed, walk, partial);
    // For example, walk position pi/2 and speed 0.5 give sin = 1, so stride = 1 * 0.5 * 32 = 16.
    float stride = (float) Math.sin(phase) * speed * 32F;
    // The tick count plus the partial tick, divided by 20: tickCount 30 with partial 0.5 gives
    // 1.525 seconds.
    double seconds = ((double) (Integer) call(ticks, actor) + partial) / 20D;
    return motion.pose(
        actor, partial, (boolean) call(crouching, actor), using, left, wings, seconds, stride);
  }

  /**
   * Compares by identity; any change, including to or from null, resets the Source and snapshots,
   * then bumps generation.
   */
  private void updatePlayer(Object current) {
    if (current == player) return;
    invalidate();
    player = current;
    generation++;
  }

  @Override
  public void tick() {
    updatePlayer(local.get());
    // Textures are reconciled only while a Source exists, but are always trimmed, and trimming can
    // clear snapshots.
    if (source != null) textures.reconcile(source.localImages(), this::clearSnapshots);
    textures.trim(this::clearSnapshots);
  }

  public void bindBadges(ProviderBadges badges) {
    this.badges = badges;
  }

  @Override
  public Map<String, String> sharedEquipment() {
    return source == null ? Map.of() : source.sharedEquipment();
  }

  @Override
  public boolean available(HookInstaller hooks) {
    // Extracting backends also need the EXTRACT hook active, because cape and shield data are
    // stored per state there.
    return hooks.active(DRAW) && (!extracted || hooks.active(EXTRACT));
  }

  @Override
  public void setSource(PlayerWearables.Source next) {
    // The old Source is reset before the swap; clearing player when there is no Source means the
    // next updatePlayer with a live player bumps generation.
    invalidate();
    source = next;
    if (next == null) player = null;
  }

  @Override
  public void invalidate() {
    // Resets the Source's own state and drops all per-state snapshots and loaded textures.
    if (source != null) source.reset();
    clearSnapshots();
    textures.clear();
  }
  /**
   * Runs the backend-specific clear, then empties capes and shields and re-enables cape failure
   * logging.
   */
  private void clearSnapshots() {
    clear.run();
    capes.clear();
    if (shields != null) shields.clear();
    capeCaptureFailed = false;
  }

  @Override
  public void close() {
    // Source is nulled before invalidate, so the closing Source is not reset; detach shuts down
    // the installed backend layer.
    source = null;
    player = null;
    detach.run();
    invalidate();
  }

  private interface CapeDraw {
    boolean draw(CapeEntry.Invocation call) throws Throwable;
  }
}

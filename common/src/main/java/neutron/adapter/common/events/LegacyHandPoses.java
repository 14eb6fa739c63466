/*
 * Reshapes the first-person hand per game release. bind resolves every member through
 * MemberBindings for the host's release id, then registers hand, bow and camera hooks whose
 * observers call into one shared instance. configure sets which poses are on. tick, called once
 * per client tick, advances a six-tick blocking swing clock that draw reads when the game's own
 * swing progress is zero. The hand hook feeds draw, and the bow hook feeds bowPose, the same five
 * inputs. The camera hook overrides a value by entity pose. On release 26.3, hand, use and swing
 * state come from render-state getters instead of the living entity.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.features.oldanimations.BowMotion;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.LegacyHandAccess;

/**
 * Old Animations' release-sensitive first-person hand, bow, and camera poses.
 */
public final class LegacyHandPoses implements LegacyHandAccess {
    /** First-person item/hand pose callback. */
    public static final String EVENT = "old-animations.hand";
    /** Client renderer package. */
    private static final String R = "net/minecraft/client/renderer/";
    /** Minecraft item-stack type. */
    private static final String S = "net/minecraft/world/item/ItemStack";
    /** Matrix stack whose transforms shape the first-person item. */
    private static final String P = "com/mojang/blaze3d/vertex/PoseStack";
    /** Living-entity type that owns the hand and item-use state. */
    private static final String L = "net/minecraft/world/entity/LivingEntity";
    /** Mojang rotation axis type. */
    private static final String AXIS = "com/mojang/math/Axis";

    /** Current client player, or null. */
    private final Supplier<Object> player;
    /** True while a screen is open. */
    private final BooleanSupplier screen;
    /**
     * Handles resolved once by the constructor. On 26.3, useHand, swing, useTicks, mainArm and
     * quaternion stay null; ExtractedHand and rotateDegrees take their place there.
     */
    private final MethodHandle item;
    private final MethodHandle activeStack;
    private final MethodHandle useHand;
    private final MethodHandle animation;
    private final MethodHandle swing;
    private final MethodHandle translate;
    private final MethodHandle scale;
    private final MethodHandle rotate;
    private final MethodHandle quaternion;
    private final MethodHandle down;
    private final Class<?> fishingRod;
    /**
     * Axis.XP, YP and ZP values, passed to turn as rotation axes.
     */
    private final Object x;
    private final Object y;
    private final Object z;
    /**
     * Attack key mapping read once from the game options; tick polls it through down.
     */
    private final Object attackKey;
    /**
     * True only on release 26.3; it selects render-state inputs and direct axis rotation
     * throughout.
     */
    private final boolean direct;
    private final String release;
    private final MethodHandle viewer;
    private final MethodHandle entityPose;
    private final MethodHandle useTicks;
    private final MethodHandle mainArm;
    private final ExtractedHand extracted;
    /**
     * Feature switches written by configure and read by the hook observers; armor is read through
     * the supplier handed to LegacyArmorTint.
     */
    private boolean rod;
    private boolean food;
    private boolean armor;
    private boolean bow;
    private boolean block;
    private boolean sneak;
    /**
     * Player the blocking swing clock belongs to; draw only uses the clock while this still
     * matches the current player.
     */
    private Object swingingPlayer;
    /**
     * Blocking swing clock: 0 at rest, 1 to 6 while a swing runs.
     */
    private int swingTick;

    /** Hand, use-state, and swing methods replaced by 26.3's render state. */
    private static final class ExtractedHand {
        /** Mojang render-state class for the first-person avatar. */
        private static final String PLAYER = R + "state/level/PlayerRenderState#";
        /** Armed-render-state hierarchy for main arm and swing. */
        private static final String ARMED = R + "entity/state/ArmedEntityRenderState#";
        /** Humanoid-render-state hierarchy for active item use. */
        private static final String HUMANOID = R + "entity/state/HumanoidRenderState#";
        /**
         * Getters on render-state objects. avatar maps the hook's PlayerRenderState argument to
         * the avatar state that the other getters read.
         */
        private final MethodHandle avatar;
        private final MethodHandle arm;
        private final MethodHandle useHand;
        private final MethodHandle using;
        private final MethodHandle ticks;
        private final MethodHandle swing;

        /**
         * Constructed only when direct is true, so these lookups never run on other releases.
         */
        ExtractedHand(MemberBindings table) {
            avatar = table.bind(PLAYER + "avatarRenderState", MemberBindings.Kind.GET);
            arm = table.bind(ARMED + "mainArm", MemberBindings.Kind.GET);
            swing = table.bind(ARMED + "swingAnimation", MemberBindings.Kind.GET);
            useHand = table.bind(HUMANOID + "useItemHand", MemberBindings.Kind.GET);
            using = table.bind(HUMANOID + "isUsingItem", MemberBindings.Kind.GET);
            ticks = table.bind(HUMANOID + "ticksUsingItem", MemberBindings.Kind.GET);
        }
    }

    /**
     * Binds the poses and registers their hooks; returns null when a symbol
     * cannot be resolved.
     */
    public static LegacyHandPoses bind(Host host, MemberBindings table, Object game,
                                       Supplier<Object> player, BooleanSupplier screen,
                                       List<HookSpec> rules) {
        // An UnresolvedSymbolException from the constructor or LegacyArmorTint.bind is logged and
        // makes the result null.
        try {
            LegacyHandPoses poses =
                    new LegacyHandPoses(host.releaseId(), table, game, player, screen);
            // The tint reads the armor switch through the lambda on each use, so later configure
            // calls take effect.
            LegacyArmorTint.bind(host.releaseId(), table, () -> poses.armor, rules);
            rules.add(handHook(host.releaseId(), (events, args) -> poses.draw(args)));
            rules.add(bowHook(host.releaseId(), (events, args) -> poses.bowPose(args)));
            rules.add(cameraHook(host.releaseId(), (events, args) -> {
                if (!poses.sneak) return;
                // Restore the old eye heights for crouching and standing.
                Object entity = poses.player.get();
                // Only a camera following the current client player is adjusted; a missing player
                // or any other viewed entity leaves args[0] untouched.
                if (entity == null || MemberBindings.call(poses.viewer, args[1]) != entity) {
                    return;
                }
                // Poses other than CROUCHING and STANDING keep whatever value is already in
                // args[0].
                String pose = ((Enum<?>) MemberBindings.call(poses.entityPose, entity)).name();
                if (pose.equals("CROUCHING")) args[0] = 1.54F;
                if (pose.equals("STANDING")) args[0] = 1.62F;
            }));
            return poses;
        } catch (UnresolvedSymbolException missing) {
            host.log("Old Animations hand bindings unavailable", missing);
            return null;
        }
    }

    /** Whether every hook the poses depend on is installed. */
    public boolean available(HookInstaller installer) {
        // All four hook ids must be active; armor-source is only required where
        // LegacyArmorTint.early holds for this release.
        return installer.active(EVENT) && installer.active(BOW)
                && installer.active(CAMERA) && installer.active("old-animations.armor-color")
                && (!LegacyArmorTint.early(release)
                        || installer.active("old-animations.armor-source"));
    }

    public static final String BOW = "old-animations.bow";
    public static final String CAMERA = "old-animations.eye";

    /** Bow pose site sharing the hand hook's method and inputs. */
    static HookSpec bowHook(String release, HookSpec.Observer observer) {
        // Builds the full hand spec only to reuse its method symbol and input positions, so both
        // hooks always target the same method and see the same argument slots.
        HookSpec parent = handHook(release, observer);
        return new HookSpec(BOW, parent.methodSymbol(), HookSpec.Site.BOW_POSE,
                1, parent.inputs(), false, observer);
    }

    static HookSpec cameraHook(String release, HookSpec.Observer observer) {
        // 1.20.1 passes 1 where other releases pass 2. 26.x hooks alignWithEntity(F)V, 1.21.11 the
        // Level-typed setup, and every other release the BlockGetter-typed one.
        boolean entity = release.equals("1.20.1");
        String setup = release.startsWith("26.")
                ? "alignWithEntity(F)V"
                : "setup(Lnet/minecraft/world/level/"
                        + (release.equals("1.21.11") ? "Level" : "BlockGetter")
                        + ";Lnet/minecraft/world/entity/Entity;ZZF)V";
        return new HookSpec(CAMERA,
                "net/minecraft/client/Camera#" + setup,
                HookSpec.Site.CAMERA_EYE, entity ? 1 : 2, List.of(), false,
                observer);
    }

    /** Fixed site for the release's first-person hand hook. */
    static HookSpec handHook(String release, HookSpec.Observer observer) {
        // 26.3 hooks FirstPersonHandsAndItemsRenderer with render-state parameters. 26.2 and 26.3
        // use the submitArmWithItem name. Only 1.20.1 and 1.21.4 take a MultiBufferSource instead
        // of a SubmitNodeCollector.
        boolean direct = release.equals("26.3");
        String holder = R + (direct ? "FirstPersonHandsAndItemsRenderer"
                : "ItemInHandRenderer");
        boolean submitted = direct || release.equals("26.2");
        boolean early = release.equals("1.20.1") || release.equals("1.21.4");
        String input = direct
                ? "Lnet/minecraft/client/renderer/state/level/PlayerRenderState;"
                        + "Lnet/minecraft/client/renderer/state/level/FirstPersonHandsAndItemsRenderState;"
                : "Lnet/minecraft/client/player/AbstractClientPlayer;";
        String collector = early ? "MultiBufferSource" : "SubmitNodeCollector";
        String method = holder + (submitted ? "#submitArmWithItem(" : "#renderArmWithItem(")
                + input + "FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;"
                + "FLcom/mojang/blaze3d/vertex/PoseStack;"
                + "Lnet/minecraft/client/renderer/" + collector + ";I)V";
        // Parameter positions of the stack, pose, partial tick, hand and actor.
        int stackIndex = direct ? 6 : 5;
        // Indices are zero-based over the descriptor's parameters. On 26.3: PlayerRenderState 0,
        // hands state 1, F 2, F 3, hand 4, F 5, ItemStack 6, F 7, PoseStack 8. Otherwise the
        // player is 0 and every later slot shifts down by one, e.g. the stack at 5.
        int poseIndex = direct ? 8 : 7;
        int partialIndex = direct ? 2 : 1;
        int handIndex = direct ? 4 : 3;
        int actorIndex = 0;
        // The inputs order fixes the observer's argument slots: 0 stack, 1 pose stack, 2 partial
        // tick, 3 hand, 4 actor. draw, bowPose, actor and active all rely on these slots.
        return new HookSpec(EVENT, method, HookSpec.Site.HAND_DRAW, 2,
                List.of(stackIndex, poseIndex, partialIndex, handIndex, actorIndex),
                false, observer);
    }

    /**
     * Item draw call made inside the given first-person hand method.
     */
    static String drawSymbol(String method) {
        // 26.3 submits its extracted item render state.
        if (method.contains("FirstPersonHandsAndItemsRenderer#")) {
            return R + "item/ItemStackRenderState#submit(Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V";
        }
        // Derived from the hand method's descriptor: a MultiBufferSource parameter marks the older
        // renderItem signature, which has an extra boolean before the PoseStack.
        boolean early = method.contains("MultiBufferSource;");
        return R + "ItemInHandRenderer#renderItem(Lnet/minecraft/world/entity/LivingEntity;"
                + "L" + S + ";Lnet/minecraft/world/item/ItemDisplayContext;" + (early ? "Z" : "")
                + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                + "Lnet/minecraft/client/renderer/" + (early ? "MultiBufferSource" : "SubmitNodeCollector")
                + ";I)V";
    }

    private LegacyHandPoses(String release, MemberBindings table, Object game,
                            Supplier<Object> player, BooleanSupplier screen) {
        this.release = release;
        this.player = player;
        this.screen = screen;
        // direct gates every release-specific branch below. A handle left null here is never
        // called, because each use checks direct first.
        direct = release.equals("26.3");
        extracted = direct ? new ExtractedHand(table) : null;
        mainArm = direct ? null : table.bind(L + "#getMainArm()Lnet/minecraft/world/entity/HumanoidArm;",
                MemberBindings.Kind.VIRTUAL);
        // 1.20.1 and 1.21.4 name the camera entity getter getEntity; later releases name it
        // entity.
        String entityMethod = release.equals("1.20.1")
                || release.equals("1.21.4") ? "getEntity" : "entity";
        viewer = table.bind("net/minecraft/client/Camera#" + entityMethod
                + "()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
        entityPose = table.bind("net/minecraft/world/entity/Entity#getPose()"
                + "Lnet/minecraft/world/entity/Pose;", MemberBindings.Kind.VIRTUAL);
        item = table.bind(S + "#getItem()Lnet/minecraft/world/item/Item;", MemberBindings.Kind.VIRTUAL);
        fishingRod = table.type("net/minecraft/world/item/FishingRodItem");
        activeStack = table.bind(L + "#getUseItem()L" + S + ";", MemberBindings.Kind.VIRTUAL);
        useHand = direct
                ? null
                : table.bind(L + "#getUsedItemHand()Lnet/minecraft/world/InteractionHand;",
                        MemberBindings.Kind.VIRTUAL);
        String use = release.equals("1.20.1")
                ? "UseAnim" : "ItemUseAnimation";
        animation = table.bind(S + "#getUseAnimation()Lnet/minecraft/world/item/" + use
                + ";", MemberBindings.Kind.VIRTUAL);
        useTicks = direct
                ? null
                : table.bind(L + "#getTicksUsingItem()I",
                        MemberBindings.Kind.VIRTUAL);
        swing = direct
                ? null
                : table.bind(L + "#getAttackAnim(F)F",
                MemberBindings.Kind.VIRTUAL);
        // options and keyAttack are read once here, so attackKey is the mapping object present at
        // construction.
        Object options = MemberBindings.call(table.bind(
                "net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET), game);
        attackKey = MemberBindings.call(table.bind(
                "net/minecraft/client/Options#keyAttack", MemberBindings.Kind.GET), options);
        down = table.bind("net/minecraft/client/KeyMapping#isDown()Z",
                MemberBindings.Kind.VIRTUAL);
        translate = table.bind(P + "#translate(FFF)V", MemberBindings.Kind.VIRTUAL);
        scale = table.bind(P + "#scale(FFF)V", MemberBindings.Kind.VIRTUAL);
        x = MemberBindings.call(table.bind(AXIS + "#XP", MemberBindings.Kind.GET_STATIC));
        y = MemberBindings.call(table.bind(AXIS + "#YP", MemberBindings.Kind.GET_STATIC));
        z = MemberBindings.call(table.bind(AXIS + "#ZP", MemberBindings.Kind.GET_STATIC));
        boolean jomlJ = release.equals("1.20.1")
                || release.equals("1.21.4");
        // mulPose takes Quaternionf on 1.20.1 and 1.21.4 and Quaternionfc later. 26.3 instead
        // rotates by axis and degrees directly, so no quaternion handle is bound.
        String joml = jomlJ ? "Quaternionf" : "Quaternionfc";
        rotate = table.bind(P + (direct
                        ? "#rotateDegrees(Lcom/mojang/math/Axis;F)V"
                        : "#mulPose(Lorg/joml/" + joml + ";)V"),
                MemberBindings.Kind.VIRTUAL);
        quaternion = direct ? null : table.bind(AXIS + "#rotationDegrees(F)Lorg/joml/Quaternionf;",
                MemberBindings.Kind.VIRTUAL);
    }

    public void configure(boolean block, boolean bow, boolean rod, boolean food,
                          boolean sneak, boolean armor) {
        this.rod = rod;
        this.armor = armor;
        this.block = block;
        this.bow = bow;
        this.food = food;
        this.sneak = sneak;
        // Turning blocking off clears the clock, so a stale swing cannot resume when blocking is
        // turned back on.
        if (!block) resetSwing();
    }

    /**
     * Advances the blocking swing clock from the attack key while the player blocks.
     */
    public void tick() {
        Object player = this.player.get();
        // Any of these stops and resets the clock: blocking disabled, no player, a screen open, or
        // the player's active item not using the BLOCK animation.
        if (!block || player == null || screen.getAsBoolean()
                || !action(MemberBindings.call(activeStack, player)).equals("BLOCK")) {
            resetSwing();
            return;
        }
        // A different player object restarts the clock from rest.
        if (player != swingingPlayer) {
            swingTick = 0;
            swingingPlayer = player;
        }
        // A six-tick swing starts whenever attack is held at its rest point.
        if (swingTick == 0 || swingTick == 6) {
            // With attack held, the clock runs 1, 2, …, 6 and then back to 1. If attack is up at 0
            // or 6, it drops to or stays at 0.
            swingTick = ((Boolean) MemberBindings.call(down, attackKey)).booleanValue() ? 1 : 0;
        } else {
            swingTick++;
        }
    }

    private void resetSwing() {
        swingingPlayer = null;
        swingTick = 0;
    }

    private String action(Object stack) {
        return ((Enum<?>) MemberBindings.call(animation, stack)).name();
    }

    private Object actor(Object[] arguments) {
        // On 26.3, slot 4 is the PlayerRenderState and avatar yields the state the other getters
        // read; otherwise slot 4 is the player itself.
        return direct ? MemberBindings.call(extracted.avatar, arguments[4]) : arguments[4];
    }

    private boolean active(Object entity, Object[] arguments) {
        if (entity == null) {
            return false;
        }
        if (direct) {
            // 26.3 has no active stack to compare, so it checks only the using flag and the hand.
            // Other releases require the exact stack instance being drawn to be the one in use.
            return (Boolean) MemberBindings.call(extracted.using, entity)
                    && MemberBindings.call(extracted.useHand, entity) == arguments[3];
        }
        return MemberBindings.call(activeStack, entity) == arguments[0]
                && MemberBindings.call(useHand, entity) == arguments[3];
    }

    private int side(Object entity, Object hand) {
        Object main = direct ? MemberBindings.call(extracted.arm, entity)
                : MemberBindings.call(mainArm, entity);
        // Returns 1 when the drawn hand is on the right (main hand with a right main arm, or off
        // hand with a left one) and -1 otherwise. Every rotation and x offset is multiplied by it.
        boolean right = ((Enum<?>) main).name().equals("RIGHT");
        boolean main_hand = ((Enum<?>) hand).name().equals("MAIN_HAND");
        return right == main_hand ? 1 : -1;
    }

    private void draw(Object[] arguments) {
        if (!rod && !block && !food && !bow) {
            return;
        }
        Object stack = arguments[0];
        Object matrices = arguments[1];
        Object entity = actor(arguments);
        if (entity == null) {
            return;
        }
        int side = side(entity, arguments[3]);
        // The rod pose applies whenever a fishing rod is drawn, before and independent of any
        // item-use check.
        if (rod && fishingRod.isInstance(MemberBindings.call(item, stack))) {
            rodPose(matrices, side);
            return;
        }
        if (!active(entity, arguments)) {
            return;
        }
        String use = action(stack);
        // Only use animations whose switch is on continue; for example, a BOW use with bow off
        // draws unchanged.
        boolean active = (block && use.equals("BLOCK"))
                || (food && (use.equals("EAT") || use.equals("DRINK")))
                || (bow && use.equals("BOW"));
        if (!active) {
            return;
        }
        float tickDelta = (Float) arguments[2];
        float progress = direct ? (Float) MemberBindings.call(extracted.swing, entity)
                : (Float) MemberBindings.call(swing, entity, tickDelta);
        // When the game reports no swing, a blocking player falls back to the tick clock. This
        // requires the clock to belong to the current player and no screen to be open.
        if (progress == 0.0F && use.equals("BLOCK")
                && player.get() == swingingPlayer && swingTick > 0
                && !screen.getAsBoolean()) {
            // Maps clock ticks 1 to 6 plus the partial tick onto 0 to 1. Tick 4 at partial 0.5
            // gives 3.5 / 6 ≈ 0.583; tick 1 at partial 0 gives 0, which is skipped below.
            progress = (swingTick - 1 + tickDelta) / 6.0F;
        }
        if (progress <= 0.0F) {
            return;
        }
        // Example at progress 0.25: arc = sin(0.5π) = 1, so the turns are y ≈ -3.9·side, z
        // -20·side and x -80.
        float arc = (float) Math.sin(Math.sqrt(progress) * Math.PI);
        turn(matrices, y, -20 * side * (float) Math.sin(progress * progress * Math.PI));
        turn(matrices, z, -20 * side * arc);
        turn(matrices, x, -80 * arc);
    }

    private void turn(Object matrices, Object axis, float degrees) {
        if (direct) {
            MemberBindings.call(rotate, matrices, axis, degrees);
        } else {
            MemberBindings.call(rotate, matrices,
                    MemberBindings.call(quaternion, axis, degrees));
        }
    }

    /**
     * Applies the old first-person bow stance while the player draws the bow
     * in the hooked hand.
     */
    private void bowPose(Object[] arguments) {
        if (!bow) {
            return;
        }
        Object entity = actor(arguments);
        // active returns false for a null actor, so no separate null check is needed here.
        if (!active(entity, arguments)) {
            return;
        }
        int side = side(entity, arguments[3]);
        Object matrices = arguments[1];
        // Non-26.3 releases build a fractional count from whole use ticks: 10 ticks at partial 0.5
        // gives 9.5. 26.3 reads the float directly.
        float elapsed = direct ? (Float) MemberBindings.call(extracted.ticks, entity)
                : (Integer) MemberBindings.call(useTicks, entity)
                        + (Float) arguments[2] - 1;
        float strength = BowMotion.draw(elapsed);
        float tremor = BowMotion.bob(elapsed, strength);
        // Tilts the hand, then offsets it by side, with tremor added to the height and strength
        // pushing it along z.
        turn(matrices, z, -18 * side);
        turn(matrices, y, -12 * side);
        turn(matrices, x, -8);
        MemberBindings.call(translate, matrices, -0.9F * side, 0.2F + tremor,
                strength * 0.1F);
        // The z 25 and y -50 turns and their exact inverses after the stretch make the z scale of
        // 1 + 0.2·strength act along a tilted axis. The surrounding translates put the pivot 0.5
        // up.
        turn(matrices, z, 25 * side);
        turn(matrices, y, -50 * side);
        MemberBindings.call(translate, matrices, 0.0F, 0.5F, 0.0F);
        MemberBindings.call(scale, matrices, 1.0F, 1.0F, 1.0F + strength * 0.2F);
        MemberBindings.call(translate, matrices, 0.0F, -0.5F, 0.0F);
        turn(matrices, y, 50 * side);
        turn(matrices, z, -25 * side);
        // Reports the bow pose as applied.
        arguments[0] = Boolean.TRUE;
    }

    private void rodPose(Object matrices, int side) {
        // Fixed rod transform. Every y and z turn and the x offset scale with side, so the left
        // hand mirrors the right.
        turn(matrices, y, 180 * side);
        MemberBindings.call(translate, matrices, 0.0F, -0.3F, 0.0F);
        MemberBindings.call(scale, matrices, 1.5F, 1.5F, 1.5F);
        turn(matrices, y, 50 * side);
        turn(matrices, z, -25 * side);
        MemberBindings.call(translate, matrices, -0.4375F * side, 0.4375F, 0.0F);
        turn(matrices, y, 180 * side);
        MemberBindings.call(scale, matrices, 0.58823526F, 0.58823526F, 0.58823526F);
        turn(matrices, z, -25 * side);
        turn(matrices, y, -45 * side);
        MemberBindings.call(translate, matrices, 0.0F, -0.25F, -0.125F);
    }
}

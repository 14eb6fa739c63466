/*
 * Connects the local player and the avatar render pipeline to the LocalEmotes port. capture()
 * reports a still, controllable player as an emote origin, and movement() tells whether a binding
 * is one of the movement keys. After an avatar render state is extracted, the extract hook stores
 * either a pose sampled for the local player or a remote-player record, keyed by that state. After
 * the player model's setupAnim, apply() looks the state up and adds the pose's angle deltas to
 * head, arm and leg parts. invalidate() clears both stores and replaces the epoch; it runs when
 * the user object changes or a screen is opened.
 */
package neutron.adapter.mc261.hooks;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.mc261.game.Mc261Game;
import neutron.spi.Keys;
import neutron.spi.port.LocalEmotes;

final class Mc261Emotes implements LocalEmotes {
    static final String EVENT = "local-player-pose";
    static final String EXTRACT = "local-emote-extract";
    static final String SCREEN = "local-emote-screen";

    private static final String MC = "net/minecraft/client/Minecraft#";
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private static final String KEY = "net/minecraft/client/KeyMapping#";
    private static final String MODEL = "net/minecraft/client/model/HumanoidModel#";
    private static final String PART = "net/minecraft/client/model/geom/ModelPart#";
    private static final String STATE =
            "net/minecraft/client/renderer/entity/state/AvatarRenderState";

    private final Mc261Game game;
    private final ModernInput input;
    private final MethodHandle camera, user, focused, options, alive, spectator, sleeping;
    private final MethodHandle vehicle;
    private final MethodHandle x, y, z;

    private final MethodHandle down, boundKey, keyForCode;
    private final MethodHandle head, leftArm, rightArm, leftLeg, rightLeg;
    private final MethodHandle pitch, setPitch, roll, setRoll, keyboardType, mouseType;
    private final List<MethodHandle> movement;

    /**
     * standing is true only when the actor had no vehicle. It decides whether leg deltas are
     * applied.
     */
    private record Sample(LocalEmotes.Pose pose, boolean standing) {}

    private final StateSnapshots<Sample> samples = new StateSnapshots<>();
    private final EmoteRenderActors actors = new EmoteRenderActors();
    /**
     * Bound only by bindRemote. While stateId is null, remoteEnabled keeps remote actors disabled,
     * so the remote path never invokes these handles unbound.
     */
    private MethodHandle invisible, spectatorState, actorId, stateId;
    private ProviderBadges badges;
    private Supplier<LocalEmotes.Pose> sampler;
    /**
     * Compared by identity in capture(). A different object triggers invalidate().
     */
    private Object lastUser;
    /**
     * Replaced by a new object on every invalidate() and passed into each Origin. Two origins
     * share an epoch only if no invalidation happened between their captures.
     */
    private Object epoch = new Object();

    Mc261Emotes(MemberBindings b, Mc261Game game, ModernInput input) {
        this.game = game;
        this.input = input;
        camera = b.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;",
                MemberBindings.Kind.VIRTUAL);
        user = b.bind(MC + "getUser()Lnet/minecraft/client/User;", MemberBindings.Kind.VIRTUAL);
        focused = b.bind(MC + "isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
        options = b.bind(MC + "options", MemberBindings.Kind.GET);
        alive = b.bind(ENTITY + "isAlive()Z", MemberBindings.Kind.VIRTUAL);
        spectator = b.bind(ENTITY + "isSpectator()Z", MemberBindings.Kind.VIRTUAL);
        sleeping = b.bind("net/minecraft/world/entity/LivingEntity#isSleeping()Z",
                MemberBindings.Kind.VIRTUAL);
        vehicle = b.bind(ENTITY + "getVehicle()Lnet/minecraft/world/entity/Entity;",
                MemberBindings.Kind.VIRTUAL);
        x = b.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
        y = b.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
        z = b.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
        // Getters for the five movement key mappings in Options. Both capture() and movement()
        // walk this list.
        movement = List.of("keyUp", "keyDown", "keyLeft", "keyRight", "keyJump").stream()
                .map(name -> b.bind(
                        "net/minecraft/client/Options#" + name, MemberBindings.Kind.GET))
                .toList();
        down = b.bind(KEY + "isDown()Z", MemberBindings.Kind.VIRTUAL);
        boundKey = b.bind(KEY + "key", MemberBindings.Kind.GET);
        String type = "com/mojang/blaze3d/platform/InputConstants$Type#";
        keyForCode = b.bind(type + "getOrCreate(I)Lcom/mojang/blaze3d/platform/InputConstants$Key;",
                MemberBindings.Kind.VIRTUAL);
        // The two static type constants decide whether keyForCode builds a MOUSE key or a KEYSYM
        // key from a code.
        keyboardType = b.bind(type + "KEYSYM", MemberBindings.Kind.GET_STATIC);
        mouseType = b.bind(type + "MOUSE", MemberBindings.Kind.GET_STATIC);

        head = b.bind(MODEL + "head", MemberBindings.Kind.GET);
        leftArm = b.bind(MODEL + "leftArm", MemberBindings.Kind.GET);
        rightArm = b.bind(MODEL + "rightArm", MemberBindings.Kind.GET);
        leftLeg = b.bind(MODEL + "leftLeg", MemberBindings.Kind.GET);
        rightLeg = b.bind(MODEL + "rightLeg", MemberBindings.Kind.GET);
        // Angles have separate getter and setter handles, so add() can read a part's current value
        // and write it back with a delta.
        pitch = b.bind(PART + "xRot", MemberBindings.Kind.GET);
        setPitch = b.bind(PART + "xRot", MemberBindings.Kind.SET);
        roll = b.bind(PART + "zRot", MemberBindings.Kind.GET);
        setRoll = b.bind(PART + "zRot", MemberBindings.Kind.SET);
    }

    /**
     * Each step drops state-keyed data, so an Origin captured before this call never shares an
     * epoch with one captured after it.
     */
    void invalidate() {
        actors.clear();
        epoch = new Object();
        samples.clear();
    }

    void bindRemote(MemberBindings b) {
        invisible = b.bind(
                "net/minecraft/client/renderer/entity/state/EntityRenderState#isInvisible",
                MemberBindings.Kind.GET);
        spectatorState = b.bind(STATE + "#isSpectator", MemberBindings.Kind.GET);
        actorId = b.bind(ENTITY + "getId()I", MemberBindings.Kind.VIRTUAL);
        stateId = b.bind(STATE + "#id", MemberBindings.Kind.GET);
    }

    void bindBadges(ProviderBadges badges) { this.badges = badges; }

    @Override
    public void remoteEnabled(boolean enabled) { actors.enabled(enabled && stateId != null); }

    @Override
    public LocalEmotes.Origin capture() {
        Object actor = game.player();
        Object mc = game.minecraft();
        try {
            // The null check comes first so that no handle is invoked with a null player. The
            // player must also be the camera entity, the window active, and the player alive, not
            // a spectator and not sleeping.
            if (actor == null || actor != camera.invoke(mc) || !(boolean) focused.invoke(mc) ||
                    !(boolean) alive.invoke(actor) || (boolean) spectator.invoke(actor) ||
                    (boolean) sleeping.invoke(actor)) {
                return null;
            }
            Object settings = options.invoke(mc);
            // No origin while any movement key is held.
            for (MethodHandle field : movement) {
                if ((boolean) down.invoke(field.invoke(settings))) return null;
            }
            Object currentUser = user.invoke(mc);
            // Reached only after every null return, so a user change is noticed only on a capture
            // that would succeed.
            if (currentUser != lastUser) { invalidate(); lastUser = currentUser; }
            return new LocalEmotes.Origin(actor, game.level(), epoch, vehicle.invoke(actor),
                    (double) x.invoke(actor), (double) y.invoke(actor), (double) z.invoke(actor));
        } catch (Throwable e) {
            // Errors escape unchanged. Runtime exceptions are rethrown as they are, and checked
            // ones are wrapped.
            throw propagate(e);
        }
    }

    @Override
    public boolean movement(int binding) {
        boolean mouse = Keys.isMouse(binding);
        // A keyboard binding with no native key maps to -1. Any negative code, including one from
        // the mouse path, returns false before any game call.
        int code = mouse ? Keys.mouseButton(binding) : input.nativeKey(binding).orElse(-1);
        if (code < 0) return false;
        try {
            Object settings = options.invoke(game.minecraft());
            // Builds the game's key object for this code and type, then compares it by equals with
            // the key bound to each movement mapping. A code equal to whatever key jump is bound
            // to, for example, returns true.
            Object wanted = keyForCode.invoke(mouse ? mouseType.invoke() : keyboardType.invoke(), code);
            for (MethodHandle field : movement) {
                Object key = field.invoke(settings);
                if (wanted.equals(boundKey.invoke(key))) return true;
            }
            return false;
        } catch (Throwable e) { throw propagate(e); }
    }

    @Override
    public void sampler(Supplier<LocalEmotes.Pose> sampler) {
        // Samples produced by the previous sampler are cleared before the swap, so apply() never
        // uses them afterwards.
        samples.clear();
        this.sampler = sampler;
    }

    HookSpec extractHook() {
        // Runs on every normal return of extractRenderState. The handler receives the avatar and
        // its render state as a[0] and a[1].
        return new HookSpec(EXTRACT,
                "net/minecraft/client/renderer/entity/player/AvatarRenderer#"
                        + "extractRenderState(Lnet/minecraft/world/entity/Avatar;"
                        + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
                HookSpec.Site.NORMAL_RETURNS, 1, List.of(0, 1), false,
                (events, a) -> extract(a[0], a[1]));
    }

    private void extract(Object actor, Object state) {
        // Both stores are emptied for this state first. An entry from an earlier extraction into
        // the same state object never survives, whichever branch follows.
        samples.remove(state);
        actors.remove(state);
        if (actor != game.player()) {
            // A remote record needs remote poses enabled, badges bound and a visible state.
            // Whether the actor had a vehicle now is stored as mounted.
            if (!actors.enabled() || badges == null) return;
            try {
                if (visible(state)) {
                    actors.capture(state, actor, badges.remotePlayer(actor), vehicle.invoke(actor) != null);
                }
            } catch (Throwable e) { throw propagate(e); }
            return;
        }
        // For the local player the sampler is asked once per extraction. With no sampler or a null
        // pose the state has no sample and no record, so apply() returns without changes.
        if (sampler == null) return;
        LocalEmotes.Pose pose = sampler.get();
        if (pose == null) return;
        try { samples.publish(state, new Sample(pose, vehicle.invoke(actor) == null)); }
        catch (Throwable e) { throw propagate(e); }
    }

    private boolean visible(Object state) throws Throwable {
        // A state counts as visible only when it is neither invisible nor a spectator state.
        return !(boolean) invisible.invoke(state) && !(boolean) spectatorState.invoke(state);
    }

    HookSpec hook() {
        // Runs after setupAnim returns, so apply() adds its deltas on top of the angles the game
        // has just set.
        return new HookSpec(EVENT,
                "net/minecraft/client/model/player/PlayerModel#"
                        + "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
                HookSpec.Site.NORMAL_RETURNS, 1, List.of(-1, 0), false,
                (events, a) -> apply(a[0], a[1]));
    }

    HookSpec screenHook() {
        return new HookSpec(SCREEN, MC + "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
                HookSpec.Site.ENTRY, 1, List.of(0), false, (events, a) -> {
                    // Opening any screen (non-null argument) while a sampler is set triggers
                    // invalidate(). Closing a screen (null) does nothing.
                    if (sampler != null && a[0] != null) invalidate();
                });
    }

    private void apply(Object model, Object state) {
        // Returns early when neither local sampling nor remote poses are active.
        if (sampler == null && !actors.enabled()) return;
        try {
            Sample sample = samples.get(state);
            if (sample == null) {
                EmoteRenderActors.Actor extracted = actors.get(state);
                // The remote path needs a stored record, bound badges, and a state that is still
                // visible at animation time.
                if (extracted == null || badges == null || !visible(state)) return;
                Object actor = extracted.actor().get();
                // The weak actor may have been collected. The id comparison skips the pose when
                // the entity's id no longer equals the id in the state.
                if (actor == null || (int) actorId.invoke(actor) != (int) stateId.invoke(state)) return;
                LocalEmotes.Pose pose = badges.emotePose(extracted.identity(), actor);
                if (pose == null) return;
                // Legs follow a remote pose only if the actor was unmounted both at extraction and
                // now.
                sample = new Sample(pose, !extracted.mounted() && vehicle.invoke(actor) == null);
            }
            LocalEmotes.Pose p = sample.pose();
            // Deltas are added, not assigned. The nod goes to head pitch, each arm gets pitch and
            // roll, and legs get pitch only.
            add(head.invoke(model), pitch, setPitch, p.nod);
            Object left = leftArm.invoke(model);
            Object right = rightArm.invoke(model);
            add(left, pitch, setPitch, p.leftPitch);
            add(right, pitch, setPitch, p.rightPitch);
            add(left, roll, setRoll, p.leftRoll);
            add(right, roll, setRoll, p.rightRoll);
            if (sample.standing()) {
                add(leftLeg.invoke(model), pitch, setPitch, p.leftStep);
                add(rightLeg.invoke(model), pitch, setPitch, p.rightStep);
            }
        } catch (Throwable e) { throw propagate(e); }
    }

    private static void add(Object part, MethodHandle read, MethodHandle write, float delta)
            throws Throwable {
        // For example, a part with xRot 0.5 and delta -0.25 ends at 0.25. A zero delta still reads
        // and writes the field.
        write.invoke(part, (float) read.invoke(part) + delta);
    }

    /**
     * Errors are thrown from here directly. Anything else is returned so callers can write throw
     * propagate(e): runtime exceptions as they are, checked throwables wrapped in
     * IllegalStateException.
     */
    private static RuntimeException propagate(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) return runtime;
        return new IllegalStateException(failure);
    }
}

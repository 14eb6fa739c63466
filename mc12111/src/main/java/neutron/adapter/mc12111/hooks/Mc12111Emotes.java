/*
 * Adds emote poses on top of player model animation by using two render hooks that share one
 * render state object. At the end of render-state extraction, `extract` files either a local
 * `Sample` from the installed sampler or a remote `Actor` under that state. At the end of
 * `setupAnim`, `apply` looks the same state up and adds the pose's angles to the head, arm and leg
 * parts. `capture` decides whether the local player may start an emote right now and hands out an
 * `Origin` stamped with the current epoch. `invalidate` replaces the epoch and clears both tables
 * when the user changes or a screen opens. `bindRemote` must run before remote emotes can be
 * enabled.
 */
package neutron.adapter.mc12111.hooks;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.mc12111.game.Mc12111Game;
import neutron.spi.Keys;
import neutron.spi.port.LocalEmotes;

final class Mc12111Emotes implements LocalEmotes {
    static final String EVENT = "local-player-pose";
    static final String EXTRACT = "local-emote-extract";
    private static final String MC = "net/minecraft/client/Minecraft#";
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private static final String KEY = "net/minecraft/client/KeyMapping#";
    private static final String MODEL = "net/minecraft/client/model/HumanoidModel#";
    private static final String PART = "net/minecraft/client/model/geom/ModelPart#";
    private static final String STATE = "net/minecraft/client/renderer/entity/state/AvatarRenderState";
    private final Mc12111Game game;
    private final ModernInput input;
    private final MethodHandle camera;
    private final MethodHandle user;
    private final MethodHandle focused;
    private final MethodHandle options;
    private final MethodHandle alive;
    private final MethodHandle spectator;
    private final MethodHandle sleeping;
    private final MethodHandle vehicle;
    private final MethodHandle x;
    private final MethodHandle y;
    private final MethodHandle z;
    private final MethodHandle down;
    private final MethodHandle boundKey;
    private final MethodHandle keyForCode;
    private final MethodHandle head;
    private final MethodHandle leftArm;
    private final MethodHandle rightArm;
    private final MethodHandle leftLeg;
    private final MethodHandle rightLeg;
    private final MethodHandle pitch;
    private final MethodHandle setPitch;
    private final MethodHandle roll;
    private final MethodHandle setRoll;
    private final List<MethodHandle> movement;
    private final MethodHandle keyboardType;
    private final MethodHandle mouseType;
    /**
     * `standing` decides whether leg steps are applied, and it is true only when the actor is not
     * riding anything.
     */
    private record Sample(LocalEmotes.Pose pose, boolean standing) {}
    private final StateSnapshots<Sample> samples = new StateSnapshots<>();
    private final EmoteRenderActors actors = new EmoteRenderActors();
    /**
     * These four handles stay null until `bindRemote` runs, and `remoteEnabled` refuses to switch
     * on while `stateId` is still null.
     */
    private MethodHandle invisible;
    private MethodHandle spectatorState;
    private MethodHandle actorId;
    private MethodHandle stateId;
    private ProviderBadges badges;
    private Supplier<LocalEmotes.Pose> sampler;
    /**
     * Compared by identity in `capture`, so any new user object, even an equal one, triggers
     * `invalidate`.
     */
    private Object lastUser;
    /**
     * Gets a fresh identity on every `invalidate` and is copied into each `Origin`, so an `Origin`
     * made before an invalidation carries a different epoch from one made after it.
     */
    private Object epoch = new Object();

    Mc12111Emotes(MemberBindings bindings, Mc12111Game game, ModernInput input) {
        this.game = game;
        this.input = input;
        camera = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
        user = bindings.bind(MC + "getUser()Lnet/minecraft/client/User;", MemberBindings.Kind.VIRTUAL);
        focused = bindings.bind(MC + "isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
        options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
        alive = bindings.bind(ENTITY + "isAlive()Z", MemberBindings.Kind.VIRTUAL);
        spectator = bindings.bind(ENTITY + "isSpectator()Z", MemberBindings.Kind.VIRTUAL);
        sleeping = bindings.bind("net/minecraft/world/entity/LivingEntity#isSleeping()Z", MemberBindings.Kind.VIRTUAL);
        vehicle = bindings.bind(ENTITY + "getVehicle()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
        x = bindings.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
        y = bindings.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
        z = bindings.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
        // `capture` and `movement` both walk this list, so a key added here both blocks emote
        // start and counts as a movement binding.
        movement = List.of("keyUp", "keyDown", "keyLeft", "keyRight", "keyJump").stream()
                .map(name -> bindings.bind("net/minecraft/client/Options#" + name, MemberBindings.Kind.GET))
                .toList();
        down = bindings.bind(KEY + "isDown()Z", MemberBindings.Kind.VIRTUAL);
        boundKey = bindings.bind(KEY + "key", MemberBindings.Kind.GET);
        String type = "com/mojang/blaze3d/platform/InputConstants$Type#";
        keyForCode = bindings.bind(type + "getOrCreate(I)Lcom/mojang/blaze3d/platform/InputConstants$Key;",
                MemberBindings.Kind.VIRTUAL);
        keyboardType = bindings.bind(type + "KEYSYM", MemberBindings.Kind.GET_STATIC);
        mouseType = bindings.bind(type + "MOUSE", MemberBindings.Kind.GET_STATIC);
        head = bindings.bind(MODEL + "head", MemberBindings.Kind.GET);
        leftArm = bindings.bind(MODEL + "leftArm", MemberBindings.Kind.GET);
        rightArm = bindings.bind(MODEL + "rightArm", MemberBindings.Kind.GET);
        leftLeg = bindings.bind(MODEL + "leftLeg", MemberBindings.Kind.GET);
        rightLeg = bindings.bind(MODEL + "rightLeg", MemberBindings.Kind.GET);
        pitch = bindings.bind(PART + "xRot", MemberBindings.Kind.GET);
        setPitch = bindings.bind(PART + "xRot", MemberBindings.Kind.SET);
        roll = bindings.bind(PART + "zRot", MemberBindings.Kind.GET);
        setRoll = bindings.bind(PART + "zRot", MemberBindings.Kind.SET);
    }

    /**
     * Clears remote actors and local samples and swaps the epoch, so nothing captured before this
     * call can be matched to a later frame or `Origin`.
     */
    void invalidate() {
        actors.clear();
        epoch = new Object();
        samples.clear();
    }

    void bindRemote(MemberBindings bindings) {
        invisible = bindings.bind("net/minecraft/client/renderer/entity/state/EntityRenderState#isInvisible",
                MemberBindings.Kind.GET);
        spectatorState = bindings.bind(STATE + "#isSpectator", MemberBindings.Kind.GET);
        actorId = bindings.bind(ENTITY + "getId()I", MemberBindings.Kind.VIRTUAL);
        stateId = bindings.bind(STATE + "#id", MemberBindings.Kind.GET);
    }

    void bindBadges(ProviderBadges badges) {
        this.badges = badges;
    }

    /**
     * Remote emotes need the render-state id handle from `bindRemote`, because `apply` compares it
     * with the entity id. Calling `enabled` also clears any records already captured.
     */
    @Override public void remoteEnabled(boolean enabled) {
        actors.enabled(enabled && stateId != null);
    }

    /**
     * Returns null unless the player exists, is the camera entity, is alive, is not a spectator
     * and is not asleep, the window is focused, and no movement key is held down. A user change
     * invalidates before the `Origin` is built, so the returned `Origin` already carries the new
     * epoch.
     */
    @Override public Origin capture() {
        var actor = game.player();
        Object mc = game.minecraft();
        try {
            if (actor == null || actor != camera.invoke(mc) || !(boolean) focused.invoke(mc)
                    || !(boolean) alive.invoke(actor) || (boolean) spectator.invoke(actor)
                    || (boolean) sleeping.invoke(actor))
                return null;
            var settings = options.invoke(mc);
            for (MethodHandle field : movement) {
                if ((boolean) down.invoke(field.invoke(settings)))
                    return null;
            }
            Object currentUser = user.invoke(mc);
            if (currentUser != lastUser) {
                invalidate();
                lastUser = currentUser;
            }
            return new Origin(actor, game.level(), epoch,
                    vehicle.invoke(actor), (double) x.invoke(actor),
                    (double) y.invoke(actor), (double) z.invoke(actor));
        } catch (Throwable failure) {
            throw propagate(failure);
        }
    }

    /**
     * Turns an abstract binding into a native code: the mouse button number for mouse bindings, or
     * the native key, with -1 when there is none. It then builds the matching input key of that
     * type and compares it with the key bound to each movement mapping.
     */
    @Override public boolean movement(int binding) {
        boolean mouse = Keys.isMouse(binding);
        int code = mouse ? Keys.mouseButton(binding)
                : input.nativeKey(binding).orElse(-1);
        if (code < 0)
            return false;
        try {
            var settings = options.invoke(game.minecraft());
            // Picks the mouse or keyboard input type so a mouse button and a keyboard key with the
            // same numeric code never compare equal.
            var wanted = keyForCode.invoke((mouse ? mouseType : keyboardType).invoke(), code);
            for (MethodHandle field : movement) {
                if (wanted.equals(boundKey.invoke(field.invoke(settings)))) return true;
            }
            return false;
        } catch (Throwable failure) {
            throw propagate(failure);
        }
    }

    /**
     * Drops samples produced by the previous sampler so they cannot be applied after the sampler
     * is replaced.
     */
    @Override public void sampler(Supplier<LocalEmotes.Pose> sampler) {
        samples.clear();
        this.sampler = sampler;
    }

    /**
     * Runs at every normal return of the avatar's render-state extraction, with arguments 0 and 1
     * arriving as the avatar and the state to fill.
     */
    HookSpec extractHook() {
        return new HookSpec(EXTRACT, "net/minecraft/client/renderer/entity/player/AvatarRenderer#extractRenderState(" +
                "Lnet/minecraft/world/entity/Avatar;" +
                "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
                HookSpec.Site.NORMAL_RETURNS, 1, List.of(0, 1), false,
                (events, args) -> extract(args[0], args[1]));
    }

    /**
     * Both entries for this state are removed first, so a state never keeps an entry from an
     * earlier extraction when this pass publishes nothing (remote disabled, actor hidden, no
     * identity or a null pose).
     */
    private void extract(Object actor, Object state) {
        samples.remove(state);
        actors.remove(state);
        if (actor != game.player()) {
            if (!actors.enabled() || badges == null) {
                return;
            }
            try {
                if (visible(state)) {
                    // Riding status is recorded here and checked again in `apply`, so `apply`
                    // treats the actor as standing only if it is unmounted at both moments.
                    actors.capture(state, actor, badges.remotePlayer(actor), vehicle.invoke(actor) != null);
                }
            } catch (Throwable failure) {
                throw propagate(failure);
            }
            return;
        }
        // Local player path: nothing is stored without a sampler or when the sampler yields null,
        // so `apply` then leaves the local model untouched.
        if (sampler == null) return;
        LocalEmotes.Pose pose = sampler.get();
        if (pose == null) return;
        try {
            samples.publish(state, new Sample(pose, vehicle.invoke(actor) == null));
        } catch (Throwable failure) {
            throw propagate(failure);
        }
    }

    private boolean visible(Object state) throws Throwable {
        return !(boolean) invisible.invoke(state) && !(boolean) spectatorState.invoke(state);
    }

    /**
     * Runs at the normal returns of the player model's `setupAnim`, after the vanilla angles are
     * set, with inputs -1 and 0 arriving as the model and the render state.
     */
    HookSpec hook() {
        return new HookSpec(EVENT, "net/minecraft/client/model/player/PlayerModel#setupAnim(" +
                "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
                HookSpec.Site.NORMAL_RETURNS, 1, List.of(-1, 0), false,
                (events, args) -> apply(args[0], args[1]));
    }

    /**
     * Only opening a screen, a non-null argument, invalidates, and only while a sampler is
     * installed. Closing a screen passes null and changes nothing.
     */
    HookSpec screenHook() {
        return new HookSpec("local-emote-screen", MC + "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
                HookSpec.Site.ENTRY, 1, List.of(0), false,
                (events, args) -> { if (sampler != null && args[0] != null) invalidate(); });
    }

    private void apply(Object model, Object state) {
        if(sampler == null && !actors.enabled()) return;
        try {
            var sample = samples.get(state);
            // Remote fallback: it also needs badges, a still-visible state, a live weak referent,
            // and an entity id equal to the state's id, so a record whose entity is gone or
            // differs from the state's id is skipped.
            if(sample == null) {
                var extracted = actors.get(state);
                if(extracted == null || badges == null || !visible(state)) return;
                Object actor = extracted.actor().get();
                if(actor == null || (int) actorId.invoke(actor) != (int) stateId.invoke(state)) return;
                var pose = badges.emotePose(extracted.identity(), actor);
                if(pose == null) return;
                sample = new Sample(pose, !extracted.mounted() && vehicle.invoke(actor) == null);
            }
            // Each angle is added to the value `setupAnim` just set, not written over it. For
            // example, a head pitch of 0.2 with a nod of 0.1 ends at 0.3.
            var p = sample.pose();
            add(head.invoke(model), pitch, setPitch, p.nod);
            Object left = leftArm.invoke(model);
            Object right = rightArm.invoke(model);
            add(left, pitch, setPitch, p.leftPitch);
            add(right, pitch, setPitch, p.rightPitch);
            add(left, roll, setRoll, p.leftRoll);
            add(right, roll, setRoll, p.rightRoll);
            // Leg steps apply only when standing, so a riding actor keeps its vanilla leg pose.
            if(sample.standing()) {
                add(leftLeg.invoke(model), pitch, setPitch, p.leftStep);
                add(rightLeg.invoke(model), pitch, setPitch, p.rightStep);
            }
        } catch (Throwable failure) {
            throw propagate(failure);
        }
    }

    /**
     * Reads the part's current float angle through `read` and writes back that value plus `delta`
     * through `write`.
     */
    private static void add(Object part, MethodHandle read, MethodHandle write, float delta) throws Throwable {
        write.invoke(part, (float) read.invoke(part) + delta);
    }

    /**
     * Errors are thrown from here directly, unchecked exceptions are returned as they are, and
     * checked ones are wrapped in `IllegalStateException`. Callers write `throw propagate(...)` so
     * the compiler sees every path end.
     */
    private static RuntimeException propagate(Throwable failure) {
        if(failure instanceof Error error) throw error;
        if(failure instanceof RuntimeException runtime) return runtime;
        return new IllegalStateException(failure);
    }
}

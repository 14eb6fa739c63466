/*
 * Adds emote angle offsets to the humanoid player model's head, arms and legs, reaching game
 * members through method handles bound by name. Three hooks cooperate. The extract hook runs after
 * the avatar render state is built and stores a Sample keyed by that state: from the sampler for
 * the local player, or an actor snapshot for a remote one. The setupAnim hook looks up the same
 * state and adds the offsets to the model parts. The setScreen hook drops cached data when a
 * screen opens. capture and movement serve the local emote controller, and propagate converts
 * checked throwables from handle calls into unchecked exceptions.
 */
package neutron.adapter.mc262.hooks;

import static neutron.adapter.common.binding.MemberBindings.Kind.GET;
import static neutron.adapter.common.binding.MemberBindings.Kind.GET_STATIC;
import static neutron.adapter.common.binding.MemberBindings.Kind.SET;
import static neutron.adapter.common.binding.MemberBindings.Kind.VIRTUAL;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Supplier;
import java.util.stream.Stream;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.v3.StateSnapshots;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.mc262.game.Mc262Game;
import neutron.spi.Keys;
import neutron.spi.port.LocalEmotes;

final class Mc262Emotes implements LocalEmotes {
    /**
     * Hook identifiers carried by the HookSpecs built below.
     */
    static final String EVENT = "local-player-pose";
    static final String EXTRACT = "local-emote-extract";
    static final String SCREEN = "local-emote-screen";

    /**
     * Angle offsets copied from a Pose. When standing is false, the leg offsets are skipped.
     */
    private static final class Sample {
        final float nod, leftPitch, rightPitch, leftRoll, rightRoll, leftStep, rightStep;
        final boolean standing;

        Sample(float nod, float leftPitch, float rightPitch, float leftRoll, float rightRoll,
                float leftStep, float rightStep, boolean standing) {
            this.nod = nod;
            this.leftPitch = leftPitch;
            this.rightPitch = rightPitch;
            this.leftRoll = leftRoll;
            this.rightRoll = rightRoll;
            this.leftStep = leftStep;
            this.rightStep = rightStep;
            this.standing = standing;
        }
    }

    private static final String MC = "net/minecraft/client/Minecraft#";
    private static final String ENTITY = "net/minecraft/world/entity/Entity#", KEY = "net/minecraft/client/KeyMapping#",
            MODEL = "net/minecraft/client/model/HumanoidModel#", PART = "net/minecraft/client/model/geom/ModelPart#",
            STATE = "net/minecraft/client/renderer/entity/state/AvatarRenderState";
    private final Mc262Game game; private final ModernInput input;
    private final MethodHandle camera, user, focused, options, alive, spectator, sleeping, vehicle,
            x, y, z, down, boundKey, keyType, keyValue, head, leftArm, rightArm, leftLeg, rightLeg,
            pitch, setPitch, roll, setRoll, keyboardType, mouseType;
    /**
     * Getters for the forward, back, left, right and jump key mappings, in that order. Both
     * capture and movement scan all of them.
     */
    private final List<MethodHandle> movement;

    private final StateSnapshots<Sample> samples = new StateSnapshots<>();
    private final EmoteRenderActors actors = new EmoteRenderActors();
    /**
     * These stay null until bindRemote runs, and remoteEnabled keeps remote capture off while
     * stateId is null.
     */
    private MethodHandle invisible, spectatorState, actorId, stateId;
    private ProviderBadges badges;
    private Supplier<Pose> sampler;
    /**
     * A change of user since the last capture triggers invalidate.
     */
    private Object lastUser;
    /**
     * A fresh identity object created by each invalidate and handed out in every Origin.
     */
    private Object epoch = new Object();

    Mc262Emotes(MemberBindings bindings, Mc262Game game, ModernInput input, String game_version) {
        this.game = game;
        this.input = input;
        camera = bindings.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;", VIRTUAL);
        user = bindings.bind(MC + "getUser()Lnet/minecraft/client/User;", VIRTUAL);
        focused = bindings.bind(MC + "isWindowActive()Z", VIRTUAL);
        options = bindings.bind(MC + "options", GET);
        alive = bindings.bind(ENTITY + "isAlive()Z", VIRTUAL);
        spectator = bindings.bind(ENTITY + "isSpectator()Z", VIRTUAL);
        sleeping = bindings.bind("net/minecraft/world/entity/LivingEntity#isSleeping()Z", VIRTUAL);
        vehicle = bindings.bind(ENTITY + "getVehicle()Lnet/minecraft/world/entity/Entity;", VIRTUAL);
        x = bindings.bind(ENTITY + "getX()D", VIRTUAL);
        y = bindings.bind(ENTITY + "getY()D", VIRTUAL);
        z = bindings.bind(ENTITY + "getZ()D", VIRTUAL);
        movement = Stream.of("keyUp", "keyDown", "keyLeft", "keyRight", "keyJump")
                .map(field -> bindings.bind("net/minecraft/client/Options#" + field, GET)).toList();
        down = bindings.bind(KEY + "isDown()Z", VIRTUAL);
        boundKey = bindings.bind(KEY + "key", GET);
        String type = "com/mojang/blaze3d/platform/InputConstants$Type#", key = "com/mojang/blaze3d/platform/InputConstants$Key#";
        keyType = bindings.bind(key + "getType()Lcom/mojang/blaze3d/platform/InputConstants$Type;", VIRTUAL);
        keyValue = bindings.bind(key + "getValue()I", VIRTUAL);
        // The name of the keyboard input-type constant depends on game_version: "KEYBOARD" for
        // "26.3", "KEYSYM" otherwise.
        keyboardType = bindings.bind(type + ("26.3".equals(game_version) ? "KEYBOARD" : "KEYSYM"), GET_STATIC);
        mouseType = bindings.bind(type + "MOUSE", GET_STATIC);
        head = bindings.bind(MODEL + "head", GET);
        leftArm = bindings.bind(MODEL + "leftArm", GET);
        rightArm = bindings.bind(MODEL + "rightArm", GET);
        leftLeg = bindings.bind(MODEL + "leftLeg", GET);
        rightLeg = bindings.bind(MODEL + "rightLeg", GET);
        pitch = bindings.bind(PART + "xRot", GET);
        setPitch = bindings.bind(PART + "xRot", SET);
        roll = bindings.bind(PART + "zRot", GET);
        setRoll = bindings.bind(PART + "zRot", SET);
    }

    /**
     * Clears remote snapshots and local samples and replaces the epoch, so Origins built after
     * this carry a different epoch object.
     */
    void invalidate() { actors.clear(); epoch = new Object(); samples.clear(); }
    void bindRemote(MemberBindings bindings) {
        invisible = bindings.bind("net/minecraft/client/renderer/entity/state/EntityRenderState#isInvisible", GET);
        spectatorState = bindings.bind(STATE + "#isSpectator", GET);
        actorId = bindings.bind(ENTITY + "getId()I", VIRTUAL); stateId = bindings.bind(STATE + "#id", GET);
    }
    void bindBadges(ProviderBadges badges) { this.badges = badges; }
    /**
     * Remote capture needs stateId for the id check in apply, so it stays off until bindRemote has
     * run. Each call also clears the actor snapshots.
     */
    public void remoteEnabled(boolean on) { actors.enabled(on && stateId != null); }

    public Origin capture() {
        Object actor = game.player(), mc = game.minecraft();
        try {
            // Returns null unless the player is the camera entity, the window is active, and the
            // player is alive, not a spectator and not sleeping.
            if (actor == null || actor != camera.invoke(mc) || !(boolean) focused.invoke(mc)
                || !(boolean) alive.invoke(actor) || (boolean) spectator.invoke(actor)
                || (boolean) sleeping.invoke(actor)) return null;
            Object opts = options.invoke(mc);
            // no origin while the player is steering with a movement key
            for (MethodHandle field : movement) if ((boolean) down.invoke(field.invoke(opts))) return null;
            Object u = user.invoke(mc);
            // The epoch is reset before the Origin is built, so the Origin after a user change
            // already carries the new epoch.
            if (u != lastUser) { invalidate(); lastUser = u; }
            return new Origin(actor, game.level(), epoch, vehicle.invoke(actor),
                    (double) x.invoke(actor), (double) y.invoke(actor), (double) z.invoke(actor));
        } catch (Throwable t) { throw propagate(t); }
    }

    public boolean movement(int key) {
        boolean mouse = Keys.isMouse(key);
        try {
            Object opts = options.invoke(game.minecraft());
            // The key's type is compared by reference with the static MOUSE or keyboard constant,
            // so a key of the wrong input type is skipped.
            Object expected = (mouse ? mouseType : keyboardType).invoke();
            for (MethodHandle field : movement) {
                Object binding = boundKey.invoke(field.invoke(opts));
                if (keyType.invoke(binding) != expected) continue;
                int code = (int) keyValue.invoke(binding);
                // The native code is mapped into the same numbering as key before comparing. A
                // code with no mapping never matches.
                OptionalInt mapped = mouse ? input.mouseBinding(code) : input.keyboardBinding(code);
                if (mapped.isPresent() && mapped.getAsInt() == key) return true;
            }
            return false;
        } catch (Throwable t) { throw propagate(t); }
    }

    /**
     * Samples taken from the previous sampler are dropped, so none of them is applied after the
     * switch.
     */
    public void sampler(Supplier<Pose> next) { samples.clear(); sampler = next; }
    HookSpec extractHook() { return new HookSpec(EXTRACT, "net/minecraft/client/renderer/entity/player/AvatarRenderer#extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", HookSpec.Site.NORMAL_RETURNS, 1, List.of(0, 1), false, (hooks, args) -> extract(args[0], args[1])); }

    private void extract(Object actor, Object state) {
        // Any earlier entry for this state object is removed first, so stale data cannot be
        // applied when this call publishes nothing new.
        samples.remove(state); actors.remove(state);
        // Any actor other than the local player takes the remote path, which needs enabled
        // capture, a badges provider and a visible state.
        if (actor != game.player()) {
            if (actors.enabled() && badges != null) try {
                if (visible(state)) actors.capture(state, actor, badges.remotePlayer(actor), vehicle.invoke(actor) != null);
            } catch (Throwable t) { throw propagate(t); }
            return;
        }
        Supplier<Pose> next = sampler; if (next == null) return;
        Pose value = next.get(); if (value == null) return;
        // standing is true only while the local player has no vehicle, so a riding player's legs
        // keep their pose.
        try { samples.publish(state, new Sample(value.nod, value.leftPitch, value.rightPitch,
                value.leftRoll, value.rightRoll, value.leftStep, value.rightStep, vehicle.invoke(actor) == null)); }
        catch (Throwable t) { throw propagate(t); }
    }

    private boolean visible(Object state) throws Throwable
    { return !(boolean) invisible.invoke(state) && !(boolean) spectatorState.invoke(state); }

    /**
     * The callback receives the model first and then the render state. It runs on normal return
     * from setupAnim, after the game has set its own angles.
     */
    HookSpec hook() { return new HookSpec(EVENT, "net/minecraft/client/model/player/PlayerModel#setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", HookSpec.Site.NORMAL_RETURNS, 1, List.of(-1, 0), false, (hooks, args) -> apply(args[0], args[1])); }
    /**
     * Cached data is invalidated only when a non-null screen opens while a sampler is set.
     */
    HookSpec screenHook() { return new HookSpec(SCREEN, "net/minecraft/client/gui/Gui#setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", HookSpec.Site.ENTRY, 1, List.of(0), false, (hooks, args) -> { if (sampler != null && args[0] != null) invalidate(); }); }

    private void apply(Object model, Object state) {
        // Neither a local sampler nor remote capture is active, so nothing can apply.
        if (sampler == null && !actors.enabled()) return;
        try {
            Sample sample = samples.get(state);
            // With no local sample for this state, a remote snapshot is used. It is skipped if the
            // entity has been collected, the state is invisible, or the state's id no longer
            // matches the entity's id.
            if (sample == null) {
                EmoteRenderActors.Actor candidate = actors.get(state);
                if (candidate == null || badges == null || !visible(state)) return;
                Object actor = candidate.actor().get();
                if (actor == null || (int) actorId.invoke(actor) != (int) stateId.invoke(state)) return;
                Pose value = badges.emotePose(candidate.identity(), actor);
                if (value == null) return;
                // A remote actor counts as standing only if it was not mounted at capture time and
                // has no vehicle now.
                sample = new Sample(value.nod, value.leftPitch, value.rightPitch, value.leftRoll,
                        value.rightRoll, value.leftStep, value.rightStep,
                        !candidate.mounted() && vehicle.invoke(actor) == null);
            }
            // The offsets add to the angles setupAnim has just set, so an emote layers on top of
            // the normal animation.
            add(head.invoke(model), pitch, setPitch, sample.nod);
            Object left = leftArm.invoke(model), right = rightArm.invoke(model);
            add(left, pitch, setPitch, sample.leftPitch); add(right, pitch, setPitch, sample.rightPitch);
            add(left, roll, setRoll, sample.leftRoll); add(right, roll, setRoll, sample.rightRoll);
            if (sample.standing) {
                add(leftLeg.invoke(model), pitch, setPitch, sample.leftStep);
                add(rightLeg.invoke(model), pitch, setPitch, sample.rightStep);
            }
        } catch (Throwable t) { throw propagate(t); }
    }

    /**
     * Reads the part's angle and writes back the angle plus value: xRot 0.2 with value 0.3 becomes
     * 0.5.
     */
    private static void add(Object part, MethodHandle read, MethodHandle write, float value) throws Throwable
    { write.invoke(part, (float) read.invoke(part) + value); }

    /**
     * Errors are rethrown directly, RuntimeExceptions are returned unchanged, and checked
     * throwables are wrapped in IllegalStateException. Callers write throw propagate(t) so the
     * compiler sees that the path ends.
     */
    private static RuntimeException propagate(Throwable t) {
        if (t instanceof Error e) throw e;
        return t instanceof RuntimeException re ? re : new IllegalStateException(t);
    }
}

/*
 * Bridges the local-emote port to 1.20.1 rendering through method handles bound at construction.
 * capture decides whether the local player may start an emote and snapshots its level, vehicle,
 * coordinates and current epoch. movement reports whether a key or mouse button is bound to a
 * movement key. During each player draw, begin records who is drawn and the first setupAnim return
 * applies the sampled pose and records the model. A copy from that model is remembered, and the
 * draw's returns call finish. Opening a screen or changing user replaces the epoch.
 */
package neutron.adapter.mc1201.hooks;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.mc1201.game.Mc1201Game;
import neutron.spi.HookInstaller;
import neutron.spi.Keys;
import neutron.spi.port.LocalEmotes;

// Local-emote presentation for 1.20.1: capture reads the local player and its movement keys;
// the first player model pose in a draw applies the sampled emote; the model copy is
// remembered; the draw's return restores state.
final class Mc1201Emotes implements LocalEmotes {

    private final Mc1201Game game;
    private final ModernInput input;
    private final MethodHandle camera, user, focused, options, level, alive, spectator,
        sleeping, vehicle, x, y, z, down, matches, matchesMouse;
    private final List<MethodHandle> movement;
    private final Mc1201ModelPose pose;
    private final EmoteDrawScope draw = new EmoteDrawScope();
    private boolean remoteEnabled;
    private Supplier<Pose> sampler;
    // The last seen user; a change of user starts a new epoch.
    private Object lastUser, epoch = new Object();

    Mc1201Emotes(MemberBindings b, Mc1201Game game, ModernInput input) {
        this.game = game;
        this.input = input;
        camera = b.bind(MC + "getCameraEntity()Lnet/minecraft/world/entity/Entity;",
            MemberBindings.Kind.VIRTUAL);
        user = b.bind(MC + "getUser()Lnet/minecraft/client/User;", MemberBindings.Kind.VIRTUAL);
        focused = b.bind(MC + "isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
        options = b.bind(MC + "options", MemberBindings.Kind.GET);
        level = b.bind(MC + "level", MemberBindings.Kind.GET);
        alive = b.bind(ENTITY + "isAlive()Z", MemberBindings.Kind.VIRTUAL);
        spectator = b.bind(ENTITY + "isSpectator()Z", MemberBindings.Kind.VIRTUAL);
        sleeping = b.bind("net/minecraft/world/entity/LivingEntity#isSleeping()Z", MemberBindings.Kind.VIRTUAL);
        vehicle = b.bind(ENTITY + "getVehicle()Lnet/minecraft/world/entity/Entity;", MemberBindings.Kind.VIRTUAL);
        x = b.bind(ENTITY + "getX()D", MemberBindings.Kind.VIRTUAL);
        y = b.bind(ENTITY + "getY()D", MemberBindings.Kind.VIRTUAL);
        z = b.bind(ENTITY + "getZ()D", MemberBindings.Kind.VIRTUAL);
        // Reads the five KeyMapping fields named here from an Options object; both capture and
        // movement scan this list.
        movement = List.of("keyUp", "keyDown", "keyLeft", "keyRight", "keyJump").stream()
            .map(name -> b.bind("net/minecraft/client/Options#" + name, MemberBindings.Kind.GET))
            .toList();
        down = b.bind(KEY + "isDown()Z", MemberBindings.Kind.VIRTUAL);
        matches = b.bind(KEY + "matches(II)Z", MemberBindings.Kind.VIRTUAL);
        matchesMouse = b.bind(KEY + "matchesMouse(I)Z", MemberBindings.Kind.VIRTUAL);
        pose = new Mc1201ModelPose(b);
    }

    // Starts a new epoch, ending the current animation.
    void invalidate() {
        epoch = new Object();
    }

    public Origin capture() {
        var player = game.player();
        var minecraft = (Object) game.minecraft();
        try {
            // Starts are refused unless the player is the camera entity, the window is focused,
            // and the player is alive and neither spectating nor sleeping.
            if (player == null || player != camera.invoke(minecraft) || !(boolean) focused.invoke(minecraft)
                || !(boolean) alive.invoke(player) || (boolean) spectator.invoke(player)
                || (boolean) sleeping.invoke(player)) {
                return null;
            }
            var settings = options.invoke(minecraft);
            for (var binding : movement) {
                // Any held movement key also refuses a start, so walking or jumping never begins
                // an emote.
                if ((boolean) down.invoke(binding.invoke(settings))) {
                    return null;
                }
            }
            // A different user means a fresh session, so a new epoch begins.
            var now = user.invoke(minecraft);
            // Users are compared by identity, so only a different User object, not an equal one,
            // replaces the epoch.
            if (now != lastUser) {
                invalidate();
                lastUser = now;
            }
            return new Origin(player, level.invoke(minecraft), epoch, vehicle.invoke(player),
                (double) x.invoke(player), (double) y.invoke(player), (double) z.invoke(player));
        } catch (Throwable failure) {
            throw propagate(failure);
        }
    }

    public boolean movement(int binding) {
        var mouse = Keys.isMouse(binding);
        // Mouse bindings use their button number, and keys map through ModernInput; -1 means there
        // is no native key, and the next check turns it into false.
        var code = mouse ? Keys.mouseButton(binding) : input.nativeKey(binding).orElse(-1);
        if (code < 0) {
            return false;
        }
        try {
            var settings = options.invoke(game.minecraft());
            for (var field : movement) {
                var key = field.invoke(settings);
                // Keyboard codes go to matches with -1 as its second argument, and mouse codes go
                // to matchesMouse.
                if (mouse ? (boolean) matchesMouse.invoke(key, code) : (boolean) matches.invoke(key, code, -1)) {
                    return true;
                }
            }
        } catch (Throwable failure) {
            throw propagate(failure);
        }
        return false;
    }

    public void sampler(Supplier<Pose> sampler) {
        this.sampler = sampler;
    }

    // Remote players are identified and posed through the badge registry.
    void bindBadges(ProviderBadges badges) {
        draw.bind(badges::remotePlayer, badges::emotePose);
    }

    public void remoteEnabled(boolean enabled) {
        this.remoteEnabled = enabled;
        // Turning remote posing off ends any draw in progress, so no pose is left applied.
        if (!enabled) {
            finish();
        }
    }

    private void begin(Object actor) {
        // Finishing first means that no state from an earlier draw carries into this one.
        finish();
        draw.begin(actor, game.player(), remoteEnabled);
    }

    /**
     * The end hook gets playerDrawReturns where the other hooks pass 1, because finish must run on
     * every return of the draw or the posed state would outlive it.
     */
    List<HookSpec> hooks(int playerDrawReturns) {
        return List.of(
            new HookSpec("local-emote-begin", DRAW, HookSpec.Site.ENTRY, 1,
                List.of(0), false, (events, args) -> begin(args[0])),
            new HookSpec("local-player-pose", SETUP, HookSpec.Site.NORMAL_RETURNS, 1,
                List.of(-1, 0), false, (events, args) -> {
                    // Only the first setupAnim return in a draw is posed; once posedModel is set,
                    // later returns are ignored until finish.
                    if (posedModel == null) {
                        apply(args[0], args[1]);
                    }
                }),
            new HookSpec("local-emote-copy", COPY, HookSpec.Site.NORMAL_RETURNS, 1,
                List.of(-1, 0), false, (events, args) -> {
                    // Only copies made from the posed model reach rememberCopy; copies between
                    // other models are ignored.
                    if (posedModel == args[0]) {
                        pose.rememberCopy(args[1]);
                    }
                }),
            new HookSpec("local-emote-end", DRAW, HookSpec.Site.NORMAL_RETURNS, playerDrawReturns,
                List.of(), false, (events, args) -> finish()),
            screenHook());
    }

    boolean available(HookInstaller hooks) {
        // All seven hooks must be active, and EVENT is the setup hook's name; key and tick are not
        // among the hooks that hooks() returns.
        return hooks.active(EVENT) && hooks.active("local-emote-begin")
            && hooks.active("local-emote-end") && hooks.active("local-emote-copy")
            && hooks.active("local-emote-screen") && hooks.active("key") && hooks.active("tick");
    }

    private HookSpec screenHook() {
        return new HookSpec("local-emote-screen", MC + "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
            HookSpec.Site.ENTRY, 1, List.of(0), false, (events, args) -> {
                // Opening a screen ends the running animation once a sampler is set, while a null
                // screen argument leaves the epoch alone.
                if (sampler != null && args[0] != null) {
                    invalidate();
                }
            });
    }

    private void apply(Object model, Object player) {
        // The drawn entity goes to sample as its model argument, so it must be the actor that
        // begin recorded; null means no pose for this draw.
        var pose = draw.sample(player, game.player(), sampler);
        if (pose == null) {
            return;
        }
        try {
            // The last argument is true only when the player has no vehicle.
            this.pose.apply(model, pose, vehicle.invoke(player) == null);
            // posedModel is set only after a successful apply; on failure, finish resets
            // everything before the exception propagates.
            posedModel = model;
        } catch (Throwable failure) {
            finish();
            throw propagate(failure);
        }
    }

    private Object posedModel;

    void finish() {
        draw.clear();
        posedModel = null;
        pose.finish();
    }

    /**
     * MethodHandle.invoke declares Throwable, so Errors are thrown from here, unchecked exceptions
     * are returned for the caller to throw, and checked ones are wrapped in IllegalStateException.
     */
    private static RuntimeException propagate(Throwable failure) {
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure instanceof RuntimeException runtime) {
            return runtime;
        }
        return new IllegalStateException(failure);
    }

    /**
     * Shares its name with the setup hook, so available checks that hook through this constant.
     */
    static final String EVENT = "local-player-pose";
    private static final String MC = "net/minecraft/client/Minecraft#";
    private static final String ENTITY = "net/minecraft/world/entity/Entity#";
    private static final String KEY = "net/minecraft/client/KeyMapping#";
    private static final String MODEL = "net/minecraft/client/model/HumanoidModel#";
    private static final String PLAYER = "net/minecraft/client/model/PlayerModel#";
    static final String DRAW = "net/minecraft/client/renderer/entity/player/PlayerRenderer#render"
        + "(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;"
        + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V";
    static final String SETUP = PLAYER + "setupAnim(Lnet/minecraft/world/entity/LivingEntity;"
        + "FFFFF)V";
    static final String COPY = MODEL + "copyPropertiesTo(Lnet/minecraft/client/model/HumanoidModel;)V";
}

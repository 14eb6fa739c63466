/*
 * Projects text labels into the world, reports what the crosshair is aimed at, sends client-only
 * chat messages and plays a UI note sound, all through method handles bound once in the
 * constructor against the game client's members. A host registers a draw callback with onDraw and
 * then calls refresh repeatedly. Each refresh opens a fresh command list, runs the callback, whose
 * label calls append deferred painter commands, and hands the list to the shared overlay under one
 * layer key. Labels issued outside that window are dropped. Sounds started by ding are tracked
 * until they finish or until onDraw(null) clears the layer and stops them.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.WorldMarkers;

/**
 * World marker labels, crosshair targets, local messages and alert sounds.
 */
public final class ModernMarkers implements WorldMarkers {
    /**
     * Key under which this class's commands live in the shared overlay; clear and replace touch
     * only this layer.
     */
    private static final String LAYER = "neutron.markers";

    private final Object client;
    private final ModernWorldOverlay overlay;
    private final MarkerLabel painter;

    // Polling.
    private final MethodHandle level;
    private final MethodHandle player;
    private final MethodHandle focus;
    // Crosshair raycast.
    private final MethodHandle hit;
    private final MethodHandle kind;
    private final MethodHandle blockKind;
    private final MethodHandle entityKind;
    private final MethodHandle hitEntity;
    private final MethodHandle entityWorld;
    private final MethodHandle invisible;
    private final MethodHandle location;
    private final MethodHandle x;
    private final MethodHandle y;
    private final MethodHandle z;
    private final MethodHandle literal;
    private final MethodHandle message;
    private final MethodHandle soundManager;
    private final MethodHandle pling;
    private final MethodHandle value;
    private final MethodHandle sound;
    private final MethodHandle play;
    private final MethodHandle active;
    private final MethodHandle stop;
    // Face of a block hit.
    private final MethodHandle direction;
    private final MethodHandle stepX;
    private final MethodHandle stepY;
    private final MethodHandle stepZ;

    /**
     * Sound instances started by ding that may still be playing; refresh prunes the inactive ones,
     * and onDraw(null) stops them all at once.
     */
    private final List<Object> owned = new ArrayList<>();
    /**
     * Callback set by onDraw; null means drawing is off and refresh does nothing.
     */
    private Runnable draw;
    /**
     * Non-null only while refresh runs the callback, which is how label knows whether it may
     * record.
     */
    private List<ModernWorldOverlay.Command> recording;

    /**
     * Returns null instead of throwing when there is no overlay or when any member cannot be
     * resolved, so callers treat a null result as the feature being absent.
     */
    public static ModernMarkers bind(Host host, MemberBindings bindings, Object client, ModernWorldOverlay overlay) {
        if (overlay == null) return null;
        try {
            return new ModernMarkers(host.releaseId(), bindings, client, overlay);
        } catch (UnresolvedSymbolException missing) {
            host.log("World markers unavailable", missing);
            return null;
        }
    }

    ModernMarkers(String release, MemberBindings bindings, Object client, ModernWorldOverlay overlay) {
        this.client = client;
        this.overlay = overlay;
        // Only the exact release strings 1.20.1 and 1.21.4 turn this on; it switches both the
        // label painter's mode and the SoundManager.play signature bound below.
        boolean buffered = release.equals("1.20.1") || release.equals("1.21.4");
        painter = new MarkerLabel(release, bindings, client, buffered);

        level = bindings.bind("net/minecraft/client/Minecraft#level", MemberBindings.Kind.GET);
        player = bindings.bind("net/minecraft/client/Minecraft#player", MemberBindings.Kind.GET);
        focus = bindings.bind("net/minecraft/client/Minecraft#isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
        hit = bindings.bind("net/minecraft/client/Minecraft#hitResult", MemberBindings.Kind.GET);
        kind = bindings.bind("net/minecraft/world/phys/HitResult#getType()Lnet/minecraft/world/phys/HitResult$Type;",
                MemberBindings.Kind.VIRTUAL);
        blockKind = bindings.bind("net/minecraft/world/phys/HitResult$Type#BLOCK", MemberBindings.Kind.GET_STATIC);
        entityKind = bindings.bind("net/minecraft/world/phys/HitResult$Type#ENTITY", MemberBindings.Kind.GET_STATIC);
        hitEntity = bindings.bind("net/minecraft/world/phys/EntityHitResult#getEntity()Lnet/minecraft/world/entity/Entity;",
                MemberBindings.Kind.VIRTUAL);
        entityWorld = bindings.bind("net/minecraft/world/entity/Entity#level()Lnet/minecraft/world/level/Level;",
                MemberBindings.Kind.VIRTUAL);
        invisible = bindings.bind("net/minecraft/world/entity/Entity#isInvisibleTo(Lnet/minecraft/world/entity/player/Player;)Z",
                MemberBindings.Kind.VIRTUAL);
        direction = bindings.bind("net/minecraft/world/phys/BlockHitResult#getDirection()Lnet/minecraft/core/Direction;",
                MemberBindings.Kind.VIRTUAL);
        stepX = bindings.bind("net/minecraft/core/Direction#getStepX()I", MemberBindings.Kind.VIRTUAL);
        stepY = bindings.bind("net/minecraft/core/Direction#getStepY()I", MemberBindings.Kind.VIRTUAL);
        stepZ = bindings.bind("net/minecraft/core/Direction#getStepZ()I", MemberBindings.Kind.VIRTUAL);
        location = bindings.bind("net/minecraft/world/phys/HitResult#getLocation()Lnet/minecraft/world/phys/Vec3;",
                MemberBindings.Kind.VIRTUAL);
        x = bindings.bind("net/minecraft/world/phys/Vec3#x", MemberBindings.Kind.GET);
        y = bindings.bind("net/minecraft/world/phys/Vec3#y", MemberBindings.Kind.GET);
        z = bindings.bind("net/minecraft/world/phys/Vec3#z", MemberBindings.Kind.GET);
        literal = bindings.bind("net/minecraft/network/chat/Component#literal(Ljava/lang/String;)"
                + "Lnet/minecraft/network/chat/MutableComponent;", MemberBindings.Kind.STATIC);
        // Release ids starting with "1." bind the two-argument displayClientMessage, all others
        // the one-argument sendSystemMessage; localMessage tells them apart by the bound handle's
        // parameter count.
        message = bindings.bind(release.startsWith("1.")
                ? "net/minecraft/client/player/LocalPlayer#displayClientMessage(Lnet/minecraft/network/chat/Component;Z)V"
                : "net/minecraft/client/player/LocalPlayer#sendSystemMessage(Lnet/minecraft/network/chat/Component;)V",
                MemberBindings.Kind.VIRTUAL);
        soundManager = bindings.bind("net/minecraft/client/Minecraft#getSoundManager()"
                + "Lnet/minecraft/client/sounds/SoundManager;", MemberBindings.Kind.VIRTUAL);
        pling = bindings.bind("net/minecraft/sounds/SoundEvents#NOTE_BLOCK_PLING", MemberBindings.Kind.GET_STATIC);
        value = bindings.bind("net/minecraft/core/Holder#value()Ljava/lang/Object;", MemberBindings.Kind.VIRTUAL);
        sound = bindings.bind("net/minecraft/client/resources/sounds/SimpleSoundInstance#forUI("
                + "Lnet/minecraft/sounds/SoundEvent;FF)Lnet/minecraft/client/resources/sounds/SimpleSoundInstance;",
                MemberBindings.Kind.STATIC);
        // The two overloads differ only in return type, and call discards the result either way.
        play = bindings.bind(buffered
                ? "net/minecraft/client/sounds/SoundManager#play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V"
                : "net/minecraft/client/sounds/SoundManager#play(Lnet/minecraft/client/resources/sounds/SoundInstance;)"
                        + "Lnet/minecraft/client/sounds/SoundEngine$PlayResult;",
                MemberBindings.Kind.VIRTUAL);
        active = bindings.bind("net/minecraft/client/sounds/SoundManager#isActive("
                + "Lnet/minecraft/client/resources/sounds/SoundInstance;)Z", MemberBindings.Kind.VIRTUAL);
        stop = bindings.bind("net/minecraft/client/sounds/SoundManager#stop("
                + "Lnet/minecraft/client/resources/sounds/SoundInstance;)V", MemberBindings.Kind.VIRTUAL);
    }

    /**
     * Reports the port usable only when all four host hooks are active; missing any one disables
     * it.
     */
    @Override public boolean available(HookInstaller hooks) {
        return hooks.active("worldOverlay") && hooks.active("key")
                && hooks.active("pointer") && hooks.active("tick");
    }

    /**
     * Funnels every handle invocation: unchecked exceptions and errors pass through unchanged,
     * while checked throwables are wrapped in IllegalStateException so callers need no throws
     * clauses.
     */
    private static Object call(MethodHandle handle, Object... args) {
        try { return handle.invokeWithArguments(args); }
        catch (RuntimeException | Error error) { throw error; }
        catch (Throwable failure) { throw new IllegalStateException("Marker binding failed", failure); }
    }

    @Override public Object world() { return call(level, client); }

    @Override public boolean focused() { return (Boolean) call(focus, client); }

    /**
     * Returns null unless a world, a local player and a hit result all exist. Hit kinds are
     * compared by identity with the bound enum constants. An entity hit is rejected if the entity
     * is null, belongs to a different world object than the current one, or is invisible to the
     * player. Any kind other than entity or block yields null. Entity hits give a bare point,
     * while block hits also carry the struck face's step on each axis.
     */
    @Override public Point target() {
        Object current = world();
        Object owner = call(player, client);
        Object result = call(hit, client);
        if (current == null || owner == null || result == null) return null;
        Object type = call(kind, result);
        if (type == call(entityKind)) {
            Object entity = call(hitEntity, result);
            if (entity == null || call(entityWorld, entity) != current || (Boolean) call(invisible, entity, owner)) return null;
        } else if (type != call(blockKind)) return null;
        Object point = call(location, result);
        if (point == null) return null;
        double px = (Double) call(x, point);
        double py = (Double) call(y, point);
        double pz = (Double) call(z, point);
        if (type == call(entityKind)) return new Point(px, py, pz);
        Object face = call(direction, result);
        return new Point(px, py, pz,
                (Integer) call(stepX, face), (Integer) call(stepY, face), (Integer) call(stepZ, face));
    }

    @Override public void localMessage(String text) {
        Object owner = call(player, client);
        if (owner == null) return;
        Object component = call(literal, text);
        // With three parameters the handle is displayClientMessage, so a trailing false fills its
        // boolean; otherwise it takes just the player and the component.
        if (message.type().parameterCount() == 3) call(message, owner, component, false);
        else call(message, owner, component);
    }

    @Override public void ding(float volume) {
        // Unwraps the pling event from its holder, then builds a UI sound instance, passing 1.0
        // and the caller's volume as the two float arguments.
        Object instance = call(sound, call(value, call(pling)), 1.0F, volume);
        call(play, call(soundManager, client), instance);
        owned.add(instance); // Tracked so it can be stopped when drawing is switched off.
    }

    /**
     * A non-null callback is simply stored. Passing null turns drawing off: the layer is cleared
     * right away rather than on a later refresh, and every tracked sound is stopped and forgotten.
     */
    @Override public void onDraw(Runnable callback) {
        draw = callback;
        if (callback != null) return;
        overlay.clear(LAYER);
        if (!owned.isEmpty()) {
            Object manager = call(soundManager, client);
            for (Object instance : owned) call(stop, manager, instance);
            owned.clear();
        }
    }

    @Override public void refresh() {
        if (draw == null) return;
        if (!owned.isEmpty()) {
            // Drop finished sounds so the list does not keep growing.
            Object manager = call(soundManager, client);
            // A sound counts as finished once the manager no longer reports it active.
            owned.removeIf(instance -> !(Boolean) call(active, manager, instance));
        }
        // The layer is replaced even when there is no world: the callback is skipped and an empty
        // list goes to the overlay along with the null world, which discards the previous frame's
        // labels.
        Object current = world();
        recording = new ArrayList<>();
        try {
            if (current != null) draw.run();
            overlay.replace(LAYER, current, recording);
        } finally {
            recording = null;
        }
    }

    @Override public void label(double x, double y, double z, String text, int color, float scale, boolean shadow, int bg) {
        // Raw coordinates become a point with no face, then follow the same recording path.
        label(new Point(x, y, z), text, color, scale, shadow, bg);
    }

    @Override public void label(Point hit, String text, int color, float scale, boolean shadow, int bg) {
        if (recording == null) return;
        // Labels whose alpha byte is below 4 are skipped. For example, color 0x03FFFFFF has alpha
        // 3 and is dropped, while 0xFFFFFFFF is drawn.
        if ((color >>> 24) < 4) return;
        // Text is split on newlines once, here, so the deferred command draws one line per element
        // when the overlay later runs it with its frame.
        String[] lines = text.split("\n");
        recording.add(frame -> painter.draw(frame, hit, lines, color, scale, shadow, bg));
    }
}

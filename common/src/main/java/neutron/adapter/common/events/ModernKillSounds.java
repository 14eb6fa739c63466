/*
 * Turns the local player's melee attacks into events that carry the target, and plays and tracks
 * UI sounds. bind builds the instance and adds a LOCAL_MELEE hook on MultiPlayerGameMode#attack
 * whose observer passes the attacker and target to attacked. The constructor resolves every handle
 * and reads the client's SoundManager and four sound events once. attacked reports only living,
 * non-removed, not-yet-dying targets in the current level. dying is public so callers can check a
 * target again later. play records each sound it starts in owned; stopOwned and close stop
 * whichever of those are still active.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.G2mKillSounds;

/// Modern Kill Sounds as a neutral kill-attempt event, target verifier, and UI-sound owner.
public final class ModernKillSounds implements G2mKillSounds {
    public static final String EVENT = "kill-sounds-attack";
    static final String ATTACK = "net/minecraft/client/multiplayer/MultiPlayerGameMode#attack"
            + "(Lnet/minecraft/world/entity/player/Player;"
            + "Lnet/minecraft/world/entity/Entity;)V";
    private final Supplier<?> level;
    private final Supplier<?> player;
    /**
     * LivingEntity class, used for the instance checks in attacked and dying, because dead and
     * deathTime apply only to living entities.
     */
    private final Class<?> living;
    private final MethodHandle entityLevel;
    private final MethodHandle dead;
    private final MethodHandle deathTime;
    private final MethodHandle removed;
    private final MethodHandle spectator;
    private final MethodHandle create;
    private final MethodHandle play;
    private final MethodHandle active;
    private final MethodHandle stop;
    /**
     * Maps a sound key to its SoundEvent. Three values are plain static fields, while
     * NOTE_BLOCK_PLING is a Holder unwrapped through Holder#value so that all four values have the
     * same kind.
     */
    private final Map<String, Object> sounds;
    private final Object manager;
    /**
     * Sound instances started by play. Finished ones are pruned on the next play, and stopOwned
     * empties the list.
     */
    private final List<Object> owned = new ArrayList<>();
    private Consumer<Object> listener;

    public static ModernKillSounds bind(
            Host host, MemberBindings bindings, Object client,
            Supplier<?> level, Supplier<?> player, List<HookSpec> hooks) {
        try {
            ModernKillSounds port = new ModernKillSounds(
                    host.releaseId(), bindings, client, level, player);
            hooks.add(new HookSpec(EVENT, ATTACK, HookSpec.Site.LOCAL_MELEE,
                    1, List.of(0, 1), false, (events, args) ->
                    port.attacked(args[0], args[1])));
            return port;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Kill Sounds unavailable", unavailable);
            return null;
        }
    }

    private ModernKillSounds(String release, MemberBindings bindings,
                             Object client, Supplier<?> level, Supplier<?> player) {
        this.level = level;
        this.player = player;
        String entity = "net/minecraft/world/entity/";
        living = bindings.type(entity + "LivingEntity");
        entityLevel = bindings.bind(entity + "Entity#level()Lnet/minecraft/world/level/Level;",
                MemberBindings.Kind.VIRTUAL);
        removed = bindings.bind(entity + "Entity#isRemoved()Z", MemberBindings.Kind.VIRTUAL);
        dead = bindings.bind(entity + "LivingEntity#isDeadOrDying()Z", MemberBindings.Kind.VIRTUAL);
        deathTime = bindings.bind(entity + "LivingEntity#deathTime", MemberBindings.Kind.GET);
        spectator = bindings.bind(entity + "player/Player#isSpectator()Z", MemberBindings.Kind.VIRTUAL);
        String soundManager = "net/minecraft/client/sounds/SoundManager";
        String resources = "net/minecraft/client/resources/sounds/";
        String instance = "(L" + resources + "SoundInstance;)";
        Object instances = MemberBindings.call(bindings.bind("net/minecraft/client/Minecraft"
                + "#getSoundManager()L" + soundManager + ";", MemberBindings.Kind.VIRTUAL), client);
        // The SoundManager is fetched once here, so every later play, isActive and stop call goes
        // to this same instance.
        manager = instances;
        // SoundManager#play returns void on "1.20.1" and "1.21.4" and SoundEngine$PlayResult on
        // other releases. The result is never used.
        play = bindings.bind(soundManager + "#play" + instance + (release.equals("1.20.1")
                || release.equals("1.21.4")
                ? "V" : "Lnet/minecraft/client/sounds/SoundEngine$PlayResult;"),
                MemberBindings.Kind.VIRTUAL);
        active = bindings.bind(soundManager + "#isActive" + instance + "Z", MemberBindings.Kind.VIRTUAL);
        stop = bindings.bind(soundManager + "#stop" + instance + "V", MemberBindings.Kind.VIRTUAL);
        create = bindings.bind(resources + "SimpleSoundInstance#forUI"
                + "(Lnet/minecraft/sounds/SoundEvent;FF)L" + resources
                + "SimpleSoundInstance;", MemberBindings.Kind.STATIC);
        String events = "net/minecraft/sounds/SoundEvents#";
        sounds = Map.of(
                "minecraft:entity.experience_orb.pickup", MemberBindings.call(
                        bindings.bind(events + "EXPERIENCE_ORB_PICKUP", MemberBindings.Kind.GET_STATIC)),
                "minecraft:entity.player.levelup", MemberBindings.call(
                        bindings.bind(events + "PLAYER_LEVELUP", MemberBindings.Kind.GET_STATIC)),
                "minecraft:entity.ghast.scream", MemberBindings.call(
                        bindings.bind(events + "GHAST_SCREAM", MemberBindings.Kind.GET_STATIC)),
                "minecraft:block.note_block.pling", MemberBindings.call(
                        bindings.bind("net/minecraft/core/Holder#value()Ljava/lang/Object;",
                                MemberBindings.Kind.VIRTUAL), MemberBindings.call(bindings.bind(
                        events + "NOTE_BLOCK_PLING", MemberBindings.Kind.GET_STATIC))));
    }

    private void attacked(Object attacker, Object target) {
        // The attacker must be the current local player and not null. The player must not be
        // hitting itself or be a spectator, and the target must be a LivingEntity. The null test
        // follows the identity test, so a null attacker is rejected even when no player is
        // present.
        if (listener == null || attacker != player.get() || attacker == null
                || attacker == target || (boolean) MemberBindings.call(spectator, attacker)
                || !living.isInstance(target)) {
            return;
        }
        // The target must be in the current level by identity, not removed and not already dying.
        // A hit on a corpse that is still present is therefore not reported.
        if (MemberBindings.call(entityLevel, target) != level.get()
                || (boolean) MemberBindings.call(removed, target) || dying(target)) return;
        listener.accept(target);
    }

    @Override public void listen(Consumer<Object> listener) {
        this.listener = listener;
    }

    /**
     * True for a LivingEntity that reports isDeadOrDying or has deathTime above 0. Any other
     * object gives false without calling either handle.
     */
    @Override public boolean dying(Object target) {
        return living.isInstance(target) && ((boolean) MemberBindings.call(dead, target)
                || (int) MemberBindings.call(deathTime, target) > 0);
    }

    @Override public void play(String key, float volume, float pitch) {
        // Pruning before each add keeps owned from growing with sounds that have already finished.
        owned.removeIf(sound -> !(boolean) MemberBindings.call(active, manager, sound));
        Object sound = MemberBindings.call(create, sounds.get(key), pitch, volume);
        owned.add(sound);
        MemberBindings.call(play, manager, sound);
    }

    @Override public void stopOwned() {
        // Only instances that are still active are stopped. The list is cleared either way.
        for (Object sound : owned) {
            if ((boolean) MemberBindings.call(active, manager, sound)) {
                MemberBindings.call(stop, manager, sound);
            }
        }
        owned.clear();
    }

    @Override public void close() {
        // The listener is detached first, so no attack events are reported once close has begun
        // stopping sounds.
        listen(null);
        stopOwned();
    }
}

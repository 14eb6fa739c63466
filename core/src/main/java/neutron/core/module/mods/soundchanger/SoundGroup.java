/*
 * Groups game sound events under labelled categories and finds the category for an event name.
 */
package neutron.core.module.mods.soundchanger;

import java.util.HashMap;
import java.util.Map;

// Each group lists the sound-event paths it covers; an event matches a group when it equals "minecraft:" followed by one of them.
enum SoundGroup {
    /**
     * Each constant is a display label followed by one or more event paths without the namespace.
     */
    RAIN("Rain", "ambient.weather.rain"),
    THUNDER("Thunder", "ambient.weather.thunder"),
    EXPLOSIONS("Explosions", "random.explode"),
    PLAYER_HURT("Player Hurt",
            "game.player.hurt",
            "game.player.hurt.fall.big",
            "game.player.hurt.fall.small"),
    ARROW_HIT("Arrow Hit", "random.bowhit",
            "random.successful_hit"),
    BOW("Bow", "random.bow"),
    EATING("Eating", "random.eat",
            "random.burp"),
    VILLAGERS("Villagers", "mob.villager.idle", "mob.villager.haggle",
            "mob.villager.yes", "mob.villager.no", "mob.villager.hit",
            "mob.villager.death"),
    MOB_AMBIENCE("Mob Ambience", "mob.bat.idle", "mob.bat.loop",
            "mob.bat.takeoff", "mob.blaze.breathe", "mob.cat.meow",
            "mob.cat.purr", "mob.cat.purreow", "mob.chicken.say", "mob.cow.say",
            "mob.enderdragon.growl", "mob.enderdragon.wings", "mob.endermen.idle",
            "mob.ghast.moan", "mob.guardian.idle", "mob.guardian.elder.idle",
            "mob.guardian.land.idle", "mob.horse.breathe", "mob.horse.idle",
            "mob.horse.donkey.idle", "mob.horse.skeleton.idle",
            "mob.horse.zombie.idle", "mob.pig.say", "mob.rabbit.idle",
            "mob.sheep.say", "mob.silverfish.say", "mob.skeleton.say",
            "mob.spider.say", "mob.wither.idle", "mob.wolf.bark",
            "mob.wolf.panting", "mob.wolf.whine", "mob.zombie.say",
            "mob.zombiepig.zpig");

    /**
     * Event name to group, filled once when the enum class loads. If a path appeared in two
     * groups, the later constant would overwrite the earlier one.
     */
    private static final Map<String, SoundGroup> BY_EVENT = new HashMap<>();

    static {
        for (SoundGroup group : values()) {
            for (String path : group.paths) {
                // Keys carry the namespace, so lookups must use the full event name, for example
                // "minecraft:random.bow" finds BOW.
                BY_EVENT.put("minecraft:" + path, group);
            }
        }
    }

    /**
     * Text shown for the group in settings or lists.
     */
    final String label;
    final String[] paths;

    SoundGroup(String label, String... paths) {
        this.label = label;
        this.paths = paths;
    }

    /**
     * Exact, case-sensitive lookup. It returns null for any event outside every group, and callers
     * must handle that.
     */
    static SoundGroup forEvent(String event) {
        return BY_EVENT.get(event);
    }
}

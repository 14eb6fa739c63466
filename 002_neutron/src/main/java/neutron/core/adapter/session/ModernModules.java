/*
 * Registers, on the modern releases, the modules that the session's adapter serves beyond
 * ModuleRegistry's set: each is built over the session's GameAccess and reaches the game through
 * the port that GameAccess.feature hands out; where the port is not served, the module's name is
 * rejected with the reason, as ModuleRegistry does, so the manifest lists it unavailable.
 */
package neutron.core.adapter.session;

import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.WardrobeWearables;
import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.emotes.LocalEmoteAccess;
import neutron.core.module.mods.tiertagger.TierTaggerModule;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.TierDisplayAccess;

public final class ModernModules {
    private ModernModules() {}

    public static void register(ModuleManager modules, GameAccess game) {
        registerPlayerModules(modules, game);
        registerCosmetics(modules, game);
    }

    /** The wardrobe, drawn through the adapter's wearables, sharing its outfit with the badges. */
    private static void registerCosmetics(ModuleManager modules, GameAccess game) {
        if (!serves(modules, game, PlayerWearables.class, "Cosmetics")) return;
        CosmeticsModule wardrobe = new CosmeticsModule(game);
        modules.register(wardrobe);
        new WardrobeWearables(wardrobe, (NeutronBadgesModule) modules.definition("Neutron Badges"),
                game.feature(PlayerWearables.class).get());
    }

    /**
     * The modules LegacyCore adds on 1.8.9 that the adapter's player ports carry: emotes, the tier
     * tagger's suffixes, and the badges in the tab list and on name tags.
     */
    private static void registerPlayerModules(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, LocalEmotes.class, "Emotes")) {
            modules.register(new EmotesModule(game, new LocalEmoteAccess(game.feature(LocalEmotes.class).get())));
        }
        if (serves(modules, game, TierDisplayAccess.class, "Tier Tagger")) {
            TierTaggerModule tiers = new TierTaggerModule(game);
            modules.register(tiers);
            game.feature(TierDisplayAccess.class).get().decorate(tiers);
        }
        if (serves(modules, game, BadgePresence.class, "Neutron Badges")) {
            modules.register(new NeutronBadgesModule(game));
        }
    }

    /** Rejects the names where the port is missing; true where the game serves it. */
    static boolean serves(ModuleManager modules, GameAccess game, Class<?> port, String... names) {
        if (game.feature(port).isPresent()) return true;
        for (String name : names) modules.reject(name, "Not served on this release: " + port.getSimpleName());
        return false;
    }
}

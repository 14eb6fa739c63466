/*
 * Registers, on the modern releases, the modules that the session's adapter serves beyond
 * ModuleRegistry's set: each is built over the session's GameAccess and reaches the game through
 * the port that GameAccess.feature hands out; where the port is not served, the module's name is
 * rejected with the reason, as ModuleRegistry does, so the manifest lists it unavailable.
 */
package neutron.core.adapter.session;

import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;

public final class ModernModules {
    private ModernModules() {}

    public static void register(ModuleManager modules, GameAccess game) {
        registerHudChatInventoryServer(modules, game);
    }

    /** The modules of the HUD, chat, inventory and server ports. */
    private static void registerHudChatInventoryServer(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, neutron.spi.port.ActionBarAccess.class, "Action Bar"))
            modules.register(new neutron.core.module.mods.actionbar.ActionBarModule(game));
        if (serves(modules, game, neutron.spi.port.BossFeed.class, "Bossbar"))
            modules.register(new neutron.core.module.mods.bossbar.BossbarModule(game));
        if (serves(modules, game, neutron.spi.port.CombatFeed.class, "Combo"))
            modules.register(new neutron.core.module.mods.combo.ComboModule(game));
        if (serves(modules, game, neutron.spi.port.MeleeObservation.class, "Reach Display"))
            modules.register(new neutron.core.module.mods.reachdisplay.ReachDisplayModule(game));
        if (serves(modules, game, neutron.spi.port.MeleeObservation.class, "PvP Info"))
            modules.register(new neutron.core.module.mods.pvpinfo.PvpInfoModule(game));
        if (serves(modules, game, neutron.spi.port.DebugRowsAccess.class, "F3 Display"))
            modules.register(new neutron.core.module.mods.f3display.F3DisplayModule(game));
        if (serves(modules, game, neutron.spi.port.IncomingChat.class, "Auto Text Actions"))
            modules.register(new neutron.core.module.mods.autotextactions.AutoTextActionsModule(game));
        if (serves(modules, game, neutron.spi.port.HypixelAnnouncements.class, "Hypixel Mod"))
            modules.register(new neutron.core.module.mods.hypixelmod.HypixelModModule(game));
        if (serves(modules, game, neutron.spi.port.HypixelMessages.class, "Skyblock"))
            modules.register(new neutron.core.module.mods.skyblock.SkyblockModule(game));
        if (serves(modules, game, neutron.spi.port.ItemUseFeed.class, "Cooldowns"))
            modules.register(new neutron.core.module.mods.cooldowns.CooldownsModule(game));
        if (serves(modules, game, neutron.spi.port.ServerConnections.class, "Server Connections"))
            modules.register(new neutron.core.module.mods.serverconnections.ServerConnectionsModule(game));
        if (serves(modules, game, neutron.spi.port.SubtitleFeed.class, "Audio Subtitles"))
            modules.register(new neutron.core.module.mods.audiosubtitles.AudioSubtitlesModule(game));
        if (serves(modules, game, neutron.spi.port.TargetHudAccess.class, "Target HUD"))
            modules.register(new neutron.core.module.mods.targethud.TargetHudModule(game));
        if (serves(modules, game, neutron.spi.port.HealthIndicatorAccess.class, "Health Indicator"))
            modules.register(new neutron.core.module.mods.healthindicator.HealthIndicatorModule(game));
        if (serves(modules, game, neutron.spi.port.TitleStyleAccess.class, "Titles"))
            modules.register(new neutron.core.module.mods.titles.TitlesModule(game));
        if (serves(modules, game, neutron.spi.port.TextFieldCalculator.class, "Text Field Calculator"))
            modules.register(new neutron.core.module.mods.textfieldcalculator.TextFieldCalculatorModule(game));
        if (serves(modules, game, neutron.spi.port.ScrollableTooltipAccess.class, "Scrollable Tooltips"))
            modules.register(new neutron.core.module.mods.scrollabletooltips.ScrollableTooltipsModule(game));
        if (serves(modules, game, neutron.spi.port.InventoryPresentation.class, "Inventory"))
            modules.register(new neutron.core.module.mods.inventory.InventoryModule(game));
        if (serves(modules, game, neutron.spi.port.TabStyleAccess.class, "Tab"))
            modules.register(new neutron.core.module.mods.tab.TabModule(game));
        if (serves(modules, game, neutron.spi.port.G2mKillSounds.class, "Kill Sounds"))
            modules.register(new neutron.core.module.mods.killsounds.KillSoundsModule(game));
        if (serves(modules, game, neutron.spi.port.G2mKnockback.class, "Knockback Trainer"))
            modules.register(new neutron.core.module.mods.knockbacktrainer.KnockbackTrainerModule(game));
        if (serves(modules, game, neutron.spi.port.NametagAccess.class, "Nametag"))
            modules.register(new neutron.core.module.mods.nametag.NametagModule(game));
        if (serves(modules, game, neutron.spi.port.NicknameAccess.class, "Nick Hider"))
            modules.register(new neutron.core.module.mods.nickhider.NickHiderModule(game));
    }

    /** Rejects the names where the port is missing; true where the game serves it. */
    static boolean serves(ModuleManager modules, GameAccess game, Class<?> port, String... names) {
        if (game.feature(port).isPresent()) return true;
        for (String name : names) modules.reject(name, "Not served on this release: " + port.getSimpleName());
        return false;
    }
}

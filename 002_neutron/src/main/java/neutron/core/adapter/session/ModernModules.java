/*
 * Registers, on the modern releases, the modules that the session's adapter serves beyond
 * ModuleRegistry's set: each is built over the session's GameAccess and reaches the game through
 * the port that GameAccess.feature hands out; where the port is not served, the module's name is
 * rejected with the reason, as ModuleRegistry does, so the manifest lists it unavailable.
 */
package neutron.core.adapter.session;

import java.util.Optional;

import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.chat.ChatModule;
import neutron.core.module.mods.guiscale.GuiScaleModule;
import neutron.core.module.mods.mumblelink.MumbleLinkModule;
import neutron.core.module.mods.packorganizer.PackOrganizerModule;
import neutron.core.module.mods.scoreboard.ScoreboardModule;
import neutron.core.module.mods.screenshot.ScreenshotModule;
import neutron.core.module.mods.soundchanger.SoundChangerModule;
import neutron.core.module.render.RawInputModule;
import neutron.spi.port.ChatAccess;
import neutron.spi.port.DisplayChatFilter;
import neutron.spi.port.G2mGuiScale;
import neutron.spi.port.G2mMumblePose;
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;
import neutron.spi.port.ScreenshotAccess;
import neutron.spi.port.SidebarAccess;
import neutron.spi.port.SoundVolumeAccess;

public final class ModernModules {
    private ModernModules() {}

    public static void register(ModuleManager modules, GameAccess game) {
        registerCatalogRemainder(modules, game);
    }

    /** Chat, GUI Scale, Mumble Link, Pack Organizer, Raw Input, Scoreboard, Screenshot and Sound Changer. */
    private static void registerCatalogRemainder(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, ChatAccess.class, "Chat")) {
            modules.register(new ChatModule(game, game.feature(ChatAccess.class).get(),
                    game.feature(DisplayChatFilter.class).orElse(null)));
        }
        if (serves(modules, game, G2mGuiScale.class, "GUI Scale")) {
            modules.register(new GuiScaleModule(game, game.feature(G2mGuiScale.class).get()));
        }
        if (serves(modules, game, G2mMumblePose.class, "Mumble Link")) {
            MumbleLinkModule.register(modules, game, game.feature(G2mMumblePose.class).get());
        }
        if (serves(modules, game, PackOrganizerAccess.class, "Pack Organizer")) {
            modules.register(new PackOrganizerModule(game, game.feature(PackOrganizerAccess.class).get()));
        }
        Optional<RawInputScalingAccess> scaling = game.feature(RawInputScalingAccess.class);
        if (scaling.isPresent() || serves(modules, game, RawInputAccess.class, "Raw Input")) {
            modules.register(new RawInputModule(game, game.feature(RawInputAccess.class).orElse(null),
                    scaling.orElse(null)));
        }
        if (serves(modules, game, SidebarAccess.class, "Scoreboard")) {
            modules.register(new ScoreboardModule(game, game.feature(SidebarAccess.class).get()));
        }
        if (serves(modules, game, ScreenshotAccess.class, "Screenshot")) {
            modules.register(new ScreenshotModule(game, game.feature(ScreenshotAccess.class).get()));
        }
        if (serves(modules, game, SoundVolumeAccess.class, "Sound Changer")) {
            modules.register(new SoundChangerModule(game, game.feature(SoundVolumeAccess.class).get()));
        }
    }

    /** Rejects the names where the port is missing; true where the game serves it. */
    static boolean serves(ModuleManager modules, GameAccess game, Class<?> port, String... names) {
        if (game.feature(port).isPresent()) return true;
        for (String name : names) modules.reject(name, "Not served on this release: " + port.getSimpleName());
        return false;
    }
}

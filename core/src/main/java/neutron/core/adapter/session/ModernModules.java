/*
 * Registers, on the modern releases, the modules that the session's adapter serves beyond
 * ModuleRegistry's set: each is built over the session's GameAccess and reaches the game through
 * the port that GameAccess.feature hands out; where the port is not served, the module's name is
 * rejected with the reason, as ModuleRegistry does, so the manifest lists it unavailable.
 */
package neutron.core.adapter.session;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.WardrobeWearables;
import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.module.mods.blockoverlay.BlockOverlayModule;
import neutron.core.module.mods.chat.ChatModule;
import neutron.core.module.mods.colorsaturation.ColorSaturationModule;
import neutron.core.module.mods.customcrosshair.CustomCrosshairModule;
import neutron.core.module.mods.damagetint.DamageTintModule;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.emotes.LocalEmoteAccess;
import neutron.core.module.mods.fog.FogModule;
import neutron.core.module.mods.fov.FovModule;
import neutron.core.module.mods.freelook.FreelookModule;
import neutron.core.module.mods.glintcolorizer.GlintColorizerModule;
import neutron.core.module.mods.guiscale.GuiScaleModule;
import neutron.core.module.mods.hitboxes.HitboxesModule;
import neutron.core.module.mods.hitcolor.HitColorModule;
import neutron.core.module.mods.itemcustomizer.ItemCustomizerModule;
import neutron.core.module.mods.itemphysics.ItemPhysicsModule;
import neutron.core.module.mods.lightoverlay.LightOverlayModule;
import neutron.core.module.mods.markers.MarkersModule;
import neutron.core.module.mods.menublur.MenuBlurModule;
import neutron.core.module.mods.minimap.MinimapModule;
import neutron.core.module.mods.mobsize.MobSizeModule;
import neutron.core.module.mods.motionblur.MotionBlurModule;
import neutron.core.module.mods.mumblelink.MumbleLinkModule;
import neutron.core.module.mods.nohurtcam.NoHurtCamModule;
import neutron.core.module.mods.oldanimations.OldAnimationsModule;
import neutron.core.module.mods.overlaymod.OverlayModModule;
import neutron.core.module.mods.packorganizer.PackOrganizerModule;
import neutron.core.module.mods.particlechanger.ParticleChangerModule;
import neutron.core.module.mods.renderdetails.RenderDetails;
import neutron.core.module.mods.renderdetails.RenderDetailsModule;
import neutron.core.module.mods.renderperformance.RenderPerformanceModule;
import neutron.core.module.mods.replaymod.ReplayModModule;
import neutron.core.module.mods.replaymod.RewindModule;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.mods.scoreboard.ScoreboardModule;
import neutron.core.module.mods.screenshot.ScreenshotModule;
import neutron.core.module.mods.shinypots.ShinyPotsModule;
import neutron.core.module.mods.snaplook.SnaplookModule;
import neutron.core.module.mods.soundchanger.SoundChangerModule;
import neutron.core.module.mods.teamview.TeamViewModule;
import neutron.core.module.mods.threedskins.ThreeDSkinsModule;
import neutron.core.module.mods.tiertagger.TierTaggerModule;
import neutron.core.module.mods.tntcountdown.TntCountdownModule;
import neutron.core.module.mods.twoditems.TwoDItemsModule;
import neutron.core.module.mods.vanillastyle.MenuStyleModule;
import neutron.core.module.mods.waypoints.WaypointStore;
import neutron.core.module.mods.waypoints.WaypointsModule;
import neutron.core.module.mods.zoom.ZoomModule;
import neutron.core.module.render.RawInputModule;
import neutron.core.module.visual.VisualFeatures;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.ui.NeutronUi;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.BlockSelectionAccess;
import neutron.spi.port.CameraZoomAccess;
import neutron.spi.port.ChatAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.DisplayChatFilter;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.FogControl;
import neutron.spi.port.FrontViewAccess;
import neutron.spi.port.G2mGlint;
import neutron.spi.port.G2mGuiScale;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.G2mMumblePose;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.ItemRenderAccess;
import neutron.spi.port.LegacyHandAccess;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.MinimapTerrainSurface;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.OrbitCameraAccess;
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.ReplayWorldSnapshot;
import neutron.spi.port.ReticleAccess;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.ScreenOverlayAccess;
import neutron.spi.port.ScreenshotAccess;
import neutron.spi.port.SidebarAccess;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.SoundVolumeAccess;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.TierDisplayAccess;
import neutron.spi.port.TntLabelAccess;
import neutron.spi.port.WaypointAccess;
import neutron.spi.port.WorldColorAccess;
import neutron.spi.port.WorldFovAccess;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldMarkers;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;
import neutron.spi.port.WorldPostInputs;

public final class ModernModules {
    private ModernModules() {}

    public static void register(ModuleManager modules, GameAccess game) {
        registerPlayerModules(modules, game);
        registerCosmetics(modules, game);
        registerVisualPorts(modules, game);
        registerWorld(modules, game);
        registerHudChatInventoryServer(modules, game);
        registerEffectPorts(modules, game);
        registerCatalogRemainder(modules, game);
        registerMenuStyle(modules, game);
        registerReplay(modules, game);
    }

    /** The wardrobe, drawn through the adapter's wearables, sharing its outfit with the badges. */
    private static void registerCosmetics(ModuleManager modules, GameAccess game) {
        if (!serves(modules, game, PlayerWearables.class, "Cosmetics")) return;
        CosmeticsModule wardrobe = new CosmeticsModule(game);
        modules.register(wardrobe);
        new WardrobeWearables(wardrobe, (NeutronBadgesModule) modules.definition("Neutron Badges"),
                game.feature(PlayerWearables.class).get(), game.feature(neutron.spi.port.WardrobePreview.class).orElse(null));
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

    /** The visual and render-pass modules, each over its port. */
    private static void registerVisualPorts(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, WorldPostEffects.class, "Color Saturation")) modules.register(new ColorSaturationModule(game));
        if (serves(modules, game, WorldPostEffects.class, "Menu Blur") && serves(modules, game, WorldPostFrames.class, "Menu Blur")
                && serves(modules, game, WorldPostInputs.class, "Menu Blur")) modules.register(new MenuBlurModule(game));
        if (serves(modules, game, WorldFrameHistory.class, "Motion Blur")) modules.register(new MotionBlurModule(game));
        if (serves(modules, game, BlockSelectionAccess.class, "Block Overlay")) modules.register(new BlockOverlayModule(game));
        if (serves(modules, game, EntityBoxesAccess.class, "Hitboxes")) modules.register(new HitboxesModule(game));
        if (serves(modules, game, MinimapTerrainSurface.class, "Minimap"))
            modules.register(new MinimapModule(game, MinimapModule.surface(game.feature(MinimapTerrainSurface.class).get())));
        VisualFeatures visuals = new VisualFeatures(game, null, null);
        if (serves(modules, game, AtlasAnimationAccess.class, "Texture Animations")) modules.register(visuals.module("Texture Animations"));
        if (serves(modules, game, DynamicLightAccess.class, "Dynamic Lights")) modules.register(visuals.module("Dynamic Lights"));
        if (serves(modules, game, WorldColorAccess.class, "Custom Colors")) modules.register(visuals.module("Custom Colors"));
        if (serves(modules, game, CtmAtlasAccess.class, "Connected Textures")
                && serves(modules, game, TerrainQuadAccess.class, "Connected Textures")) modules.register(visuals.module("Connected Textures"));
        if (serves(modules, game, TerrainQuadAccess.class, "Better Grass and Snow", "Natural Textures")) {
            modules.register(visuals.module("Better Grass and Snow"));
            modules.register(visuals.module("Natural Textures"));
        }
    }

    /**
     * TNT Countdown and Fog feed their own ports. Markers, Waypoints (stored in the game
     * directory) and Team View record their labels in the adapter's one WorldMarkers layer, whose
     * draw callback runs each of them and which each of them refreshes on its tick.
     */
    private static void registerWorld(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, TntLabelAccess.class, "TNT Countdown"))
            modules.register(new TntCountdownModule(game));
        if (serves(modules, game, FogControl.class, "Fog")) modules.register(new FogModule(game));
        if (!serves(modules, game, WorldMarkers.class, "Markers", "Waypoints", "Team View")) return;
        WorldMarkers labels = game.feature(WorldMarkers.class).get();
        MarkersModule markers = new MarkersModule(game);
        modules.register(markers);
        WaypointsModule waypoints = null;
        if (serves(modules, game, WaypointAccess.class, "Waypoints")
                && serves(modules, game, PlaytimeAccess.class, "Waypoints")) {
            Path directory = game.feature(PlaytimeAccess.class).get().gameDirectory();
            waypoints = new WaypointsModule(game, WaypointStore.inGameDirectory(directory.toFile()));
            modules.register(waypoints);
        }
        TeamViewModule team = null;
        if (serves(modules, game, TeamViewAccess.class, "Team View")) {
            team = new TeamViewModule(game);
            modules.register(team);
        }
        WaypointsModule shown = waypoints;
        TeamViewModule mates = team;
        labels.onDraw(() -> {
            markers.labels(labels);
            if (shown != null) shown.labels(labels);
            if (mates != null) mates.labels(labels);
        });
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
            modules.register(new neutron.core.module.mods.tab.TabModule(game,
                    ((neutron.core.module.mods.font.FontModule) modules.definition("Font"))::selectedFamily));
        if (serves(modules, game, neutron.spi.port.G2mKillSounds.class, "Kill Sounds"))
            modules.register(new neutron.core.module.mods.killsounds.KillSoundsModule(game));
        if (serves(modules, game, neutron.spi.port.G2mKnockback.class, "Knockback Trainer"))
            modules.register(new neutron.core.module.mods.knockbacktrainer.KnockbackTrainerModule(game));
        if (serves(modules, game, neutron.spi.port.NametagAccess.class, "Nametag"))
            modules.register(new neutron.core.module.mods.nametag.NametagModule(game));
        if (serves(modules, game, neutron.spi.port.NicknameAccess.class, "Nick Hider"))
            modules.register(new neutron.core.module.mods.nickhider.NickHiderModule(game));
    }

    /** The camera, item, effect and world-detail modules, each over its port. */
    private static void registerEffectPorts(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, CameraZoomAccess.class, "Zoom")) modules.register(new ZoomModule(game));
        if (serves(modules, game, WorldFovAccess.class, "FOV")) modules.register(new FovModule(game));
        if (serves(modules, game, OrbitCameraAccess.class, "Freelook")) modules.register(new FreelookModule(game));
        if (serves(modules, game, FrontViewAccess.class, "Snaplook")) modules.register(new SnaplookModule(game));
        if (serves(modules, game, DamageTiltAccess.class, "No Hurt Cam")) modules.register(new NoHurtCamModule(game));
        if (serves(modules, game, MobSizeAccess.class, "Mob Size")) modules.register(new MobSizeModule(game));
        if (serves(modules, game, ParticleChangerAccess.class, "Particle Changer")) modules.register(new ParticleChangerModule(game));
        if (serves(modules, game, G2mHitColor.class, "Hit Color", "Damage Tint")) {
            modules.register(new HitColorModule(game));
            modules.register(new DamageTintModule(game));
        }
        if (serves(modules, game, PotionFoilAccess.class, "Shiny Pots")) modules.register(new ShinyPotsModule(game));
        if (serves(modules, game, ScreenOverlayAccess.class, "Overlay Mod")) modules.register(new OverlayModModule(game));
        if (serves(modules, game, ScopedGammaAccess.class, "Light Overlay")) modules.register(new LightOverlayModule(game));
        if (serves(modules, game, G2mGlint.class, "Glint Colorizer")) modules.register(new GlintColorizerModule(game));
        if (game.feature(LegacyHandAccess.class).isPresent() || serves(modules, game, ItemAnimationAccess.class, "Old Animations"))
            modules.register(new OldAnimationsModule(game));
        if (serves(modules, game, ItemRenderAccess.Sprite.class, "2D Items")) modules.register(new TwoDItemsModule(game));
        if (serves(modules, game, ItemRenderAccess.Held.class, "Item Customizer")) modules.register(new ItemCustomizerModule(game));
        if (serves(modules, game, ItemRenderAccess.Physics.class, "Item Physics")) modules.register(new ItemPhysicsModule(game));
        if (serves(modules, game, ReticleAccess.class, "Custom Crosshair")) modules.register(new CustomCrosshairModule(game));
        if (serves(modules, game, SkinLayers.class, "3D Skins")) modules.register(new ThreeDSkinsModule(game));
        if (serves(modules, game, RenderDetailsAccess.class, "Render Details", "Render Performance")) {
            RenderDetails details = new RenderDetails(game.feature(RenderDetailsAccess.class).get());
            modules.register(new RenderDetailsModule(game, details));
            modules.register(new RenderPerformanceModule(game, details));
        }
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

    /**
     * Menu Style paints the game's buttons in the menu's style and accent, with a renderer on the
     * canvas the adapter lends for each part.
     */
    private static void registerMenuStyle(ModuleManager modules, GameAccess game) {
        if (!serves(modules, game, MenuStyleAccess.class, "Menu Style")) return;
        Supplier<NeutronUi> ui = ((ModernSession) game)::neutron;
        MenuStyleModule[] module = new MenuStyleModule[1];
        Renderer[] onCanvas = new Renderer[1];
        module[0] = new MenuStyleModule(game, () -> onCanvas[0] != null ? onCanvas[0]
                : (onCanvas[0] = new Renderer(ui.get().theme(), module[0]::lent)), () -> ui.get().getClickGui().gui.style);
        modules.register(module[0]);
    }

    /**
     * The Replay Mod where the adapter taps the connection, Rewind where it serves RewindAccess and
     * the world's snapshot a saved rewind starts with,
     * and the Replay Viewer where it plays replays back.
     */
    private static void registerReplay(ModuleManager modules, GameAccess game) {
        if (serves(modules, game, ReplayCaptureSelection.class, "Replay Mod"))
            modules.register(new ReplayModModule(game));
        if (serves(modules, game, RewindAccess.class, "Rewind") && serves(modules, game, ReplayWorldSnapshot.class, "Rewind"))
            modules.register(new RewindModule(game, game.feature(RewindAccess.class).get()));
        // The viewer draws with the menu's renderer, which the session's UI has once it is built.
        if (modules.definition("Replay Viewer") == null
                && serves(modules, game, ReplayPlayback.class, "Replay Viewer")) {
            modules.register(new ReplayViewerModule(game,
                    () -> ((NeutronUi) ((ModernSession) game).ui()).menuRenderer()));
        }
    }
}

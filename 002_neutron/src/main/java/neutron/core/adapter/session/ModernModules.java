/*
 * Registers, on the modern releases, the modules that the session's adapter serves beyond
 * ModuleRegistry's set: each is built over the session's GameAccess and reaches the game through
 * the port that GameAccess.feature hands out; where the port is not served, the module's name is
 * rejected with the reason, as ModuleRegistry does, so the manifest lists it unavailable.
 */
package neutron.core.adapter.session;

import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.blockoverlay.BlockOverlayModule;
import neutron.core.module.mods.colorsaturation.ColorSaturationModule;
import neutron.core.module.mods.hitboxes.HitboxesModule;
import neutron.core.module.mods.menublur.MenuBlurModule;
import neutron.core.module.mods.minimap.MinimapModule;
import neutron.core.module.mods.motionblur.MotionBlurModule;
import neutron.core.module.visual.VisualFeatures;
import neutron.core.module.mods.customcrosshair.CustomCrosshairModule;
import neutron.core.module.mods.damagetint.DamageTintModule;
import neutron.core.module.mods.fov.FovModule;
import neutron.core.module.mods.freelook.FreelookModule;
import neutron.core.module.mods.glintcolorizer.GlintColorizerModule;
import neutron.core.module.mods.hitcolor.HitColorModule;
import neutron.core.module.mods.itemcustomizer.ItemCustomizerModule;
import neutron.core.module.mods.itemphysics.ItemPhysicsModule;
import neutron.core.module.mods.lightoverlay.LightOverlayModule;
import neutron.core.module.mods.mobsize.MobSizeModule;
import neutron.core.module.mods.nohurtcam.NoHurtCamModule;
import neutron.core.module.mods.oldanimations.OldAnimationsModule;
import neutron.core.module.mods.overlaymod.OverlayModModule;
import neutron.core.module.mods.particlechanger.ParticleChangerModule;
import neutron.core.module.mods.renderdetails.RenderDetails;
import neutron.core.module.mods.renderdetails.RenderDetailsModule;
import neutron.core.module.mods.renderperformance.RenderPerformanceModule;
import neutron.core.module.mods.shinypots.ShinyPotsModule;
import neutron.core.module.mods.snaplook.SnaplookModule;
import neutron.core.module.mods.threedskins.ThreeDSkinsModule;
import neutron.core.module.mods.twoditems.TwoDItemsModule;
import neutron.core.module.mods.zoom.ZoomModule;
import neutron.spi.port.CameraZoomAccess;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.FrontViewAccess;
import neutron.spi.port.G2mGlint;
import neutron.spi.port.G2mHitColor;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.ItemRenderAccess;
import neutron.spi.port.LegacyHandAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.OrbitCameraAccess;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PotionFoilAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ReticleAccess;
import neutron.spi.port.ScopedGammaAccess;
import neutron.spi.port.ScreenOverlayAccess;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.WorldFovAccess;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.BlockSelectionAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.MinimapTerrainSurface;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.WorldColorAccess;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;
import neutron.spi.port.WorldPostInputs;

public final class ModernModules {
    private ModernModules() {}

    public static void register(ModuleManager modules, GameAccess game) {
        registerVisualPorts(modules, game);
        registerEffectPorts(modules, game);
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

    /** Rejects the names where the port is missing; true where the game serves it. */
    static boolean serves(ModuleManager modules, GameAccess game, Class<?> port, String... names) {
        if (game.feature(port).isPresent()) return true;
        for (String name : names) modules.reject(name, "Not served on this release: " + port.getSimpleName());
        return false;
    }
}

/*
 * Builds the set of runtime bridges for one game session and exposes them as optional feature
 * ports. open creates a render bridge and constructs Backends through game.onClient. The Backends
 * constructor binds each bridge in turn and gathers every hook spec the bridges contribute into
 * one list, which is frozen once construction ends. feature then answers port lookups by checking,
 * in a fixed order, whether the bridge exists and whether the installer reports its hooks as
 * active. close detaches listeners and policies from every bridge before closing the render
 * bridge.
 */
package neutron.adapter.mc1201.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.badges.ProviderBadges;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.chat.ModernChat;
import neutron.adapter.common.cosmetics.WearableRuntime;
import neutron.adapter.common.cosmetics.capes.ModernWardrobePreview;
import neutron.adapter.common.events.CameraLook;
import neutron.adapter.common.events.DamageTilt;
import neutron.adapter.common.events.HookSpec;
import neutron.adapter.common.events.InventoryPolicy;
import neutron.adapter.common.events.LegacyHandPoses;
import neutron.adapter.common.events.ModernActionBar;
import neutron.adapter.common.events.ModernBossFeed;
import neutron.adapter.common.events.ModernCalculator;
import neutron.adapter.common.events.ModernConnections;
import neutron.adapter.common.events.ModernDebugRows;
import neutron.adapter.common.events.ModernHypixelChat;
import neutron.adapter.common.events.ModernIncomingChat;
import neutron.adapter.common.events.ModernItemUse;
import neutron.adapter.common.events.ModernKillSounds;
import neutron.adapter.common.events.ModernKnockback;
import neutron.adapter.common.events.ModernMenuStyle;
import neutron.adapter.common.events.ModernNametag;
import neutron.adapter.common.events.ModernNickname;
import neutron.adapter.common.events.ModernReticle;
import neutron.adapter.common.events.ModernScreenOverlays;
import neutron.adapter.common.events.ModernSelection;
import neutron.adapter.common.events.ModernSidebar;
import neutron.adapter.common.events.ModernSubtitles;
import neutron.adapter.common.events.ModernTitles;
import neutron.adapter.common.events.NativeItemRenderer;
import neutron.adapter.common.events.ScreenshotDirectory;
import neutron.adapter.common.events.SoundPlayback;
import neutron.adapter.common.events.ToggleSprint;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.input.VanillaRawInput;
import neutron.adapter.common.motionblur.ModernFrameHistory;
import neutron.adapter.common.posteffects.PostInputs;
import neutron.adapter.common.screen.ScreenCallbacks;
import neutron.adapter.common.visual.ModernGuiScale;
import neutron.adapter.common.visual.ModernZoom;
import neutron.adapter.common.world.ModernCombat;
import neutron.adapter.common.world.ModernDebugWorld;
import neutron.adapter.common.world.ModernEntityBoxes;
import neutron.adapter.common.world.ModernHealthLabels;
import neutron.adapter.common.world.ModernLocatorTeammates;
import neutron.adapter.common.world.ModernMarkers;
import neutron.adapter.common.world.ModernMinimapSurface;
import neutron.adapter.common.world.ModernPlaytime;
import neutron.adapter.common.world.ModernTeamView;
import neutron.adapter.common.world.ModernTntLabels;
import neutron.adapter.common.world.ModernWaila;
import neutron.adapter.common.world.ModernWaypoints;
import neutron.adapter.common.world.ModernWorldOverlay;
import neutron.adapter.mc1201.Mc1201Factory;
import neutron.adapter.mc1201.game.Mc1201Game;
import neutron.adapter.mc1201.render.Mc1201Render;
import neutron.core.portable.features.render.DebugWorldAccess;
import neutron.core.portable.features.s2z.HeightPlane;
import neutron.core.render.TextureStore;
import neutron.core.render.UiSubmission;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
import neutron.spi.SessionEvents;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ActionBarAccess;
import neutron.spi.port.BlockSelectionAccess;
import neutron.spi.port.BossFeed;
import neutron.spi.port.CameraZoomAccess;
import neutron.spi.port.ChatAccess;
import neutron.spi.port.CombatFeed;
import neutron.spi.port.CrosshairTargetAccess;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.DebugRowsAccess;
import neutron.spi.port.DisplayChatFilter;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.FlyBoostAccess;
import neutron.spi.port.G2mGuiScale;
import neutron.spi.port.G2mKillSounds;
import neutron.spi.port.G2mKnockback;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.HypixelAnnouncements;
import neutron.spi.port.HypixelMessages;
import neutron.spi.port.HypixelSidebar;
import neutron.spi.port.IncomingChat;
import neutron.spi.port.InventoryPresentation;
import neutron.spi.port.ItemUseFeed;
import neutron.spi.port.LegacyHandAccess;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.LocatorTeammates;
import neutron.spi.port.MeleeObservation;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.MinimapTerrainSurface;
import neutron.spi.port.NametagAccess;
import neutron.spi.port.NicknameAccess;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.ReticleAccess;
import neutron.spi.port.ScreenOverlayAccess;
import neutron.spi.port.ScreenshotAccess;
import neutron.spi.port.ScrollableTooltipAccess;
import neutron.spi.port.ServerConnections;
import neutron.spi.port.SidebarAccess;
import neutron.spi.port.SoundVolumeAccess;
import neutron.spi.port.SubtitleFeed;
import neutron.spi.port.TargetHudAccess;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.TextFieldCalculator;
import neutron.spi.port.TitleStyleAccess;
import neutron.spi.port.TntLabelAccess;
import neutron.spi.port.ToggleSprintAccess;
import neutron.spi.port.WardrobePreview;
import neutron.spi.port.WaypointAccess;
import neutron.spi.port.WorldFovAccess;
import neutron.spi.port.WorldFrameHistory;
import neutron.spi.port.WorldMarkers;
import neutron.spi.port.WorldOverlay;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;
import neutron.spi.port.WorldPostInputs;

/** Composition root: owns the factory protocol and every runtime bridge for one game session. */
public final class Mc1201BackendFactory implements Mc1201Factory.BackendFactory {

    /**
     * Each call builds a fresh Mc1201Render and a new Backends over it, so no bridge state is
     * shared between sessions opened by this factory.
     */
    @Override
    public Mc1201Factory.Backends open(Host host, NameResolver names, Mc1201Game game,
                                       ModernInput input) throws Exception {
        // Construction runs inside the supplier handed to game.onClient, and whatever onClient
        // returns is returned here unchanged.
        return game.onClient(() -> new Backends(host, names, game, input, new Mc1201Render(host, names)));
    }

    /**
     * Returns null instead of throwing when a member cannot be resolved, so a missing overlay only
     * disables the features that depend on it rather than failing the whole session.
     */
    private static ModernWorldOverlay bindOverlay(Host host, MemberBindings bindings,
                                                  Mc1201Game game) {
        // The overlay reads the current level through the game::level supplier on each use rather
        // than capturing one level at bind time.
        try { return new ModernWorldOverlay(host.releaseId(), bindings, game::level); }
        catch (UnresolvedSymbolException missing) {
            // The exception is logged and swallowed; callers such as ModernMarkers,
            // ModernTntLabels and feature must then handle a null overlay.
            host.log("1.20.1 world overlay unavailable", missing); return null;
        }
    }

    /**
     * Holds every bridge for the session. Most fields may be null because their bind call failed,
     * and feature and close guard each one before using it.
     */
    static final class Backends implements Mc1201Factory.Backends {
        private final ModernInput input;
        private final Mc1201Render render;
        /**
         * Null when Mc1201Emotes could not resolve its members; the reset callback, bindBadges,
         * feature and close all check for this.
         */
        private final Mc1201Emotes emotes;
        private final WearableRuntime wearables;
        /**
         * An immutable snapshot of every hook spec collected during construction, returned as is
         * by hookSpecs.
         */
        private final List<HookSpec> hooks;

        private final ModernFrameHistory history;
        private final CameraLook look;
        private final ModernZoom zoom;
        private final ModernMinimapSurface minimap;
        private final ModernCombat combat;
        private final ModernDebugWorld debugWorld;
        private final ModernEntityBoxes boxes;
        private final PostInputs postInputs;
        private final InventoryPolicy inventory;
        private final ModernNickname nickname;
        private final ModernNametag nametag;
        private final ModernHealthLabels healthLabels;
        private final ModernWardrobePreview wardrobe;
        /**
         * Unlike its neighbours this field is not final, yet only the constructor in this class
         * assigns it.
         */
        private ModernSelection selection;
        private final ModernChat chat;
        private final ModernIncomingChat incomingChat;
        private final ModernActionBar actionBar;
        private final ModernItemUse itemUse;
        private final ModernTitles titles;
        private final ModernBossFeed bossFeed;
        private final ModernDebugRows debugRows;
        private final ModernWaila waila;
        private final ModernTeamView teamView;
        private final ModernWaypoints waypoints;
        private final ModernLocatorTeammates teammates;
        private final ModernWorldOverlay overlay;
        private final ModernMarkers markers;
        private final ModernSubtitles subtitles;
        private final ModernTntLabels tntLabels;
        private final ModernPlaytime playtime;

        private final ModernKnockback knockback;
        private final ModernKillSounds killSounds;
        private final ModernSidebar sidebar;
        private final ModernHypixelChat hypixelChat;
        private final ModernGuiScale guiScale;
        /**
         * The bridges initialised inline here are never null, so feature and close use them
         * without the null checks the bound bridges need.
         */
        private final ModernScreenOverlays overlays = new ModernScreenOverlays();
        private final LegacyHandPoses handPoses;
        private final SoundPlayback sound;
        private final DamageTilt tilt = new DamageTilt();
        private final ScreenshotDirectory screenshot = new ScreenshotDirectory();
        private final ModernReticle reticle = new ModernReticle();
        private final ModernMenuStyle menuStyle = new ModernMenuStyle();
        private final ToggleSprint toggleSprint;
        private final VanillaRawInput rawInput;
        private final NativeItemRenderer items;
        private final ModernConnections connections;
        private final ModernCalculator calculator;
        /**
         * Set by bindDrawing after construction. The boss feed, reticle and menu style read it
         * through suppliers, so they see null until bindDrawing runs and pick up any later
         * rebinding.
         */
        private RenderBackend drawingBackend;
        /**
         * Holds the ScreenEvents most recently made by screenCallbacks. The reset callback resets
         * it only while it is non-null, and close clears it.
         */
        private ScreenEvents screen;

        @Override public void bindDrawing(RenderBackend backend) { drawingBackend = backend; }

        /**
         * Binding order matters: a bridge passed to another must be bound first. Overlay comes
         * before markers and TNT labels, waypoints before TNT labels, team view and screenshot,
         * nametag before health labels, and emotes before the reset callback that captures it.
         */
        Backends(Host host, NameResolver names, Mc1201Game game, ModernInput input,
                 Mc1201Render render) {
            // The wardrobe preview is bound first, before any other field, and has no fallback
            // here if binding fails.
            this.wardrobe = ModernWardrobePreview.bind(host, new MemberBindings(host, names),
                    render.minecraft());
            this.input = input;
            this.render = render;
            // A local variable lets the final emotes field be assigned exactly once whether or not
            // the constructor throws.
            Mc1201Emotes locallySynchronizedEmotes = null;
            try {
                locallySynchronizedEmotes = new Mc1201Emotes(
                        new MemberBindings(host, names), game, input);
            } catch (UnresolvedSymbolException unavailable) {
                host.log("1.20.1 local emotes unavailable", unavailable);
            }
            this.emotes = locallySynchronizedEmotes;
            // The callback runs three resets in order: frame history, emote state if emotes were
            // bound, and screen events if screenCallbacks has been called. It reads screen when it
            // runs, not when it is created.
            Mc1201Hooks callbacks = new Mc1201Hooks(host, names, game, input, render, () -> {
                resetHistory();
                if (emotes != null) emotes.invalidate();
                if (screen != null) screen.reset();
            });

            // A mutable copy of the hook table from Mc1201Hooks; each bind below may append
            // further specs to it.
            ArrayList<HookSpec> specs = new ArrayList<>(callbacks.table());
            // Frame history registers its hooks against the two member descriptors given here and
            // is also passed the in-world check and the client-thread runner.
            this.history = ModernFrameHistory.bind(host, names, game.minecraft(),
                    game::isInWorld, game::onClient, specs,
                    "net/minecraft/client/renderer/GameRenderer#render(FJZ)V",
                    "net/minecraft/client/Minecraft#clearLevel(Lnet/minecraft/client/gui/screens/Screen;)V");
            this.look = CameraLook.bind(host, names, new MemberBindings(host, names),
                    game.minecraft(), game::player, game::level, game::isScreenOpen, specs);
            // Zoom receives input::reset and the hooks' currentWindow supplier, and it adds its
            // specs to the shared list.
            this.zoom = ModernZoom.bind(host, new MemberBindings(host, names),
                    render.minecraft(), game::player, input::reset, callbacks::currentWindow, specs);
            // The FOV hooks are added only when zoom itself bound; feature still checks zoom.fov()
            // for null before exposing WorldFovAccess.
            if (zoom != null) zoom.bindFov(host, new MemberBindings(host, names), specs);
            // Mc1201Hooks was created before zoom existed, so it gets zoom only here, and it stays
            // null there when zoom failed to bind.
            callbacks.zoom = zoom;

            this.minimap = ModernMinimapSurface.bind(host, new MemberBindings(host, names),
                    render.minecraft());
            this.combat = ModernCombat.bind(host, new MemberBindings(host, names),
                    render.minecraft(), game::level, game::player, specs);
            this.debugWorld = ModernDebugWorld.bind(host, new MemberBindings(host, names),
                    render.minecraft());
            this.boxes = ModernEntityBoxes.bind(host, new MemberBindings(host, names),
                    render.minecraft(), specs);
            this.postInputs = PostInputs.bind(host, new MemberBindings(host, names),
                    game.minecraft(), game::player);
            this.inventory = InventoryPolicy.bind(host, new MemberBindings(host, names), game.minecraft(), specs);

            this.nickname = ModernNickname.bind(host, new MemberBindings(host, names), game::player, specs);
            this.nametag = ModernNametag.bind(host, new MemberBindings(host, names), render.minecraft(), game::player, specs);
            // The screenshot bridge is built inline, so its two hook specs are always appended
            // whatever else fails.
            specs.add(screenshot.hook(host.releaseId()));
            specs.add(screenshot.successHook(host.releaseId()));
            // Shared by the bridges below that bind against a single member table.
            MemberBindings members = new MemberBindings(host, names);
            this.items = NativeItemRenderer.bind(host.releaseId(), members, specs);
            this.handPoses = LegacyHandPoses.bind(host, members, game.minecraft(),
                    game::player, game::isScreenOpen, specs);
            this.connections = new ModernConnections(host, members, specs);
            this.calculator = ModernCalculator.bind(host, members, specs);
            // The screen overlays always add their hooks, keyed by the host's release id.
            overlays.addHooks(host.releaseId(), specs);
            this.sound = SoundPlayback.bind(host, members, specs);
            specs.add(tilt.hook(host.releaseId()));
            this.rawInput = VanillaRawInput.bind(host, new MemberBindings(host, names),
                    game.minecraft(), game::onClient);
            // This condition is evaluated on each call, so sprint handling applies only while a
            // level exists, the player is in a world and no screen is open.
            this.toggleSprint = ToggleSprint.bind(host, new MemberBindings(host, names),
                    game.minecraft(), () -> game.level()!=null&&game.isInWorld()&&!game.isScreenOpen(),
                    specs);
            this.selection = ModernSelection.bind(host, new MemberBindings(host, names), specs);

            this.itemUse = ModernItemUse.bind(host, new MemberBindings(host, names),
                    game.minecraft(), game::level, game::player, specs);
            // Boss feed drawing goes through render::withFrame and the lazily read drawingBackend,
            // so it cannot draw until bindDrawing has run.
            this.bossFeed = ModernBossFeed.bind(host, new MemberBindings(host, names),
                    render::withFrame, () -> drawingBackend, specs);
            this.debugRows = ModernDebugRows.bind(host, members, game.minecraft(), specs);
            this.subtitles = ModernSubtitles.bind(host, new MemberBindings(host, names),
                    render.minecraft(), game::level, game::player, specs);

            // The reticle and menu style fields are never null, but binding can still leave them
            // unusable; feature asks installer.active or available before exposing them.
            reticle.bind(host, new MemberBindings(host, names), game::player, render::withFrame,
                    () -> drawingBackend, specs);
            this.killSounds = ModernKillSounds.bind(host, new MemberBindings(host, names),
                    game.minecraft(), game::level, game::player, specs);
            menuStyle.bind(host, names, "mc1201", game::guiScale, render::withFrame,
                    () -> drawingBackend, specs);
            this.sidebar = ModernSidebar.bind(host, new MemberBindings(host, names),
                    game::level, game::player, specs);
            this.hypixelChat = ModernHypixelChat.bind(host, new MemberBindings(host, names),
                    game.minecraft(), game::level, specs);
            // Knockback is passed the game object itself besides the player supplier.
            this.knockback = ModernKnockback.bind(host, members, game::player, game, specs);

            // Emote hooks are appended only when emotes bound. The argument is 2 when the resolver
            // namespace is "srg" and 1 otherwise.
            if (emotes != null) specs.addAll(emotes.hooks("srg".equals(names.namespace()) ? 2 : 1));
            this.guiScale = ModernGuiScale.bind(host, members, render.minecraft(), game, specs);
            this.chat = ModernChat.bind(host, members, render.minecraft(), specs);
            this.incomingChat = ModernIncomingChat.bind(host, names, members, specs);
            this.actionBar = ModernActionBar.bind(host, members, render.minecraft(),
                    game::guiScale, specs);
            this.titles = ModernTitles.bind(host, members, render.minecraft(),
                    game::guiScale, specs);
            // May be null; see bindOverlay. The bridges bound after this take it as given,
            // including a null value.
            this.overlay = bindOverlay(host, members, game);
            this.waila = ModernWaila.bind(host, members, render.minecraft(),
                    game::level, game::player);
            // Markers are bound with the possibly null overlay, and feature still checks
            // markers.available before exposing them.
            this.markers = ModernMarkers.bind(host, members, render.minecraft(), overlay);
            this.playtime = ModernPlaytime.bind(host, members, render.minecraft());
            this.teammates = ModernLocatorTeammates.bind(host, members, game::level,
                    game::player);
            this.waypoints = ModernWaypoints.bind(host, members, render.minecraft(),
                    game::level, game::player);
            // Health labels depend on the nametag bridge bound earlier and on the render texture
            // store.
            this.healthLabels = ModernHealthLabels.bind(host, members, render.minecraft(),
                    game::level, game::player, nametag, render.textures(), specs);
            // TNT labels take both waypoints and overlay, and either may be null at this point.
            this.tntLabels = ModernTntLabels.bind(host, members, render.minecraft(),
                    waypoints, overlay);
            this.teamView = ModernTeamView.bind(host, members, render.minecraft(), waypoints);
            // When waypoints failed to bind, the screenshot bridge gets a supplier that always
            // returns true; otherwise it asks waypoints.hudHidden each time.
            screenshot.bind(game.minecraft(), waypoints == null ? (() -> true)
                    : waypoints::hudHidden);
            // Both hooks below exist only with an overlay. When waypoints also bound, its
            // projection hook is appended before the overlay hook.
            if (overlay != null) {
                if (waypoints != null) specs.add(waypoints.projectionHook());
                // On each overlay callback the entity boxes are finished first, and then HUD
                // layers hidden by waypoints are cleared, using waypoints.hudHidden as the test.
                specs.add(overlay.hook(() -> {
                    if (boxes != null) boxes.finish();
                    if (waypoints != null) overlay.clearHiddenHudLayers(waypoints::hudHidden);
                }));
            }
            // Wearables are opened last, so their specs come at the end of the list.
            this.wearables = WearableRuntime.open(host, names, game::player,
                    render.textures(), specs);
            // List.copyOf makes an unmodifiable list and rejects null elements, so every spec
            // appended above must be non-null.
            this.hooks = List.copyOf(specs);
        }

        /**
         * Checks run top to bottom and the first match wins. Most ports need a bound bridge plus
         * either an installer.active key or the bridge's own available check. The items and look
         * checks accept any port, so they can claim a port before the later, more specific checks
         * are reached.
         */
        @Override public <T> Optional<T> feature(Class<T> port, HookInstaller installer) {
            if (port==PlaytimeAccess.class&&playtime!=null) return Optional.of(port.cast(playtime));
            if (port==LocatorTeammates.class&&teammates!=null) return Optional.of(port.cast(teammates));
            // Team view depends on the waypoint projection hook, which the constructor registers
            // only when both overlay and waypoints bound.
            if (port==TeamViewAccess.class&&teamView!=null&&installer.active("waypointProjection")) return Optional.of(port.cast(teamView));
            // Waypoints need the most: playtime and overlay must also be bound, and five hooks
            // must be active. For example, if "key" is inactive, the lookup falls through to the
            // later checks and most likely ends at feature(port).
            if (port==WaypointAccess.class&&waypoints!=null&&playtime!=null&&overlay!=null &&installer.active("waypointProjection")&&installer.active("worldOverlay")&&installer.active("hud") &&installer.active("tick")&&installer.active("key")) return Optional.of(port.cast(waypoints));
            if (port==CrosshairTargetAccess.class&&waila!=null) return Optional.of(port.cast(waila));
            if (port==SubtitleFeed.class&&subtitles!=null&&installer.active("audio-subtitles")) return Optional.of(port.cast(subtitles));
            if (port==MinimapTerrainSurface.class&&minimap!=null) return Optional.of(port.cast(minimap));
            // No installer gate: a null postInputs gives an empty Optional through ofNullable.
            if (port==WorldPostInputs.class) return Optional.ofNullable(postInputs).map(port::cast);
            // The same history object serves both ports, and it is empty when postEffects returns
            // null for this installer.
            if ((port==WorldPostEffects.class||port==WorldPostFrames.class)&&history!=null)
                return Optional.ofNullable(history.postEffects(installer)).map(port::cast);
            if (port==DebugWorldAccess.class&&debugWorld!=null) return Optional.of(port.cast(debugWorld));
            if (port==WorldFrameHistory.class&&history!=null&&history.available(installer))
                return Optional.of(port.cast(history));
            if (port==TntLabelAccess.class&&tntLabels!=null&&installer.active("hud")
                    &&installer.active("worldOverlay")&&installer.active("waypointProjection"))
                return Optional.of(port.cast(tntLabels));
            if (port==HeightPlane.class&&overlay!=null&&overlay.supportsHeightPlane()&&installer.active("worldOverlay"))
                return Optional.of(port.cast(overlay));
            if (port==WorldMarkers.class&&markers!=null&&markers.available(installer)) return Optional.of(port.cast(markers));
            if (port==EntityBoxesAccess.class&&boxes!=null&&boxes.available(installer)&&overlay!=null&&installer.active("worldOverlay")) return Optional.of(port.cast(boxes));
            // Class.cast of null returns null, so a null tooltips result becomes an empty
            // Optional.
            if (port==ScrollableTooltipAccess.class&&inventory!=null)
                return Optional.ofNullable(port.cast(inventory.tooltips(installer)));
            if ((port==HealthIndicatorAccess.class||port==TargetHudAccess.class)&&healthLabels!=null
                    &&healthLabels.available(installer)) return Optional.of(port.cast(healthLabels));
            if (port==NametagAccess.class&&nametag!=null&&nametag.available(installer)) return Optional.of(port.cast(nametag));
            if (port==NicknameAccess.class&&nickname!=null&&nickname.available(installer)) return Optional.of(port.cast(nickname));
            if (port==InventoryPresentation.class&&inventory!=null&&inventory.available(installer)) return Optional.of(port.cast(inventory));
            if (port==BlockSelectionAccess.class&&selection!=null&&installer.active("block-selection")) return Optional.of(port.cast(selection));
            if ((port==ChatAccess.class||port==DisplayChatFilter.class)&&chat!=null&&chat.available(installer)) return Optional.of(port.cast(chat));
            if (port==IncomingChat.class&&incomingChat!=null&&incomingChat.available(installer)) return Optional.of(port.cast(incomingChat));
            if (port==TitleStyleAccess.class&&titles!=null&&installer.active("titles")) return Optional.of(port.cast(titles));
            if (port==ActionBarAccess.class&&actionBar!=null&&installer.active("action-bar")) return Optional.of(port.cast(actionBar));
            if (port==ItemUseFeed.class&&itemUse!=null&&installer.active("local-item-use")) return Optional.of(port.cast(itemUse));
            if (port==BossFeed.class&&bossFeed!=null&&installer.active("bossbar")) return Optional.of(port.cast(bossFeed));
            if (port==DebugRowsAccess.class&&debugRows!=null&&installer.active("debug-rows")) return Optional.of(port.cast(debugRows));
            if (port==G2mKnockback.class&&knockback!=null&&knockback.available(installer)) return Optional.of(port.cast(knockback));
            // The reticle field is never null, so only the "custom-crosshair" hook decides this
            // port.
            if (port==ReticleAccess.class&&installer.active("custom-crosshair"))
                return Optional.of(port.cast(reticle));
            if (port==MenuStyleAccess.class&&menuStyle.available(installer))
                return Optional.of(port.cast(menuStyle));
            if (port==G2mKillSounds.class&&killSounds!=null&&installer.active("kill-sounds-attack")) return Optional.of(port.cast(killSounds));
            if ((port==HypixelMessages.class||port==HypixelAnnouncements.class)&&hypixelChat!=null&&installer.active("hypixel.systemChat")) return Optional.of(port.cast(hypixelChat));
            // HypixelSidebar needs only a bound sidebar, while SidebarAccess also needs the
            // "scoreboard-sidebar" hook; both return the same object.
            if (port==HypixelSidebar.class&&sidebar!=null) return Optional.of(port.cast(sidebar));
            if (port==SidebarAccess.class&&sidebar!=null&&installer.active("scoreboard-sidebar")) return Optional.of(port.cast(sidebar));
            // Each lookup also sets the screenshot capabilities. The success flag follows
            // "screenshot-success", and the second flag is true only when "hud" is active and
            // waypoints bound.
            if (port==ScreenshotAccess.class&&installer.active("screenshot-directory")) {
                screenshot.capabilities(installer.active("screenshot-success"),
                        installer.active("hud")&&waypoints != null);
                return Optional.of(port.cast(screenshot));
            }
            if ((port==CombatFeed.class||port==MeleeObservation.class)&&combat!=null&&installer.active("local-melee-attack")) return Optional.of(port.cast(combat));
            if (port==FlyBoostAccess.class&&toggleSprint!=null&&toggleSprint.flyBoost()!=null&&toggleSprint.flyBoost().available(installer)) return Optional.of(port.cast(toggleSprint.flyBoost()));
            if (port==RawInputAccess.class&&rawInput!=null) return Optional.of(port.cast(rawInput));
            if (port==ToggleSprintAccess.class&&toggleSprint!=null&&toggleSprint.available(installer)) return Optional.of(port.cast(toggleSprint));
            // Items may claim any port for which supports returns true, so it takes precedence
            // over every check after it.
            if (items!=null&&items.supports(port,installer)) return Optional.of(port.cast(items));
            if (port==LegacyHandAccess.class&&handPoses!=null&&handPoses.available(installer))
                return Optional.of(port.cast(handPoses));
            if (port==TextFieldCalculator.class&&calculator!=null&&installer.active("text-field-calculator"))
                return Optional.of(port.cast(calculator));
            // connections is built with new rather than bind and is never null here, so only
            // available decides this port.
            if (port==ServerConnections.class&&connections.available(installer)) return Optional.of(port.cast(connections));
            if (port==ScreenOverlayAccess.class&&overlays.available(installer)) return Optional.of(port.cast(overlays));
            if (port==SoundVolumeAccess.class&&sound!=null&&sound.available(installer)) return Optional.of(port.cast(sound));
            if (port==DamageTiltAccess.class&&installer.active("damage-tilt-strength")) return Optional.of(port.cast(tilt));
            // Camera look may likewise claim any port that provides accepts.
            if (look!=null&&look.provides(port,installer)) return Optional.of(port.cast(look));
            if (port==G2mGuiScale.class&&guiScale!=null&&guiScale.available(installer)) return Optional.of(port.cast(guiScale));
            if (port==WorldFovAccess.class&&zoom!=null&&zoom.fov()!=null&&zoom.fov().available(installer)) return Optional.of(port.cast(zoom.fov()));
            if (port==CameraZoomAccess.class&&zoom!=null&&zoom.available(installer)) return Optional.of(port.cast(zoom));

            if (port==LocalEmotes.class&&emotes!=null&&emotes.available(installer)) return Optional.of(port.cast(emotes));
            // The wardrobe port has no installer gate and always returns the bound wardrobe field.
            if (port==WardrobePreview.class) return Optional.of(port.cast(wardrobe));
            // This port never reaches the fallback: without an overlay or an active "worldOverlay"
            // hook it returns an empty Optional.
            if (port==WorldOverlay.class)
                return overlay!=null&&installer.active("worldOverlay")
                        ? Optional.of(port.cast(overlay)) : Optional.empty();
            // Any port no check above matched goes to the one-argument feature overload.
            return feature(port);
        }

        /**
         * Delegates straight to the render bridge, which the boss feed, reticle and menu style
         * also use through render::withFrame.
         */
        @Override public void withFrame(Object graphics, float partialTicks,
                                        Consumer<Frame> draw) {
            render.withFrame(graphics, partialTicks, draw);
        }

        /**
         * Each call replaces the stored ScreenEvents, so the reset callback and close act only on
         * the most recent one.
         */
        @Override public ScreenCallbacks screenCallbacks(Supplier<SessionEvents> sink) { return screen=new ScreenEvents(input, render, sink); }
        /**
         * Badges go only to emotes; without emotes the call does nothing.
         */
        @Override public void bindBadges(ProviderBadges badges) {
            if (emotes!=null) emotes.bindBadges(badges);
        }
        @Override public WearableRuntime wearables() { return wearables; }
        @Override public TextureStore textures() { return render.textures(); }
        @Override public UiSubmission drawing(Frame frame) { return render.drawing(frame); }
        @Override public List<HookSpec> hookSpecs() { return hooks; }
        /**
         * The null check covers a history bridge that failed to bind, since the reset callback
         * calls this without checking.
         */
        private void resetHistory() { if (history != null) history.reset(); }

        /**
         * Listeners, renderers and policies are cleared by passing null, and stateful bridges are
         * stopped or restored. The render bridge is closed last, after every bridge has been
         * detached.
         */
        @Override public void close() {
            if (subtitles!=null) subtitles.setListener(null);
            // The sprint hold is released with both flags false.
            if (toggleSprint!=null) toggleSprint.hold(false,false);
            // The GUI scales are set to 0 and 0 when the session ends.
            if (guiScale!=null) guiScale.setScales(0,0);
            if (zoom!=null&&zoom.fov()!=null) zoom.fov().setPolicy(null);
            if (nametag!=null) nametag.policy(null); if (nickname!=null) nickname.policy(null,null);
            screenshot.policy(null);
            // Passing null clears the world-frame callback on the frame history.
            if (history!=null) history.onWorldFrame(null);
            if (boxes!=null) boxes.setListener(null); if (inventory!=null) inventory.detach();
            if (selection!=null) selection.setRenderer(null);
            // Chat gets its presentation restored rather than a null style.
            if (chat!=null) chat.restorePresentation(); if (actionBar!=null) actionBar.setStyle(null);
            if (debugRows!=null) debugRows.setStyle(null);
            if (titles!=null) titles.policy(null); if (bossFeed!=null) bossFeed.setRenderer(null);
            if (knockback!=null) knockback.listen(null);
            reticle.setRenderer(null);
            menuStyle.setPainter(null);
            // Kill sounds are closed outright, while the sidebar only has its replacement cleared.
            if (killSounds!=null) killSounds.close(); if (sidebar!=null) sidebar.replacement(null);
            if (hypixelChat!=null) hypixelChat.filter(null);
            // Setting screen to null stops the reset callback from touching a ScreenEvents left
            // over from this session.
            if (emotes!=null) emotes.finish(); screen=null;
            // The overlay is closed after the markers draw callback is cleared, because markers
            // were bound against the overlay.
            if (markers!=null) markers.onDraw(null); if (overlay!=null) overlay.close();
            // Closed only after every bridge above has released its callbacks.
            render.close();
        }
    }
}

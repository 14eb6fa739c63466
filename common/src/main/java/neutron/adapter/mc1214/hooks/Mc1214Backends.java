/*
 * Builds every release-specific feature backend once, at construction, and then hands them out by
 * port type through feature. Most backends bind through one shared MemberBindings and come back
 * null when their members do not resolve, so every later use checks for null first. Backends that
 * need game hooks add HookSpec entries to one shared table, and that table goes to a
 * loader-specific hook installer created only after every spec has been added. feature gives out a
 * port only when its backend exists and the hooks it relies on report active on that installer.
 * closeOverlays is handed to the renderer and detaches the listeners, policies and renderers that
 * callers attached to these backends.
 */
package neutron.adapter.mc1214.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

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
import neutron.adapter.common.events.ModernHookInstaller;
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
import neutron.adapter.common.loader.fabric.FabricHooks;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.common.loader.neoforge.RenderEventHooks;
import neutron.adapter.common.motionblur.ModernFrameHistory;
import neutron.adapter.common.posteffects.PostInputs;
import neutron.adapter.common.replay.play.ModernPlayback;
import neutron.adapter.common.replay.record.PacketTap;
import neutron.adapter.common.visual.ModernGuiScale;
import neutron.adapter.common.visual.ModernZoom;
import neutron.adapter.common.world.ModernCombat;
import neutron.adapter.common.world.ModernCuiFeed;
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
import neutron.adapter.mc1214.game.Mc1214Game;
import neutron.adapter.mc1214.game.Mc1214Session;
import neutron.adapter.mc1214.game.ReleaseBackends;
import neutron.adapter.mc1214.render.Mc1214Renderer;
import neutron.core.portable.features.render.DebugWorldAccess;
import neutron.core.portable.features.s2z.HeightPlane;
import neutron.core.portable.features.worldedit.CuiFeed;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.Frame;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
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
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;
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

// Binds the 1.21.4 feature backends and hands them out by port type.
public final class Mc1214Backends implements ReleaseBackends {

    /**
     * Motion-blur frame history; null when binding fails, and reset whenever input is reset
     * through onInputReset.
     */
    private final ModernFrameHistory history;
    /**
     * Base hook callbacks built from the renderer; they also carry the zoom backend in their zoom
     * field, which closeOverlays and feature read back.
     */
    private final Mc1214Hooks callbacks;
    private final PostInputs postInputs;
    private final ModernNametag nametag;
    private final ModernHealthLabels healthLabels;
    private final ModernNickname nickname;
    private final InventoryPolicy inventory;
    private ModernSelection selection;
    private final ModernGuiScale guiScale;
    private final ModernChat chat;
    private final ModernIncomingChat incomingChat;
    private final ModernActionBar actionBar;
    private final ModernItemUse itemUse;
    private final ModernTitles titles;
    private final ModernBossFeed bossFeed;
    private final ModernDebugRows debugRows;
    private final ModernKnockback knockback;
    /**
     * Created eagerly, so it is never null and feature hands it out without a null check; the same
     * holds for menuStyle, screenshot, overlays and tilt.
     */
    private final ModernReticle reticle = new ModernReticle();
    private final ModernMenuStyle menuStyle = new ModernMenuStyle();
    private final ModernKillSounds killSounds;
    private final ModernSidebar sidebar;
    private final ModernHypixelChat hypixelChat;
    private final ScreenshotDirectory screenshot = new ScreenshotDirectory();
    private final VanillaRawInput rawInput;
    private final ToggleSprint toggleSprint;
    private final NativeItemRenderer items;
    private final LegacyHandPoses handPoses;
    private final ModernConnections connections;
    private final ModernCalculator calculator;
    private final ModernScreenOverlays overlays = new ModernScreenOverlays();
    private final SoundPlayback sound;
    private final DamageTilt tilt = new DamageTilt();
    private final CameraLook look;
    private final ModernWardrobePreview wardrobe;
    private final ModernMinimapSurface minimap;
    private final ModernDebugWorld debugWorld;
    private final ModernEntityBoxes boxes;
    private final ModernLocatorTeammates teammates;
    private final ModernWaypoints waypoints;
    private final ModernTeamView teamView;
    private final ModernPlaytime playtime;
    private final ModernWorldOverlay overlay;
    private final ModernCombat combat;
    private final ModernWaila waila;
    private final ModernSubtitles subtitles;
    private final ModernMarkers markers;
    private final ModernTntLabels tntLabels;
    private final WearableRuntime wearables;
    private final Mc1214Emotes emotes;
    private final ModernCuiFeed cui;
    private final PacketTap replay;
    /**
     * Not final because it arrives later through bindPlayback; the replay-entity-tick hook reads
     * it on every call, so binding it after construction still takes effect.
     */
    private ModernPlayback playback;
    private final Mc1214Renderer renderer;
    /**
     * Chosen at the end of the constructor from the loader; feature asks it which named hooks are
     * active before handing out most ports.
     */
    private final HookInstaller installer;

    /**
     * Binds the backends in a fixed order, because later backends take earlier ones (overlay,
     * nametag, waypoints) as inputs. Only UnresolvedSymbolException is caught, and only around the
     * overlay and emotes; any ReflectiveOperationException raised while binding escapes the
     * constructor.
     */
    public Mc1214Backends(
            Host host, NameResolver names, Mc1214Game game, ModernInput input)
            throws ReflectiveOperationException {
        // A single binding helper is shared by all backends so member lookups all go through the
        // same host and name resolver.
        MemberBindings bindings = new MemberBindings(host, names);
        wardrobe = ModernWardrobePreview.bind(
                host, bindings, game.minecraft());
        // The overlay field is final, so the result is built in a local first; when a symbol is
        // missing the failure is logged, overlay stays null, and every backend and feature branch
        // that uses it must handle null.
        ModernWorldOverlay candidate = null;
        try {
            candidate = new ModernWorldOverlay(
                    "1.21.4", bindings, game::level);
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.4 world overlay unavailable", unavailable);
        }
        overlay = candidate;
        // The level and player are passed as method references, so the backend reads the current
        // values when it runs instead of values captured now.
        waila = ModernWaila.bind(host, bindings,
                game.minecraft(), game::level, game::player);
        // Receives overlay even when it is null, so the markers backend itself decides what it can
        // draw without it.
        markers = ModernMarkers.bind(
                host, bindings, game.minecraft(), overlay);
        // closeOverlays is passed as a method reference, so it reads the backend fields at the
        // moment the renderer calls it, not their values at this point.
        renderer = new Mc1214Renderer(host, names, game, this::closeOverlays);
        callbacks = new Mc1214Hooks(bindings, game, input, renderer);
        // The callbacks' base specs for the reported loader are copied into a mutable list so that
        // each backend below can append its own specs.
        ArrayList<HookSpec> table =
                new ArrayList<>(callbacks.table(host.loader()));
        // The hook replaces args[0] with a boolean: true only when playback is bound and
        // skipHeldEntityTick accepts the original argument. Before bindPlayback runs, every call
        // yields false.
        table.add(new HookSpec("replay-entity-tick",
                "net/minecraft/client/multiplayer/ClientLevel"
                        + "#tickEntities()V",
                HookSpec.Site.REPLAY_ENTITY_ITERATION, 1, List.of(-1),
                false, (events, args) -> args[0] =
                        playback != null
                                && playback.skipHeldEntityTick(args[0])));
        // Work from this backend is routed through Mc1214Session.onClient on the client thread;
        // the two target strings name the render and disconnect methods it hooks.
        history = ModernFrameHistory.bind(
                host, names, game.minecraft(), game::isInWorld,
                work -> Mc1214Session.onClient(
                        game.clientThread(), work), table,
                "net/minecraft/client/renderer/GameRenderer"
                        + "#render(Lnet/minecraft/client/DeltaTracker;Z)V",
                "net/minecraft/client/Minecraft"
                        + "#disconnect(Lnet/minecraft/client/gui/screens"
                        + "/Screen;Z)V");
        // Backends bound without the table, such as this one and debugWorld, postInputs, playtime,
        // teammates and waypoints, add no hook specs here.
        minimap = ModernMinimapSurface.bind(
                host, bindings, game.minecraft());
        // Backends that receive the table append their own hook specs to it; feature later checks
        // their availability against the installer.
        combat = ModernCombat.bind(host, bindings, game.minecraft(),
                game::level, game::player, table);
        debugWorld = ModernDebugWorld.bind(
                host, bindings, game.minecraft());
        boxes = ModernEntityBoxes.bind(
                host, bindings, game.minecraft(), table);
        postInputs = PostInputs.bind(host, bindings, game.minecraft(),
                game::player);
        inventory = InventoryPolicy.bind(
                host, bindings, game.minecraft(), table);
        nickname = ModernNickname.bind(
                host, bindings, game::player, table);
        nametag = ModernNametag.bind(host, bindings, game.minecraft(),
                game::player, table);
        // The screenshot hooks are added on every release id, with no binding step that could
        // fail.
        table.add(screenshot.hook(host.releaseId()));
        table.add(screenshot.successHook(host.releaseId()));
        items = NativeItemRenderer.bind(host.releaseId(), bindings, table);
        handPoses = LegacyHandPoses.bind(host, bindings,
                game.minecraft(), game::player, game::isScreenOpen, table);
        connections = new ModernConnections(host, bindings, table);
        calculator = ModernCalculator.bind(host, bindings, table);
        // overlays adds its specs itself instead of returning them, unlike screenshot and tilt,
        // whose single specs are added here.
        overlays.addHooks(host.releaseId(), table);
        sound = SoundPlayback.bind(host, bindings, table);
        table.add(tilt.hook(host.releaseId()));
        // Raw input work is scheduled onto the client thread in the same way as the frame history.
        rawInput = VanillaRawInput.bind(
                host, bindings, game.minecraft(),
                work -> Mc1214Session.onClient(
                        game.clientThread(), work));
        // The condition is read each time: sprint handling applies only while a level exists, the
        // game reports being in a world, and no screen is open. Opening any screen makes it false.
        toggleSprint = ToggleSprint.bind(host, bindings,
                game.minecraft(), () -> game.level() != null
                        && game.isInWorld()
                        && !game.isScreenOpen(), table);
        // Kept in a non-final field, but assigned only here.
        selection = ModernSelection.bind(host, bindings, table);
        guiScale = ModernGuiScale.bind(
                host, bindings, game.minecraft(), game.clientThread(),
                table);
        chat = ModernChat.bind(host, bindings, game.minecraft(), table);
        incomingChat = ModernIncomingChat.bind(
                host, names, bindings, table);
        actionBar = ModernActionBar.bind(host, bindings,
                game.minecraft(), game::guiScale, table);
        itemUse = ModernItemUse.bind(host, bindings,
                game.minecraft(), game::level, game::player, table);
        titles = ModernTitles.bind(host, bindings, game.minecraft(),
                game::guiScale, table);
        // Draws through this object's withFrame and render, so boss bar drawing uses the same
        // renderer as everything else.
        bossFeed = ModernBossFeed.bind(
                host, bindings, this::withFrame, this::render, table);
        debugRows = ModernDebugRows.bind(host, bindings, table);
        subtitles = ModernSubtitles.bind(host, bindings,
                game.minecraft(), game::level, game::player, table);
        knockback = ModernKnockback.bind(
                host, bindings, game::player, game.clientThread(), table);
        reticle.bind(host, bindings, game::player, this::withFrame,
                this::render, table);
        // The string "mc1214" is passed as given; the painter draws with the renderer's caller
        // pose.
        menuStyle.bind(host, names, "mc1214", game::guiScale,
                renderer::withCallerPose, this::render, table);
        killSounds = ModernKillSounds.bind(host, bindings, game.minecraft(),
                game::level, game::player, table);
        sidebar = ModernSidebar.bind(
                host, bindings, game::level, game::player, table);
        look = CameraLook.bind(host, names, bindings, game.minecraft(),
                game::player, game::level, game::isScreenOpen, table);
        hypixelChat = ModernHypixelChat.bind(
                host, bindings, game.minecraft(), game::level, table);
        // The zoom backend is stored on callbacks instead of a field here. input::reset and the
        // current window come from the input and callbacks objects.
        callbacks.zoom = ModernZoom.bind(host, bindings, game.minecraft(),
                game::player, input::reset, callbacks::currentWindow,
                table);
        // The field-of-view part is bound only when zoom bound; fov() may still be null, so every
        // later use checks it too.
        if (callbacks.zoom != null) {
            callbacks.zoom.bindFov(host, bindings, table);
        }
        playtime = ModernPlaytime.bind(
                host, bindings, game.minecraft());
        teammates = ModernLocatorTeammates.bind(
                host, bindings, game::level, game::player);
        waypoints = ModernWaypoints.bind(
                host, bindings, game.minecraft(), game::level, game::player);
        // Depends on nametag, which may be null, and on the renderer's textures.
        healthLabels = ModernHealthLabels.bind(host, bindings,
                game.minecraft(), game::level, game::player,
                nametag, renderer.textures(), table);
        // TNT labels and the team view both depend on waypoints, and TNT labels also on overlay;
        // either may be null here.
        tntLabels = ModernTntLabels.bind(host, bindings,
                game.minecraft(), waypoints, overlay);
        teamView = ModernTeamView.bind(
                host, bindings, game.minecraft(), waypoints);
        // without waypoints the HUD always counts as hidden
        screenshot.bind(game.minecraft(), waypoints == null
                ? () -> true : waypoints::hudHidden);
        // The world overlay hook is added only when the overlay resolved, and the waypoint
        // projection hook only when both exist. Its callback finishes the entity boxes first, then
        // clears the HUD layers that waypoints mark as hidden.
        if (overlay != null) {
            if (waypoints != null) {
                table.add(waypoints.projectionHook());
            }
            table.add(overlay.hook(() -> {
                if (boxes != null) {
                    boxes.finish();
                }
                if (waypoints != null) {
                    overlay.clearHiddenHudLayers(waypoints::hudHidden);
                }
            }));
        }
        // Same local-then-field pattern as the overlay. The object is assigned before its hooks
        // are added, so if hook() or screenHook() throws, emotes keeps the object; feature only
        // hands it out while those hooks are active.
        Mc1214Emotes local = null;
        try {
            local = new Mc1214Emotes(bindings, game, input);
            table.add(local.hook());
            table.add(local.screenHook());
        } catch (UnresolvedSymbolException unavailable) {
            host.log("1.21.4 local emotes unavailable", unavailable);
        }
        emotes = local;
        // The remote hook is optional: a failure is logged, the local emotes are kept, and feature
        // later tells them whether remote-emote-actor is active.
        if (emotes != null) {
            try {
                table.add(emotes.remoteHook(bindings));
            } catch (UnresolvedSymbolException unavailable) {
                host.log("1.21.4 remote emotes unavailable", unavailable);
            }
        }
        cui = ModernCuiFeed.bind(
                host, names, game.minecraft(), game::level, table);
        replay = PacketTap.bind(
                host, names, game.minecraft(), table);
        // The renderer takes the wearable runtime right after it opens, even when it is null.
        wearables = WearableRuntime.open(
                host, names, game::player, renderer.textures(), table);
        renderer.bindWearables(wearables);
        // Installer choice: Fabric names get FabricHooks. A loader reported as "neoforge" or
        // "forge" gets RenderEventHooks wrapped around a ModernHookInstaller, and only "neoforge"
        // passes the hud callback; "forge" passes null. Any other loader gets a plain
        // ModernHookInstaller. Every branch receives the same finished table.
        if (names instanceof FabricNames) {
            installer = new FabricHooks(
                    host, names, game.clientThread(), table);
        } else if ("neoforge".equals(host.loader())
                || "forge".equals(host.loader())) {
            boolean neo = "neoforge".equals(host.loader());
            installer = new RenderEventHooks(host,
                    new ModernHookInstaller(host, names, table),
                    neo ? callbacks::hud : null, null);
        } else {
            installer = new ModernHookInstaller(host, names, table);
        }
    }

    /**
     * Returns each backend to its default state by clearing the listener, policy, style or
     * renderer that callers set, skipping backends that failed to bind. killSounds and overlay are
     * closed rather than reset. reticle, menuStyle and screenshot need no null check because they
     * are created with the object.
     */
    private void closeOverlays() {
        if (subtitles != null) {
            subtitles.setListener(null);
        }
        if (toggleSprint != null) {
            toggleSprint.hold(false, false);
        }
        if (guiScale != null) {
            // Both scales are reset to 0, the value passed as the cleared state.
            guiScale.setScales(0, 0);
        }
        // Both zoom and its fov part may be missing, so both are checked before the policy is
        // cleared.
        if (callbacks.zoom != null
                && callbacks.zoom.fov() != null) {
            callbacks.zoom.fov().setPolicy(null);
        }
        if (nametag != null) {
            nametag.policy(null);
        }
        if (nickname != null) {
            nickname.policy(null, null);
        }
        screenshot.policy(null);
        if (history != null) {
            history.onWorldFrame(null);
        }
        if (markers != null) {
            markers.onDraw(null);
        }
        if (selection != null) {
            selection.setRenderer(null);
        }
        if (chat != null) {
            chat.restorePresentation();
        }
        if (actionBar != null) {
            actionBar.setStyle(null);
        }
        if (debugRows != null) {
            debugRows.setStyle(null);
        }
        if (titles != null) {
            titles.policy(null);
        }
        if (bossFeed != null) {
            bossFeed.setRenderer(null);
        }
        if (knockback != null) {
            knockback.listen(null);
        }
        reticle.setRenderer(null);
        menuStyle.setPainter(null);
        if (killSounds != null) {
            killSounds.close();
        }
        if (sidebar != null) {
            sidebar.replacement(null);
        }
        if (hypixelChat != null) {
            hypixelChat.filter(null);
        }
        if (boxes != null) {
            boxes.setListener(null);
        }
        if (overlay != null) {
            overlay.close();
        }
    }

    /**
     * Read by the replay-entity-tick hook on each call; passing null turns the skip back off, so
     * that hook writes false.
     */
    @Override
    public void bindPlayback(ModernPlayback playback) {
        this.playback = playback;
    }

    /**
     * Badges are only forwarded to the emotes; when emotes failed to bind they are dropped.
     */
    @Override
    public void bindBadges(ProviderBadges badges) {
        if (emotes != null) {
            emotes.bindBadges(badges);
        }
    }

    /**
     * Registers a wrapped reset with the callbacks: the frame history is reset and the emote state
     * invalidated before the caller's reset runs last.
     */
    @Override
    public void onInputReset(Runnable reset) {
        callbacks.onInputReset(() -> {
            if (history != null) {
                history.reset();
            }
            if (emotes != null) {
                emotes.invalidate();
            }
            reset.run();
        });
    }

    /**
     * render, frame and withFrame all delegate to the one renderer built in the constructor.
     */
    @Override
    public RenderBackend render() {
        return renderer;
    }

    @Override
    public HookInstaller hooks() {
        return installer;
    }

    @Override
    public Frame frame(Object graphics, float partialTick) {
        return renderer.frame(graphics, partialTick);
    }

    @Override
    public void withFrame(Object graphics, float partialTick,
            Consumer<Frame> callback) {
        renderer.withFrame(graphics, partialTick, callback);
    }

    /**
     * Checks branches top to bottom and returns the first match, so order matters. A branch whose
     * type matches but whose condition fails falls through to later branches and finally to
     * Optional.empty(). items.supports and look.provides test any type, so they only see types
     * that no earlier branch returned.
     */
    @Override
    public <T> Optional<T> feature(Class<T> type) {
        if (type == WorldPostInputs.class) {
            // ofNullable turns a failed binding into an empty result instead of an error.
            return Optional.ofNullable(postInputs).map(type::cast);
        }
        // Frame history supplies post effects and frames through postEffects, whose result may be
        // null and then gives empty.
        if ((type == WorldPostEffects.class
                || type == WorldPostFrames.class) && history != null) {
            return Optional.ofNullable(
                    history.postEffects(installer)).map(type::cast);
        }
        if (type == WorldFrameHistory.class
                && history != null && history.available(installer)) {
            return Optional.of(type.cast(history));
        }
        if (type == PlaytimeAccess.class && playtime != null) {
            return Optional.of(type.cast(playtime));
        }
        if (type == LocatorTeammates.class && teammates != null) {
            return Optional.of(type.cast(teammates));
        }
        // The team view is handed out only while the waypoint projection hook is active.
        if (type == TeamViewAccess.class && teamView != null
                && installer.active("waypointProjection")) {
            return Optional.of(type.cast(teamView));
        }
        // Waypoints need playtime and overlay bound and five named hooks active. If, for example,
        // "key" is inactive, this falls through and the lookup ends empty.
        if (type == WaypointAccess.class && waypoints != null
                && playtime != null && overlay != null
                && installer.active("waypointProjection")
                && installer.active("worldOverlay")
                && installer.active("hud")
                && installer.active("tick")
                && installer.active("key")) {
            return Optional.of(type.cast(waypoints));
        }
        if (type == CrosshairTargetAccess.class && waila != null) {
            return Optional.of(type.cast(waila));
        }
        if (type == SubtitleFeed.class && subtitles != null
                && installer.active("audio-subtitles")) {
            return Optional.of(type.cast(subtitles));
        }
        if (type == MinimapTerrainSurface.class && minimap != null) {
            return Optional.of(type.cast(minimap));
        }
        // TNT labels need the same three drawing hooks the waypoints use, but no tick or key hook.
        if (type == TntLabelAccess.class && tntLabels != null
                && installer.active("hud")
                && installer.active("worldOverlay")
                && installer.active("waypointProjection")) {
            return Optional.of(type.cast(tntLabels));
        }
        if (type == DebugWorldAccess.class && debugWorld != null) {
            return Optional.of(type.cast(debugWorld));
        }
        // The height plane is served by the overlay object itself, only when it reports support
        // and its hook is active.
        if (type == HeightPlane.class && overlay != null
                && overlay.supportsHeightPlane()
                && installer.active("worldOverlay")) {
            return Optional.of(type.cast(overlay));
        }
        if (type == WorldMarkers.class && markers != null
                && markers.available(installer)) {
            return Optional.of(type.cast(markers));
        }
        // Entity boxes are drawn from the overlay hook's callback, so they also need the overlay
        // and its hook.
        if (type == EntityBoxesAccess.class && boxes != null
                && boxes.available(installer)
                && overlay != null
                && installer.active("worldOverlay")) {
            return Optional.of(type.cast(boxes));
        }
        // The tooltip part may be null; casting null succeeds, and ofNullable then returns empty.
        if (type == ScrollableTooltipAccess.class && inventory != null) {
            return Optional.ofNullable(
                    type.cast(inventory.tooltips(installer)));
        }
        // One object serves both the health indicator and target HUD ports under the same
        // condition.
        if ((type == HealthIndicatorAccess.class
                || type == TargetHudAccess.class)
                && healthLabels != null
                && healthLabels.available(installer)) {
            return Optional.of(type.cast(healthLabels));
        }
        if (type == NametagAccess.class && nametag != null
                && nametag.available(installer)) {
            return Optional.of(type.cast(nametag));
        }
        if (type == NicknameAccess.class && nickname != null
                && nickname.available(installer)) {
            return Optional.of(type.cast(nickname));
        }
        if (type == InventoryPresentation.class && inventory != null
                && inventory.available(installer)) {
            return Optional.of(type.cast(inventory));
        }
        if (type == BlockSelectionAccess.class && selection != null
                && installer.active("block-selection")) {
            return Optional.of(type.cast(selection));
        }
        // Chat serves both the chat and display-filter ports.
        if ((type == ChatAccess.class
                || type == DisplayChatFilter.class) && chat != null
                && chat.available(installer)) {
            return Optional.of(type.cast(chat));
        }
        if (type == IncomingChat.class && incomingChat != null
                && incomingChat.available(installer)) {
            return Optional.of(type.cast(incomingChat));
        }
        if (type == TitleStyleAccess.class && titles != null
                && installer.active("titles")) {
            return Optional.of(type.cast(titles));
        }
        if (type == ActionBarAccess.class && actionBar != null
                && installer.active("action-bar")) {
            return Optional.of(type.cast(actionBar));
        }
        if (type == ItemUseFeed.class && itemUse != null
                && installer.active("local-item-use")) {
            return Optional.of(type.cast(itemUse));
        }
        if (type == BossFeed.class && bossFeed != null
                && installer.active("bossbar")) {
            return Optional.of(type.cast(bossFeed));
        }
        if (type == DebugRowsAccess.class && debugRows != null
                && installer.active("debug-rows")) {
            return Optional.of(type.cast(debugRows));
        }
        if (type == G2mKnockback.class && knockback != null
                && knockback.available(installer)) {
            return Optional.of(type.cast(knockback));
        }
        // Needs only the custom-crosshair hook; the reticle object always exists.
        if (type == ReticleAccess.class
                && installer.active("custom-crosshair")) {
            return Optional.of(type.cast(reticle));
        }
        if (type == MenuStyleAccess.class
                && menuStyle.available(installer)) {
            return Optional.of(type.cast(menuStyle));
        }
        if (type == G2mKillSounds.class && killSounds != null
                && installer.active("kill-sounds-attack")) {
            return Optional.of(type.cast(killSounds));
        }
        // One chat backend serves both message ports while the system chat hook is active.
        if ((type == HypixelMessages.class
                || type == HypixelAnnouncements.class)
                && hypixelChat != null
                && installer.active("hypixel.systemChat")) {
            return Optional.of(type.cast(hypixelChat));
        }
        // The two sidebar ports differ: this one is handed out whenever the sidebar bound, while
        // SidebarAccess below also needs scoreboard-sidebar active.
        if (type == HypixelSidebar.class && sidebar != null) {
            return Optional.of(type.cast(sidebar));
        }
        if (type == SidebarAccess.class && sidebar != null
                && installer.active("scoreboard-sidebar")) {
            return Optional.of(type.cast(sidebar));
        }
        // The second flag is true only when the HUD hook is active and waypoints exist, which
        // matches the hidden-HUD supplier given to screenshot in the constructor. The flags are
        // refreshed on every lookup.
        if (type == ScreenshotAccess.class
                && installer.active("screenshot-directory")) {
            // report which optional screenshot hooks are installed
            screenshot.capabilities(
                    installer.active("screenshot-success"),
                    installer.active("hud") && waypoints != null);
            return Optional.of(type.cast(screenshot));
        }
        // Combat serves both the feed and melee ports once the local melee hook is active.
        if ((type == CombatFeed.class
                || type == MeleeObservation.class) && combat != null
                && installer.active("local-melee-attack")) {
            return Optional.of(type.cast(combat));
        }
        // Fly boost is a part of toggle sprint, so the sprint backend and its fly-boost part must
        // both exist before availability is asked.
        if (type == FlyBoostAccess.class && toggleSprint != null
                && toggleSprint.flyBoost() != null
                && toggleSprint.flyBoost().available(installer)) {
            return Optional.of(type.cast(toggleSprint.flyBoost()));
        }
        if (type == RawInputAccess.class && rawInput != null) {
            return Optional.of(type.cast(rawInput));
        }
        if (type == ToggleSprintAccess.class && toggleSprint != null
                && toggleSprint.available(installer)) {
            return Optional.of(type.cast(toggleSprint));
        }
        // The item renderer decides for itself which port types it supports on this installer.
        if (items != null && items.supports(type, installer)) {
            return Optional.of(type.cast(items));
        }
        if (type == LegacyHandAccess.class && handPoses != null
                && handPoses.available(installer)) {
            return Optional.of(type.cast(handPoses));
        }
        if (type == TextFieldCalculator.class && calculator != null
                && installer.active("text-field-calculator")) {
            return Optional.of(type.cast(calculator));
        }
        // Connections and overlays are never null, because they are created directly rather than
        // through a bind that can fail.
        if (type == ServerConnections.class && connections.available(installer)) {
            return Optional.of(type.cast(connections));
        }
        if (type == ScreenOverlayAccess.class && overlays.available(installer)) {
            return Optional.of(type.cast(overlays));
        }
        if (type == SoundVolumeAccess.class && sound != null
                && sound.available(installer)) {
            return Optional.of(type.cast(sound));
        }
        // The tilt object always exists; only its hook decides availability.
        if (type == DamageTiltAccess.class
                && installer.active("damage-tilt-strength")) {
            return Optional.of(type.cast(tilt));
        }
        // Local emotes need the pose, emote screen, key and tick hooks active. The remote hook is
        // optional and only reported.
        if (type == LocalEmotes.class && emotes != null
                && installer.active("local-player-pose")
                && installer.active("local-emote-screen")
                && installer.active("key")
                && installer.active("tick")) {
            // tell the emotes whether the remote actor hook is installed
            emotes.extractionInstalled(
                    installer.active("remote-emote-actor"));
            return Optional.of(type.cast(emotes));
        }
        // The rewind part may be null, which gives an empty result.
        if (type == RewindAccess.class && replay != null) {
            return Optional.ofNullable(
                    type.cast(replay.rewind(installer)));
        }
        if (type == CuiFeed.class && cui != null
                && cui.available(installer)) {
            return Optional.of(type.cast(cui));
        }
        // The packet tap serves both the capture-selection and packet-tap ports under the same
        // availability check.
        if (type == ReplayCaptureSelection.class && replay != null
                && replay.available(installer)) {
            return Optional.of(type.cast(replay));
        }
        if (type == ReplayPacketTap.class && replay != null
                && replay.available(installer)) {
            return Optional.of(type.cast(replay));
        }
        if (type == ReplayWorldSnapshot.class && replay != null
                && replay.available(installer)) {
            return Optional.of(type.cast(replay));
        }
        if (type == PlayerWearables.class && wearables != null
                && wearables.available(installer)) {
            return Optional.of(type.cast(wearables));
        }
        // Like items, the camera look backend decides which port types it provides.
        if (look != null && look.provides(type, installer)) {
            return Optional.of(type.cast(look));
        }
        if (type == G2mGuiScale.class && guiScale != null
                && guiScale.available(installer)) {
            return Optional.of(type.cast(guiScale));
        }
        // The fov part is handed out on its own, separate from the zoom backend below.
        if (type == WorldFovAccess.class && callbacks.zoom != null
                && callbacks.zoom.fov() != null
                && callbacks.zoom.fov().available(installer)) {
            return Optional.of(type.cast(callbacks.zoom.fov()));
        }
        if (type == CameraZoomAccess.class && callbacks.zoom != null
                && callbacks.zoom.available(installer)) {
            return Optional.of(type.cast(callbacks.zoom));
        }
        // The wardrobe preview is returned with no hook check.
        if (type == WardrobePreview.class) {
            return Optional.of(type.cast(wardrobe));
        }
        // Last branch: the overlay as a port needs its hook active; every type not matched above
        // ends here as empty.
        return type == WorldOverlay.class && overlay != null
                && installer.active("worldOverlay")
                ? Optional.of(type.cast(overlay))
                : Optional.empty();
    }
}

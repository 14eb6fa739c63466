/*
 * Builds the 26.2 and 26.3 release backends once, at construction: the extractor renderer, the
 * input and event hooks, the frame history (FrameHistory26 on an OpenGL 26.2 client, the
 * renderer's PearlFrameHistory otherwise), zoom, the shared features of neutron.adapter.common
 * (chat, titles, boss bar, sidebar, reticle, sprint, world overlay and its markers, waypoints and
 * labels, replay tap and the rest, as Mc1214Backends builds them; on 26.3 also SDL's raw mouse
 * scaling), the emotes and the wearables. A feature whose members do not resolve logs its name and
 * stays null; the others go on. Their hook specs go into one table, which goes to the loader's
 * hook installer once every spec is in: FabricHooks under Fabric names, the shared installer
 * otherwise. feature hands a port out only when its backend bound and the hooks it relies on
 * report active.
 */
package neutron.adapter.mc262.hooks;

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
import neutron.adapter.common.events.ModernHookInstaller;
import neutron.adapter.common.events.ModernHypixelChat;
import neutron.adapter.common.events.ModernIncomingChat;
import neutron.adapter.common.events.ModernItemUse;
import neutron.adapter.common.events.ModernKillSounds;
import neutron.adapter.common.events.ModernKnockback;
import neutron.adapter.common.events.ModernNametag;
import neutron.adapter.common.events.ModernNickname;
import neutron.adapter.common.events.ModernReticle;
import neutron.adapter.common.events.ModernScreenOverlays;
import neutron.adapter.common.events.ModernSidebar;
import neutron.adapter.common.events.ModernSubtitles;
import neutron.adapter.common.events.ModernTitles;
import neutron.adapter.common.events.NativeItemRenderer;
import neutron.adapter.common.events.ScreenshotDirectory;
import neutron.adapter.common.events.SoundPlayback;
import neutron.adapter.common.events.ToggleSprint;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.input.SdlRawInput;
import neutron.adapter.common.input.VanillaRawInput;
import neutron.adapter.common.loader.fabric.FabricClientEvents;
import neutron.adapter.common.loader.fabric.FabricHooks;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.common.motionblur.FrameHistory26;
import neutron.adapter.common.motionblur.FrameHistory;
import neutron.adapter.common.motionblur.ModernFrameHistory;
import neutron.adapter.common.posteffects.PostInputs;
import neutron.adapter.common.replay.play.ModernPlayback;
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
import neutron.adapter.mc262.game.Mc262Game;
import neutron.adapter.mc262.game.Mc262Session;
import neutron.adapter.mc262.game.ReleaseBackends;
import neutron.adapter.mc262.render.Mc262Render;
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
import neutron.spi.port.MinimapSurface;
import neutron.spi.port.NametagAccess;
import neutron.spi.port.NicknameAccess;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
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

/** The 26.2 and 26.3 render, hook and feature backends of one session. */
public final class Mc262Backends implements ReleaseBackends {
    private final Mc262Render render;
    private final Mc262Hooks callbacks;
    /** Null when motion blur cannot run on this client. */
    private final FrameHistory history;
    /** Null when the emote members did not resolve. */
    private final Mc262Emotes emotes;
    private final WearableRuntime wearables;
    private final ModernWorldOverlay overlay;
    private final ModernWardrobePreview wardrobe;
    private final ModernWaila waila;
    private final ModernMarkers markers;
    private final ModernMinimapSurface minimap;
    private final ModernCombat combat;
    private final ModernDebugWorld debugWorld;
    private final ModernEntityBoxes boxes;
    private final PostInputs postInputs;
    private final InventoryPolicy inventory;
    private final ModernNickname nickname;
    private final ModernNametag nametag;
    /**
     * Created eagerly, so they are never null and feature hands them out on their hooks alone; the
     * same holds for overlays and tilt.
     */
    private final ScreenshotDirectory screenshot = new ScreenshotDirectory();
    private final ModernReticle reticle = new ModernReticle();
    private final ModernScreenOverlays overlays = new ModernScreenOverlays();
    private final DamageTilt tilt = new DamageTilt();
    private final NativeItemRenderer items;
    private final LegacyHandPoses handPoses;
    private final ModernConnections connections;
    private final ModernCalculator calculator;
    private final SoundPlayback sound;
    private final VanillaRawInput rawInput;
    /** 26.3 only: SDL's relative mouse scaling hint; null on 26.2 and where SDL has no such hint. */
    private final SdlRawInput sdlInput;
    private final ToggleSprint toggleSprint;
    private final ModernGuiScale guiScale;
    private final ModernChat chat;
    private final ModernIncomingChat incomingChat;
    private final ModernActionBar actionBar;
    private final ModernItemUse itemUse;
    private final ModernTitles titles;
    private final ModernBossFeed bossFeed;
    private final ModernDebugRows debugRows;
    private final ModernSubtitles subtitles;
    private final ModernKnockback knockback;
    private final ModernKillSounds killSounds;
    private final ModernSidebar sidebar;
    private final CameraLook look;
    private final ModernHypixelChat hypixelChat;
    private final ModernPlaytime playtime;
    private final ModernLocatorTeammates teammates;
    private final ModernWaypoints waypoints;
    private final ModernHealthLabels healthLabels;
    private final ModernTntLabels tntLabels;
    private final ModernTeamView teamView;
    private final ModernCuiFeed cui;
    private final PacketTap replay;
    /** Zoom and its field-of-view part; null when their members did not resolve. */
    private final ModernZoom zoom;
    /** Read by the replay-entity-tick hook on every call, so binding it later still takes effect. */
    private ModernPlayback playback;
    private final HookInstaller installer;

    public Mc262Backends(Host host, NameResolver names, Mc262Game game, ModernInput input)
            throws ReflectiveOperationException {
        MemberBindings bindings = new MemberBindings(host, names);
        render = new Mc262Render(bindings, game, host.releaseId());
        callbacks = new Mc262Hooks(bindings, input, game::window, game::level, game::player,
                game::isScreenOpen, game::size);
        ArrayList<HookSpec> table = new ArrayList<>(callbacks.table(host.releaseId(), render));
        // The hook replaces args[0] with true only when playback is bound and skips the held
        // entity tick of the original argument.
        table.add(new HookSpec("replay-entity-tick",
                "net/minecraft/client/multiplayer/ClientLevel#tickEntities()V",
                HookSpec.Site.REPLAY_ENTITY_ITERATION, 1, List.of(-1),
                false, (events, args) -> args[0] =
                        playback != null && playback.skipHeldEntityTick(args[0])));
        ModernFrameHistory.ClientDispatch dispatch = work -> Mc262Session.onClient(game.clientThread(), work);
        FrameHistory gl = "26.2".equals(host.releaseId()) ? FrameHistory26.bind(host, bindings,
                game.minecraft(), game::level, game::isInWorld, dispatch, table) : null;
        history = gl != null ? gl : render.bindHistory(host, dispatch, table);
        // The shared features, bound as Mc1214Backends binds them and in the same order, because
        // later ones take earlier ones (overlay, nametag, waypoints) as inputs. Each binding that
        // fails logs its name and leaves its field null; the others go on.
        wardrobe = ModernWardrobePreview.bind(host, bindings, game.minecraft());
        ModernWorldOverlay candidate = null;
        try {
            candidate = new ModernWorldOverlay(host.releaseId(), bindings, game::level);
        } catch (UnresolvedSymbolException unavailable) {
            host.log(host.releaseId() + " world overlay unavailable", unavailable);
        }
        overlay = candidate;
        waila = ModernWaila.bind(host, bindings, game.minecraft(), game::level, game::player);
        markers = ModernMarkers.bind(host, bindings, game.minecraft(), overlay);
        minimap = ModernMinimapSurface.bind(host, bindings, game.minecraft());
        combat = ModernCombat.bind(host, bindings, game.minecraft(), game::level, game::player, table);
        debugWorld = ModernDebugWorld.bind(host, bindings, game.minecraft());
        boxes = ModernEntityBoxes.bind(host, bindings, game.minecraft(), table);
        postInputs = PostInputs.bind(host, bindings, game.minecraft(), game::player);
        inventory = InventoryPolicy.bind(host, bindings, game.minecraft(), table);
        nickname = ModernNickname.bind(host, bindings, game::player, table);
        nametag = ModernNametag.bind(host, bindings, game.minecraft(), game::player, table);
        table.add(screenshot.hook(host.releaseId()));
        table.add(screenshot.successHook(host.releaseId()));
        items = NativeItemRenderer.bind(host.releaseId(), bindings, table);
        handPoses = LegacyHandPoses.bind(host, bindings, game.minecraft(), game::player,
                game::isScreenOpen, table);
        connections = new ModernConnections(host, bindings, table);
        calculator = ModernCalculator.bind(host, bindings, table);
        overlays.addHooks(host.releaseId(), table);
        sound = SoundPlayback.bind(host, bindings, table);
        table.add(tilt.hook(host.releaseId()));
        rawInput = VanillaRawInput.bind(host, bindings, game.minecraft(), work -> Mc262Session.onClient(game.clientThread(), work));
        // 26.3 reads raw mouse motion through SDL (ModernInput's key table says the same); its
        // scaling hint is handed out beside the vanilla option.
        sdlInput = "26.3".equals(host.releaseId()) ? SdlRawInput.bind(host,
                work -> Mc262Session.onClient(game.clientThread(), work)) : null;
        // Block selection has no 26.x layout in SelectionBindings, so it is not bound here.
        // Sprint handling applies only while a level exists, the game reports being in a world and
        // no screen is open.
        toggleSprint = ToggleSprint.bind(host, bindings, game.minecraft(), () -> game.level() != null
                && game.isInWorld() && !game.isScreenOpen(), table);
        guiScale = ModernGuiScale.bind(host, bindings, game.minecraft(), game.clientThread(), table);
        chat = ModernChat.bind(host, bindings, game.minecraft(), table);
        incomingChat = ModernIncomingChat.bind(host, names, bindings, table);
        actionBar = ModernActionBar.bind(host, bindings, game.minecraft(), game::guiScale, table);
        itemUse = ModernItemUse.bind(host, bindings, game.minecraft(), game::level, game::player, table);
        titles = ModernTitles.bind(host, bindings, game.minecraft(), game::guiScale, table);
        bossFeed = ModernBossFeed.bind(host, bindings, this::withFrame, this::render, table);
        debugRows = ModernDebugRows.bind(host, bindings, table);
        subtitles = ModernSubtitles.bind(host, bindings, game.minecraft(), game::level, game::player, table);
        knockback = ModernKnockback.bind(host, bindings, game::player, game.clientThread(), table);
        reticle.bind(host, bindings, game::player, this::withFrame, this::render, table);
        killSounds = ModernKillSounds.bind(host, bindings, game.minecraft(), game::level, game::player, table);
        sidebar = ModernSidebar.bind(host, bindings, game::level, game::player, table);
        look = CameraLook.bind(host, names, bindings, game.minecraft(), game::player, game::level,
                game::isScreenOpen, table);
        hypixelChat = ModernHypixelChat.bind(host, bindings, game.minecraft(), game::level, table);
        zoom = ModernZoom.bind(host, bindings, game.minecraft(), game::player, input::reset,
                callbacks::gameplayPlayer, table);
        if (zoom != null) {
            zoom.bindFov(host, bindings, table);
        }
        playtime = ModernPlaytime.bind(host, bindings, game.minecraft());
        teammates = ModernLocatorTeammates.bind(host, bindings, game::level, game::player);
        waypoints = ModernWaypoints.bind(host, bindings, game.minecraft(), game::level, game::player);
        healthLabels = ModernHealthLabels.bind(host, bindings, game.minecraft(), game::level, game::player,
                nametag, render.textures(), table);
        tntLabels = ModernTntLabels.bind(host, bindings, game.minecraft(), waypoints, overlay);
        teamView = ModernTeamView.bind(host, bindings, game.minecraft(), waypoints);
        // Without waypoints the HUD always counts as hidden.
        screenshot.bind(game.minecraft(), waypoints == null ? () -> true : waypoints::hudHidden);
        // The overlay hook finishes the entity boxes first, then clears the layers waypoints mark
        // hidden; the projection hook goes in only when both exist.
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
        cui = ModernCuiFeed.bind(host, names, game.minecraft(), game::level, table);
        replay = PacketTap.bind(host, names, game.minecraft(), table);
        // Remote posing is optional and stays off when its members do not resolve.
        Mc262Emotes local = null;
        try {
            local = new Mc262Emotes(bindings, game, input, host.releaseId());
            table.add(local.extractHook());
            table.add(local.hook());
            table.add(local.screenHook());
        } catch (UnresolvedSymbolException unavailable) {
            host.log(host.releaseId() + " local emotes unavailable", unavailable);
        }
        emotes = local;
        if (emotes != null) {
            try {
                emotes.bindRemote(bindings);
            } catch (UnresolvedSymbolException unavailable) {
                host.log(host.releaseId() + " remote emotes unavailable", unavailable);
            }
        }
        wearables = WearableRuntime.open(host, names, game::player, render.textures(), table);
        render.bindWearables(wearables);
        installer = names instanceof FabricNames
                ? new FabricHooks(host, names, game.clientThread(), table)
                : new ModernHookInstaller(host, names, table);
    }

    @Override public RenderBackend render() {
        return render;
    }

    @Override public HookInstaller hooks() {
        return installer;
    }

    @Override public void withFrame(Object extractor, float partialTicks, Consumer<Frame> callback) {
        render.withFrame(extractor, partialTicks, callback);
    }

    /** Only Fabric owns screen draw events; the other installers draw through the screens. */
    @Override public void ownedScreenEvents(Supplier<?> currentScreen, FabricClientEvents.Screen draw) {
        if (installer instanceof FabricHooks fabric) fabric.ownedScreenEvents(currentScreen, draw);
    }

    @Override public void bindPlayback(ModernPlayback playback) {
        this.playback = playback;
    }

    @Override public void bindBadges(ProviderBadges badges) {
        if (emotes != null) emotes.bindBadges(badges);
    }

    /** The history is reset and the emote state dropped before the caller's reset runs. */
    @Override public void onInputReset(Runnable reset) {
        callbacks.onInputReset(() -> {
            if (history != null) history.reset();
            if (emotes != null) emotes.invalidate();
            if (zoom != null) zoom.resetPolicy();
            reset.run();
        });
    }

    @Override public <T> Optional<T> feature(Class<T> type) {
        if ((type == WorldPostEffects.class || type == WorldPostFrames.class) && history != null)
            return Optional.ofNullable(history.postEffects(installer)).map(type::cast);
        if (type == WorldFrameHistory.class && history != null && history.available(installer))
            return Optional.of(type.cast(history));
        // Local emotes need the pose, extract, screen, key and tick hooks.
        if (type == LocalEmotes.class && emotes != null && installer.active(Mc262Emotes.EVENT)
                && installer.active(Mc262Emotes.EXTRACT) && installer.active(Mc262Emotes.SCREEN)
                && installer.active("key") && installer.active("tick"))
            return Optional.of(type.cast(emotes));
        if (type == PlayerWearables.class && wearables != null && wearables.available(installer))
            return Optional.of(type.cast(wearables));
        if (type == WorldFovAccess.class && zoom != null && zoom.fov() != null && zoom.fov().available(installer))
            return Optional.of(type.cast(zoom.fov()));
        if (type == CameraZoomAccess.class && zoom != null && zoom.available(installer))
            return Optional.of(type.cast(zoom));
        return shared(type);
    }

    /**
     * The shared features' ports, on the same conditions as Mc1214Backends hands them out; empty
     * for every other type. items.supports and look.provides test any type, so they come last.
     */
    private <T> Optional<T> shared(Class<T> type) {
        if (type == WorldPostInputs.class) return Optional.ofNullable(postInputs).map(type::cast);
        if (type == PlaytimeAccess.class && playtime != null) return Optional.of(type.cast(playtime));
        if (type == LocatorTeammates.class && teammates != null) return Optional.of(type.cast(teammates));
        if (type == TeamViewAccess.class && teamView != null && installer.active("waypointProjection"))
            return Optional.of(type.cast(teamView));
        if (type == WaypointAccess.class && waypoints != null && playtime != null && overlay != null
                && installer.active("waypointProjection") && installer.active("worldOverlay")
                && installer.active("hud") && installer.active("tick") && installer.active("key"))
            return Optional.of(type.cast(waypoints));
        if (type == CrosshairTargetAccess.class && waila != null) return Optional.of(type.cast(waila));
        if (type == SubtitleFeed.class && subtitles != null && installer.active("audio-subtitles"))
            return Optional.of(type.cast(subtitles));
        if (type == MinimapSurface.class && minimap != null) return Optional.of(type.cast(minimap));
        if (type == TntLabelAccess.class && tntLabels != null && installer.active("hud")
                && installer.active("worldOverlay") && installer.active("waypointProjection"))
            return Optional.of(type.cast(tntLabels));
        if (type == DebugWorldAccess.class && debugWorld != null) return Optional.of(type.cast(debugWorld));
        if (type == HeightPlane.class && overlay != null && overlay.supportsHeightPlane()
                && installer.active("worldOverlay"))
            return Optional.of(type.cast(overlay));
        if (type == WorldMarkers.class && markers != null && markers.available(installer))
            return Optional.of(type.cast(markers));
        if (type == EntityBoxesAccess.class && boxes != null && boxes.available(installer) && overlay != null
                && installer.active("worldOverlay"))
            return Optional.of(type.cast(boxes));
        if (type == ScrollableTooltipAccess.class && inventory != null)
            return Optional.ofNullable(type.cast(inventory.tooltips(installer)));
        if ((type == HealthIndicatorAccess.class || type == TargetHudAccess.class) && healthLabels != null
                && healthLabels.available(installer))
            return Optional.of(type.cast(healthLabels));
        if (type == NametagAccess.class && nametag != null && nametag.available(installer))
            return Optional.of(type.cast(nametag));
        if (type == NicknameAccess.class && nickname != null && nickname.available(installer))
            return Optional.of(type.cast(nickname));
        if (type == InventoryPresentation.class && inventory != null && inventory.available(installer))
            return Optional.of(type.cast(inventory));
        if ((type == ChatAccess.class || type == DisplayChatFilter.class) && chat != null
                && chat.available(installer))
            return Optional.of(type.cast(chat));
        if (type == IncomingChat.class && incomingChat != null && incomingChat.available(installer))
            return Optional.of(type.cast(incomingChat));
        if (type == TitleStyleAccess.class && titles != null && installer.active("titles"))
            return Optional.of(type.cast(titles));
        if (type == ActionBarAccess.class && actionBar != null && installer.active("action-bar"))
            return Optional.of(type.cast(actionBar));
        if (type == ItemUseFeed.class && itemUse != null && installer.active("local-item-use"))
            return Optional.of(type.cast(itemUse));
        if (type == BossFeed.class && bossFeed != null && installer.active("bossbar"))
            return Optional.of(type.cast(bossFeed));
        if (type == DebugRowsAccess.class && debugRows != null && installer.active("debug-rows"))
            return Optional.of(type.cast(debugRows));
        if (type == G2mKnockback.class && knockback != null && knockback.available(installer))
            return Optional.of(type.cast(knockback));
        if (type == ReticleAccess.class && installer.active("custom-crosshair"))
            return Optional.of(type.cast(reticle));
        if (type == G2mKillSounds.class && killSounds != null && installer.active("kill-sounds-attack"))
            return Optional.of(type.cast(killSounds));
        if ((type == HypixelMessages.class || type == HypixelAnnouncements.class) && hypixelChat != null
                && installer.active("hypixel.systemChat"))
            return Optional.of(type.cast(hypixelChat));
        if (type == HypixelSidebar.class && sidebar != null) return Optional.of(type.cast(sidebar));
        if (type == SidebarAccess.class && sidebar != null && installer.active("scoreboard-sidebar"))
            return Optional.of(type.cast(sidebar));
        if (type == ScreenshotAccess.class && installer.active("screenshot-directory")) {
            screenshot.capabilities(installer.active("screenshot-success"),
                    installer.active("hud") && waypoints != null);
            return Optional.of(type.cast(screenshot));
        }
        if ((type == CombatFeed.class || type == MeleeObservation.class) && combat != null
                && installer.active("local-melee-attack"))
            return Optional.of(type.cast(combat));
        if (type == FlyBoostAccess.class && toggleSprint != null && toggleSprint.flyBoost() != null
                && toggleSprint.flyBoost().available(installer))
            return Optional.of(type.cast(toggleSprint.flyBoost()));
        if (type == RawInputAccess.class && rawInput != null) return Optional.of(type.cast(rawInput));
        if (type == RawInputScalingAccess.class && sdlInput != null) return Optional.of(type.cast(sdlInput));
        if (type == ToggleSprintAccess.class && toggleSprint != null && toggleSprint.available(installer))
            return Optional.of(type.cast(toggleSprint));
        if (type == LegacyHandAccess.class && handPoses != null && handPoses.available(installer))
            return Optional.of(type.cast(handPoses));
        if (type == TextFieldCalculator.class && calculator != null && installer.active("text-field-calculator"))
            return Optional.of(type.cast(calculator));
        if (type == ServerConnections.class && connections.available(installer))
            return Optional.of(type.cast(connections));
        if (type == ScreenOverlayAccess.class && overlays.available(installer))
            return Optional.of(type.cast(overlays));
        if (type == SoundVolumeAccess.class && sound != null && sound.available(installer))
            return Optional.of(type.cast(sound));
        if (type == DamageTiltAccess.class && installer.active("damage-tilt-strength"))
            return Optional.of(type.cast(tilt));
        if (type == RewindAccess.class && replay != null)
            return Optional.ofNullable(type.cast(replay.rewind(installer)));
        if (type == CuiFeed.class && cui != null && cui.available(installer)) return Optional.of(type.cast(cui));
        if ((type == ReplayCaptureSelection.class || type == ReplayPacketTap.class) && replay != null
                && replay.available(installer))
            return Optional.of(type.cast(replay));
        if (type == G2mGuiScale.class && guiScale != null && guiScale.available(installer))
            return Optional.of(type.cast(guiScale));
        if (type == WardrobePreview.class && wardrobe != null) return Optional.of(type.cast(wardrobe));
        if (type == WorldOverlay.class && overlay != null && installer.active("worldOverlay"))
            return Optional.of(type.cast(overlay));
        if (items != null && items.supports(type, installer)) return Optional.of(type.cast(items));
        if (look != null && look.provides(type, installer)) return Optional.of(type.cast(look));
        return Optional.empty();
    }

    /**
     * Clears the listener, policy, style or renderer callers set on the shared features, skipping
     * those that did not bind; kill sounds and the overlay are closed.
     */
    private void closeOverlays() {
        if (zoom != null && zoom.fov() != null) zoom.fov().setPolicy(null);
        if (subtitles != null) subtitles.setListener(null);
        if (toggleSprint != null) toggleSprint.hold(false, false);
        if (guiScale != null) guiScale.setScales(0, 0);
        if (nametag != null) nametag.policy(null);
        if (nickname != null) nickname.policy(null, null);
        screenshot.policy(null);
        if (markers != null) markers.onDraw(null);
        if (chat != null) chat.restorePresentation();
        if (actionBar != null) actionBar.setStyle(null);
        if (debugRows != null) debugRows.setStyle(null);
        if (titles != null) titles.policy(null);
        if (bossFeed != null) bossFeed.setRenderer(null);
        if (knockback != null) knockback.listen(null);
        reticle.setRenderer(null);
        if (killSounds != null) killSounds.close();
        if (sidebar != null) sidebar.replacement(null);
        if (hypixelChat != null) hypixelChat.filter(null);
        if (boxes != null) boxes.setListener(null);
        if (overlay != null) overlay.close();
    }


    /**
     * Clears the world-frame callback, which frees the history, and what callers attached to the
     * shared features before closing the renderer.
     */
    @Override public void close() throws Exception {
        closeOverlays();
        if (history != null) history.onWorldFrame(null);
        render.close();
    }
}

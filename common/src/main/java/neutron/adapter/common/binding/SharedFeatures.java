/*
 * The shared features of neutron.adapter.common as the 1.21.11, 26.1 and 26.2/26.3 backends bind
 * them: chat, titles, boss bar, sidebar, reticle, sprint, world overlay and its markers, waypoints
 * and labels, replay tap and the rest, in the order Mc1214Backends binds them, because later ones
 * take earlier ones (overlay, nametag, waypoints) as inputs; besides, the locator bar's hook, as these
 * releases have the game's waypoint manager. Each binding that fails logs its name and leaves its
 * field null; the others go on. What differs by release comes in from the backend:
 * block selection only where it has a layout (1.21.11), zoom only where the backend does not bind
 * it itself before these (26.x), SDL's raw mouse scaling only on 26.3. feature hands a port out on
 * the same conditions as Mc1214Backends; closeOverlays clears what callers attached.
 */
package neutron.adapter.common.binding;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import neutron.adapter.common.chat.ModernChat;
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
import neutron.adapter.common.events.ModernNametag;
import neutron.adapter.common.events.ModernNickname;
import neutron.adapter.common.events.ModernReticle;
import neutron.adapter.common.events.ModernScreenOverlays;
import neutron.adapter.common.events.ModernSelection;
import neutron.adapter.common.events.ModernSidebar;
import neutron.adapter.common.events.ModernSubtitles;
import neutron.adapter.common.events.ModernTitles;
import neutron.adapter.common.events.NativeLocator;
import neutron.adapter.common.events.NativeItemRenderer;
import neutron.adapter.common.events.ScreenshotDirectory;
import neutron.adapter.common.events.SoundPlayback;
import neutron.adapter.common.events.ToggleSprint;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.input.SdlRawInput;
import neutron.adapter.common.input.VanillaRawInput;
import neutron.adapter.common.posteffects.PostInputs;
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
import neutron.core.portable.features.render.DebugWorldAccess;
import neutron.core.portable.features.s2z.HeightPlane;
import neutron.core.portable.features.worldedit.CuiFeed;
import neutron.core.render.TextureStore;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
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
import neutron.spi.port.LocatorBarAccess;
import neutron.spi.port.LocatorTeammates;
import neutron.spi.port.MeleeObservation;
import neutron.spi.port.MinimapTerrainSurface;
import neutron.spi.port.NametagAccess;
import neutron.spi.port.NicknameAccess;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;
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
import neutron.spi.port.WorldMarkers;
import neutron.spi.port.WorldOverlay;
import neutron.spi.port.WorldPostInputs;

/** The shared feature backends of one 1.21.11 or 26.x session. */
public final class SharedFeatures {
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
     * same holds for overlays, tilt and the locator bar.
     */
    private final ScreenshotDirectory screenshot = new ScreenshotDirectory();
    private final ModernReticle reticle = new ModernReticle();
    private final ModernScreenOverlays overlays = new ModernScreenOverlays();
    private final DamageTilt tilt = new DamageTilt();
    private final NativeLocator locator = new NativeLocator();
    private final NativeItemRenderer items;
    private final LegacyHandPoses handPoses;
    private final ModernConnections connections;
    private final ModernCalculator calculator;
    private final SoundPlayback sound;
    private final VanillaRawInput rawInput;
    /** 26.3 only: SDL's relative mouse scaling hint; null elsewhere and where SDL has no such hint. */
    private final SdlRawInput sdlInput;
    private final ToggleSprint toggleSprint;
    /** 1.21.11 only; block selection has no 26.x layout in SelectionBindings. */
    private final ModernSelection selection;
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
    /**
     * Zoom and its field-of-view part; null when their members did not resolve and where the
     * backend binds zoom itself.
     */
    private final ModernZoom zoom;
    private final ModernPlaytime playtime;
    private final ModernLocatorTeammates teammates;
    private final ModernWaypoints waypoints;
    private final ModernHealthLabels healthLabels;
    private final ModernTntLabels tntLabels;
    private final ModernTeamView teamView;
    private final ModernCuiFeed cui;
    private final PacketTap replay;

    /**
     * frames and render are the backend's own withFrame and render; zoomWindow is the window
     * refresh zoom calls, null where the backend binds zoom itself.
     */
    public SharedFeatures(Host host, NameResolver names, MemberBindings bindings, GameAccess game,
            Object minecraft, Supplier<Object> level, Supplier<Object> player, ClientThread thread,
            VanillaRawInput.ClientDispatch dispatch, ModernReticle.Frames frames,
            Supplier<RenderBackend> render, TextureStore textures, ModernInput input,
            boolean bindSelection, Runnable zoomWindow, List<HookSpec> table) {
        wardrobe = ModernWardrobePreview.bind(host, bindings, minecraft);
        ModernWorldOverlay candidate = null;
        try {
            candidate = new ModernWorldOverlay(host.releaseId(), bindings, level);
        } catch (UnresolvedSymbolException unavailable) {
            host.log(host.releaseId() + " world overlay unavailable", unavailable);
        }
        overlay = candidate;
        waila = ModernWaila.bind(host, bindings, minecraft, level, player);
        markers = ModernMarkers.bind(host, bindings, minecraft, overlay);
        minimap = ModernMinimapSurface.bind(host, bindings, minecraft);
        combat = ModernCombat.bind(host, bindings, minecraft, level, player, table);
        debugWorld = ModernDebugWorld.bind(host, bindings, minecraft);
        boxes = ModernEntityBoxes.bind(host, bindings, minecraft, table);
        postInputs = PostInputs.bind(host, bindings, minecraft, player);
        inventory = InventoryPolicy.bind(host, bindings, minecraft, table);
        nickname = ModernNickname.bind(host, bindings, player, table);
        nametag = ModernNametag.bind(host, bindings, minecraft, player, table);
        table.add(screenshot.hook(host.releaseId()));
        table.add(screenshot.successHook(host.releaseId()));
        items = NativeItemRenderer.bind(host.releaseId(), bindings, table);
        handPoses = LegacyHandPoses.bind(host, bindings, minecraft, player, game::isScreenOpen, table);
        connections = new ModernConnections(host, bindings, table);
        calculator = ModernCalculator.bind(host, bindings, table);
        overlays.addHooks(host.releaseId(), table);
        sound = SoundPlayback.bind(host, bindings, table);
        table.add(tilt.hook(host.releaseId()));
        table.add(locator.hook(host.releaseId()));
        rawInput = VanillaRawInput.bind(host, bindings, minecraft, dispatch);
        // 26.3 reads raw mouse motion through SDL (ModernInput's key table says the same); its
        // scaling hint is handed out beside the vanilla option.
        sdlInput = "26.3".equals(host.releaseId()) ? SdlRawInput.bind(host, dispatch) : null;
        // Sprint handling applies only while a level exists, the game reports being in a world and
        // no screen is open.
        toggleSprint = ToggleSprint.bind(host, bindings, minecraft, () -> level.get() != null
                && game.isInWorld() && !game.isScreenOpen(), table);
        selection = bindSelection ? ModernSelection.bind(host, bindings, table) : null;
        guiScale = ModernGuiScale.bind(host, bindings, minecraft, thread, table);
        chat = ModernChat.bind(host, bindings, minecraft, table);
        incomingChat = ModernIncomingChat.bind(host, names, bindings, table);
        actionBar = ModernActionBar.bind(host, bindings, minecraft, game::guiScale, table);
        itemUse = ModernItemUse.bind(host, bindings, minecraft, level, player, table);
        titles = ModernTitles.bind(host, bindings, minecraft, game::guiScale, table);
        bossFeed = ModernBossFeed.bind(host, bindings, frames, render, table);
        debugRows = ModernDebugRows.bind(host, bindings, table);
        subtitles = ModernSubtitles.bind(host, bindings, minecraft, level, player, table);
        knockback = ModernKnockback.bind(host, bindings, player, thread, table);
        reticle.bind(host, bindings, player, frames, render, table);
        killSounds = ModernKillSounds.bind(host, bindings, minecraft, level, player, table);
        sidebar = ModernSidebar.bind(host, bindings, level, player, table);
        look = CameraLook.bind(host, names, bindings, minecraft, player, level, game::isScreenOpen, table);
        hypixelChat = ModernHypixelChat.bind(host, bindings, minecraft, level, table);
        zoom = zoomWindow == null ? null
                : ModernZoom.bind(host, bindings, minecraft, player, input::reset, zoomWindow, table);
        if (zoom != null) {
            zoom.bindFov(host, bindings, table);
        }
        playtime = ModernPlaytime.bind(host, bindings, minecraft);
        teammates = ModernLocatorTeammates.bind(host, bindings, level, player);
        waypoints = ModernWaypoints.bind(host, bindings, minecraft, level, player);
        healthLabels = ModernHealthLabels.bind(host, bindings, minecraft, level, player,
                nametag, textures, table);
        tntLabels = ModernTntLabels.bind(host, bindings, minecraft, waypoints, overlay);
        teamView = ModernTeamView.bind(host, bindings, minecraft, waypoints);
        // Without waypoints the HUD always counts as hidden.
        screenshot.bind(minecraft, waypoints == null ? () -> true : waypoints::hudHidden);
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
        cui = ModernCuiFeed.bind(host, names, minecraft, level, table);
        replay = PacketTap.bind(host, names, minecraft, table);
    }

    /** Zoom's policy is dropped on an input reset. */
    public void resetZoom() {
        if (zoom != null) zoom.resetPolicy();
    }

    /**
     * The shared features' ports, on the same conditions as Mc1214Backends hands them out; empty
     * for every other type. items.supports and look.provides test any type, so they come last.
     */
    public <T> Optional<T> feature(Class<T> type, HookInstaller installer) {
        if (type == WorldFovAccess.class && zoom != null && zoom.fov() != null && zoom.fov().available(installer))
            return Optional.of(type.cast(zoom.fov()));
        if (type == CameraZoomAccess.class && zoom != null && zoom.available(installer))
            return Optional.of(type.cast(zoom));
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
        if (type == MinimapTerrainSurface.class && minimap != null) return Optional.of(type.cast(minimap));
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
        if (type == BlockSelectionAccess.class && selection != null && installer.active("block-selection"))
            return Optional.of(type.cast(selection));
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
        if (type == LocatorBarAccess.class && installer.active(NativeLocator.EVENT))
            return Optional.of(type.cast(locator));
        if (type == RewindAccess.class && replay != null)
            return Optional.ofNullable(type.cast(replay.rewind(installer)));
        if (type == CuiFeed.class && cui != null && cui.available(installer)) return Optional.of(type.cast(cui));
        if ((type == ReplayCaptureSelection.class || type == ReplayPacketTap.class
                || type == ReplayWorldSnapshot.class) && replay != null && replay.available(installer))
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
    public void closeOverlays() {
        if (zoom != null && zoom.fov() != null) zoom.fov().setPolicy(null);
        if (subtitles != null) subtitles.setListener(null);
        if (toggleSprint != null) toggleSprint.hold(false, false);
        if (guiScale != null) guiScale.setScales(0, 0);
        if (nametag != null) nametag.policy(null);
        if (nickname != null) nickname.policy(null, null);
        screenshot.policy(null);
        if (markers != null) markers.onDraw(null);
        if (selection != null) selection.setRenderer(null);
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
}

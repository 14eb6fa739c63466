/*
 * Waypoints: saved points in the world (WaypointStore), drawn by WaypointRenderer as light beams,
 * block outlines and labels with the distance. This module holds how they are drawn: which parts
 * show, the outline width, the label's scale, padding, background, border, icon and shadow, and
 * whether labels show only while the view points near them. The add key saves the player's
 * position and the delete key removes the nearest shown waypoint, both in the store's file under
 * the game directory, per server (or singleplayer); the file is read and written on the store's
 * I/O thread. On 1.8.9 the world pass draws the shown list each frame; on the modern releases
 * labels records it in the WorldMarkers draw callback.
 */
package neutron.core.module.mods.waypoints;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.WaypointAccess;
import neutron.spi.port.WorldMarkers;
import neutron.spi.port.WorldOverlay;

public final class WaypointsModule extends Module {
    private static final double EYE_HEIGHT = 1.62;
    final BoolSetting beams = register(new BoolSetting("Beams", true));
    final BoolSetting highlight = register(new BoolSetting("Highlight Block", true));
    final NumberSetting lineWidth = register(new NumberSetting("Line Width", 1, 5, 0.5, 2));
    /** Labels show only while the view is within 12 degrees of the waypoint. */
    final BoolSetting near = register(new BoolSetting("Only When Looking", false));
    final NumberSetting scale = register(new NumberSetting("Label Scale", 0.5, 3, 0.1, 1));
    final BoolSetting distance = register(new BoolSetting("Distance", true));
    final NumberSetting padding = register(new NumberSetting("Padding", 0, 8, 1, 3));
    final BoolSetting background = register(new BoolSetting("Background", true));
    final BoolSetting border = register(new BoolSetting("Border", false));
    final BoolSetting icons = register(new BoolSetting("Icon", true));
    final NumberSetting iconScale = register(new NumberSetting("Icon Scale", 0.5, 3, 0.1, 1));
    final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final KeybindSetting addKey = register(new KeybindSetting("Add Key", 0, true));
    private final KeybindSetting deleteKey = register(new KeybindSetting("Delete Key", 0, true));

    private final WaypointStore store;
    private WaypointRenderer renderer;
    /** The scope the shown list was read for. */
    private String scope;
    private volatile List<Waypoint> shown = Collections.emptyList();

    public WaypointsModule(GameAccess game, WaypointStore store) {
        super(game, "Waypoints", "Shows saved points in the world.", Category.WORLD);
        this.store = store;
    }

    /** The server address, or "singleplayer". */
    private String scope() {
        return game.isSingleplayer() ? "singleplayer" : String.valueOf(game.serverAddress());
    }

    @Override
    protected void onEnable() {
        scope = null;
    }

    /** A last refresh takes the waypoints' labels away on the modern releases. */
    @Override
    protected void onDisable() {
        game.feature(WorldMarkers.class).ifPresent(WorldMarkers::refresh);
        if (renderer != null) renderer.dispose();
        renderer = null;
    }

    /**
     * Reads the list again when the world's scope changed. On the modern releases the labels are
     * recorded again, and the world overlay is cleared while the game hides its HUD.
     */
    @Override
    public void onTick() {
        game.feature(WaypointAccess.class).ifPresent(access -> {
            game.feature(WorldOverlay.class).ifPresent(overlay -> overlay.clearHiddenHudLayers(access::hudHidden));
            game.feature(WorldMarkers.class).ifPresent(WorldMarkers::refresh);
        });
        if (!game.isInWorld()) return;
        String current = scope();
        if (current.equals(scope)) return;
        scope = current;
        io(() -> store.load(current));
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (!game.isInWorld() || game.isScreenOpen()) return;
        PlayerState player = game.playerState();
        if (player == null) return;
        String current = scope();
        if (keyCode == addKey.get()) {
            io(() -> store.add(current, player.x, player.y, player.z, false, 0));
        } else if (keyCode == deleteKey.get()) {
            List<Waypoint> displayed = shown;
            io(() -> store.deleteNearest(current, displayed, player.x, player.y, player.z));
        }
    }

    private interface Read {
        List<Waypoint> run() throws IOException;
    }

    private void io(Read read) {
        WaypointStore.executeIo(() -> {
            try {
                shown = read.run();
            } catch (IOException failure) {
                System.out.println("[Neutron] Waypoints: " + failure.getMessage());
            }
        });
    }

    /**
     * Records a label 2.4 above each shown waypoint with the port, inside its draw callback; with
     * Only When Looking, only for the waypoints the player's view points at.
     */
    public void labels(WorldMarkers port) {
        if (!isEnabled()) return;
        PlayerState player = game.playerState();
        RenderAccess.ViewAngles angles = near.isOn() && player != null ? game.viewAngles() : null;
        Object viewer = angles == null ? null : angles.player();
        for (Waypoint point : shown) {
            if (viewer != null && !WaypointProjection.looking(point.x - player.x,
                    point.y + 2.4 - player.y - EYE_HEIGHT, point.z - player.z, player.yaw, angles.pitch(viewer)))
                continue;
            String text = point.name();
            if (distance.isOn() && player != null)
                text += "  " + Math.round(Math.sqrt(point.distanceSquared(player.x, player.y, player.z))) + " m";
            port.label(point.x, point.y + 2.4, point.z, text, 0xFF000000 | point.color(), scale.getFloat(),
                    shadow.isOn(), background.isOn() ? 0xC712161C : 0);
        }
    }

    /** The 1.8.9 world pass: draws the shown waypoints while the world's matrices are loaded. */
    public void renderWorld(RenderAccess.Vec origin, RenderAccess.Vec player) {
        List<Waypoint> points = shown;
        if (!isEnabled() || points.isEmpty()) return;
        if (renderer == null) renderer = new WaypointRenderer(game);
        renderer.draw(points, origin, player, this);
    }
}

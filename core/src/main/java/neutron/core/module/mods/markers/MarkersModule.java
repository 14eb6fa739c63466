/*
 * Markers: labels placed at points in the world, drawn by MarkerRenderer with a diamond under the
 * text and the distance to the player. This module holds how they look: label scale, fade-in,
 * compact single-line labels, an optional background box in a chosen colour, and text shadow.
 * Each label gets its own colour from its text, so the same label always looks the same.
 * The place key puts a marker where the crosshair aims (the adapter's WorldMarkers target, or on
 * 1.8.9 the world pass's aim) and the clear key removes them all; they are kept in a MarkerStore
 * for the session. On the modern releases labels records them in the WorldMarkers draw callback,
 * which each tick's refresh runs; on 1.8.9 the world pass has MarkerRenderer draw them each frame.
 */
package neutron.core.module.mods.markers;

import java.util.function.Supplier;

import neutron.core.features.markers.MarkerStore;
import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.theme.Theme;
import neutron.spi.port.WorldMarkers;

public final class MarkersModule extends Module {
    final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 3, 0.1, 1));
    final BoolSetting animate = register(new BoolSetting("Fade In", true));
    final BoolSetting compact = register(new BoolSetting("Compact", false));
    final BoolSetting background = register(new BoolSetting("Background", true));
    final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0xFF000000));
    final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final KeybindSetting placeKey = register(new KeybindSetting("Place Key", 0, true));
    private final KeybindSetting clearKey = register(new KeybindSetting("Clear Key", 0, true));

    final MarkerStore store = new MarkerStore();
    /** Where the crosshair aims, or null; the adapter's port unless aim replaces it. */
    private Supplier<WorldMarkers.Point> aim = () -> port() == null ? null : port().target();
    private MarkerRenderer renderer;
    private Object world;

    public MarkersModule(GameAccess game) {
        super(game, "Markers", "Places labelled markers in the world.", Category.WORLD);
    }

    /** 0xRRGGBB for a label: the accent colour at a hue taken from its text. */
    int color(String label) {
        return Theme.accentAt(Math.floorMod(label.hashCode(), 360)) & 0xFFFFFF;
    }

    /** The point the place key marks, on a release without the WorldMarkers port. */
    public void aim(Supplier<WorldMarkers.Point> aim) {
        this.aim = aim;
    }

    private WorldMarkers port() {
        return game.feature(WorldMarkers.class).orElse(null);
    }

    /** A last refresh takes the markers' labels away. */
    @Override
    protected void onDisable() {
        WorldMarkers port = port();
        if (port != null) port.refresh();
        if (renderer != null) renderer.dispose();
        renderer = null;
    }

    /** Markers belong to the world they were placed in; the labels are recorded again each tick. */
    @Override
    public void onTick() {
        WorldMarkers port = port();
        if (port == null) return;
        follow(port);
        port.refresh();
    }

    private void follow(WorldMarkers port) {
        Object current = port.world();
        if (current != world) store.clear();
        world = current;
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (!game.isInWorld() || game.isScreenOpen()) return;
        if (keyCode == clearKey.get()) store.clear();
        if (keyCode != placeKey.get()) return;
        WorldMarkers port = port();
        if (port != null && !port.focused()) return;
        WorldMarkers.Point hit = aim.get();
        if (hit == null) return;
        if (port != null) follow(port);
        String label = "Marker " + (store.markers().size() + 1);
        store.add(new MarkerStore.Marker(label, hit, System.nanoTime()));
        if (port != null) {
            port.ding(1f);
            port.localMessage("Placed " + label);
        }
    }

    /**
     * Records each marker's label with the port, inside its draw callback; the background at the
     * 0x40 alpha MarkerRenderer gives it.
     */
    public void labels(WorldMarkers port) {
        if (!isEnabled()) return;
        PlayerState player = game.playerState();
        for (MarkerStore.Marker marker : store.markers()) {
            String text = marker.label;
            if (player != null) {
                text += (compact.isOn() ? "  " : "\n") + marker.distance(player.x, player.y, player.z) + " m";
            }
            port.label(marker.hit, text, 0xFF000000 | color(marker.label), scale.getFloat(), shadow.isOn(),
                    background.isOn() ? 0x40000000 | backgroundColor.get() & 0xFFFFFF : 0);
        }
    }

    /** The 1.8.9 world pass: draws the markers while the world's matrices are loaded. */
    public void renderWorld(RenderAccess.Vec origin, RenderAccess.Vec player) {
        if (!isEnabled() || store.markers().isEmpty()) return;
        if (renderer == null) renderer = new MarkerRenderer(game);
        renderer.draw(store.markers(), origin, player, System.nanoTime(), this);
    }
}

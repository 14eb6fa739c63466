/*
 * Team View: a marker over each team mate the camera can see, with their name and distance, so
 * they stand out from a crowd; other players get a marker too unless Only Teammates is on. The
 * players come from a TeamViewAccess: on 1.8.9 the world pass answers it with render-relative
 * points and TeamViewRenderer projects and draws the markers while the world's matrices are
 * loaded; on the modern releases the adapter's port gives world points, which labels records in
 * the WorldMarkers draw callback.
 */
package neutron.core.module.mods.teamview;

import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.WorldMarkers;

public final class TeamViewModule extends Module {
    private final BoolSetting onlyTeammates = register(new BoolSetting("Only Teammates", true));
    private final BoolSetting names = register(new BoolSetting("Names", true));
    private final BoolSetting distance = register(new BoolSetting("Distance", true));
    private final ColorSetting teamColor = register(new ColorSetting("Team Color", 0xFF55FF55));
    private final ColorSetting otherColor = register(new ColorSetting("Other Color", 0xFFFF5555));

    private TeamViewRenderer renderer;

    public TeamViewModule(GameAccess game) {
        super(game, "Team View", "Marks team mates through walls.", Category.WORLD);
    }

    /** A last refresh takes the markers away on the modern releases. */
    @Override
    protected void onDisable() {
        game.feature(WorldMarkers.class).ifPresent(WorldMarkers::refresh);
        if (renderer != null) renderer.dispose();
        renderer = null;
    }

    @Override
    public void onTick() {
        game.feature(WorldMarkers.class).ifPresent(WorldMarkers::refresh);
    }

    /**
     * The modern releases: a label at each reported player's marker point, recorded inside the
     * port's draw callback.
     */
    public void labels(WorldMarkers port) {
        TeamViewAccess players = game.feature(TeamViewAccess.class).orElse(null);
        if (!isEnabled() || players == null) return;
        players.visible(1f, (name, teammate, away, x, y, z) -> {
            if (onlyTeammates.isOn() && !teammate) return;
            port.label(x, y, z, label(name, away), (teammate ? teamColor : otherColor).get(), 1f, true, 0);
        });
    }

    private String label(String name, double away) {
        String label = names.isOn() ? name : "";
        return distance.isOn() ? (label + " " + Math.round(away) + "m").trim() : label;
    }

    /** Draws a marker for each reported player while the world's matrices are loaded. */
    public void renderWorld(TeamViewAccess players, float partialTicks) {
        if (!isEnabled()) return;
        if (renderer == null) renderer = new TeamViewRenderer(game);
        if (renderer.captureCamera() == null) return;
        List<TeamViewRenderer.Marker> markers = new ArrayList<>();
        players.visible(partialTicks, (name, teammate, away, x, y, z) -> {
            if (onlyTeammates.isOn() && !teammate) return;
            TeamViewProjection.Point point = renderer.project(x, y, z);
            if (point == null) return;
            markers.add(new TeamViewRenderer.Marker(point, (teammate ? teamColor : otherColor).get(),
                    label(name, away)));
        });
        renderer.draw(markers);
    }
}

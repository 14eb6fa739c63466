/*
 * Team View: a marker over each team mate the camera can see, with their name and distance, so
 * they stand out from a crowd; other players get a marker too unless Only Teammates is on. The
 * players come from a TeamViewAccess (the 1.8.9 world pass answers it with render-relative
 * points) and TeamViewRenderer projects and draws the markers while the world's matrices are
 * loaded.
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

    @Override
    protected void onDisable() {
        if (renderer != null) renderer.dispose();
        renderer = null;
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
            String label = names.isOn() ? name : "";
            if (distance.isOn()) label = (label + " " + Math.round(away) + "m").trim();
            markers.add(new TeamViewRenderer.Marker(point, (teammate ? teamColor : otherColor).get(), label));
        });
        renderer.draw(markers);
    }
}

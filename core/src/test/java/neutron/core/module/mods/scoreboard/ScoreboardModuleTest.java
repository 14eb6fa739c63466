package neutron.core.module.mods.scoreboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neutron.bridge.Bridge;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScoreboardModuleTest {
    /** The 1.8.9 scoreboard's shape, as the test mappings name it. */
    public static class Team {
        final String prefix;

        Team(String prefix) { this.prefix = prefix; }
    }

    public static class PlayerTeam {
        public static String formatPlayerName(Team team, String name) { return team == null ? name : team.prefix + name; }
    }

    public static class Score {
        final String holder;
        final int points;

        Score(String holder, int points) { this.holder = holder; this.points = points; }

        public String getPlayerName() { return holder; }
        public int getScorePoints() { return points; }
    }

    public static class Board {
        final List<Score> scores = new ArrayList<>();
        final Map<String, Team> teams = new HashMap<>();

        public Collection<Score> getSortedScores(Objective objective) { return scores; }
        public Team getPlayersTeam(String name) { return teams.get(name); }
    }

    public static class Objective {
        final Board board = new Board();

        public Board getScoreboard() { return board; }
        public String getDisplayName() { return "\u00A7e\u00A7lBED WARS"; }
    }

    @AfterEach
    void unbind() {
        Bridge.bindSidebar(null);
    }

    @Test
    void the189SidebarIsTakenAndLaidOutHighestFirstWithoutHiddenHolders() throws Exception {
        GameAccessImpl game = new GameAccessImpl(new Game189.Minecraft(), Mappings.MCP, bytes -> null);
        ModuleManager modules = new ModuleManager(game);
        ScoreboardModule.register(modules, game, true);
        Objective objective = new Objective();
        objective.board.scores.addAll(List.of(new Score("Alex", 1), new Score("Steve", 3), new Score("#hidden", 5)));
        objective.board.teams.put("Steve", new Team("\u00A7c[Red] "));
        assertFalse(Bridge.sidebar(objective));

        ScoreboardModule module = (ScoreboardModule) modules.definition("Scoreboard");
        module.setEnabled(true);
        assertTrue(Bridge.sidebar(objective));
        assertArrayEquals(new String[] {"BED WARS", "[Red] Steve  3", "Alex  1"}, module.pending);
    }
}

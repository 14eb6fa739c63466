/*
 * Replaces the scoreboard sidebar drawing. A null replacement gives the game's sidebar back.
 */
package neutron.spi.port;

import java.util.List;

public interface SidebarAccess {
    void replacement(Replacement replacement);

    /** Set by the scoreboard module; its members are the ones the implementing backend calls. */
    interface Replacement {
        /**
         * Asked each time the game would draw the sidebar, with its plain title and rows, highest
         * score first; true hides the game's sidebar.
         */
        boolean replace(String title, List<Row> rows);
    }

    /** One sidebar row: the team-formatted name and the formatted score, both plain. */
    record Row(String name, String score) {
    }
}

/*
 * Holds a scoreboard sidebar's title and display rows, and builds those rows from scores that are
 * already sorted.
 */
package neutron.core.module.mods.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.function.BiFunction;
import java.util.function.Function;

// A sidebar title with its rows of names and formatted score numbers.
final class Sidebar {
    // The real sidebar shows at most 15 entries.
    private static final int MAX_ROWS = 15;

    final String title;
    final List<Row> rows;

    Sidebar(String title, List<Row> rows) {
        this.title = title;
        this.rows = rows;
    }

    // Highest-scoring first, capped at the 15 rows the real sidebar shows; hidden `#`-prefixed names are dropped.
    static <T> List<Row> visibleRows(Collection<T> sortedScores, Function<T, String> nameOf, BiFunction<T, String, Row> formatRow) {
        List<T> scores = new ArrayList<>(sortedScores);
        List<Row> rows = new ArrayList<>(Math.min(scores.size(), MAX_ROWS));

        // The input is sorted ascending, so walking backwards from the end yields the highest
        // score first.
        ListIterator<T> descending = scores.listIterator(scores.size());
        // Only rows that are kept count toward the cap. Skipped hidden or null names do not use up
        // any of the 15 slots.
        while (descending.hasPrevious() && rows.size() < MAX_ROWS) {
            T score = descending.previous();
            String name = nameOf.apply(score);

            if (name != null && !name.startsWith("#")) {
                rows.add(formatRow.apply(score, name));
            }
        }

        return rows;
    }

    static final class Row {
        final String name;
        final String points;

        Row(String name, int points) {
            this.name = name;
            // The score is turned into its text form once, here, so drawing code only handles
            // strings.
            this.points = Integer.toString(points);
        }
    }
}

/*
 * Hands the scoreboard sidebar to the core's replacement. The scoreboard-sidebar hook gates
 * Gui.displayScoreboardSidebar: it reports the objective about to be drawn, and while a
 * replacement is set the objective's title and rows are read from the level's scoreboard the way
 * the game lays them out (names formatted by team, at most 15 rows, hidden "#" holders left out,
 * highest score first) and the game's drawing is skipped when the replacement takes them. 1.20.1
 * reads Score entries sorted ascending; later releases read PlayerScoreEntry values, sorted and
 * number-formatted as the game's sidebar does.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.HypixelSidebar;
import neutron.spi.port.SidebarAccess;

/** The scoreboard sidebar, readable and replaceable. */
public final class ModernSidebar implements SidebarAccess, HypixelSidebar {
    public static final String EVENT = "scoreboard-sidebar";
    private static final String SCORES = "net/minecraft/world/scores/";
    private static final String COMPONENT = "Lnet/minecraft/network/chat/Component;";
    private static final String MUTABLE = "Lnet/minecraft/network/chat/MutableComponent;";
    private static final String NUMBERS = "Lnet/minecraft/network/chat/numbers/NumberFormat;";
    private static final String ENTRY = SCORES + "PlayerScoreEntry#";
    /** The game's sidebar shows at most 15 rows. */
    private static final int MAX_ROWS = 15;
    private final Supplier<?> level;
    private final boolean numeric;
    private final MethodHandle board, scores, owner, points, team, format, title, plain;
    /** 1.20.1 only: makes the component of a holder's name. */
    private final MethodHandle literal;
    /** Later releases only: the entry's own name, hidden flag, formatted value and number format. */
    private final MethodHandle ownerName, hidden, formatValue, numberFormat;
    private final Object sidebarFormat;
    private volatile Replacement replacement;

    private ModernSidebar(String release, MemberBindings bindings, Supplier<?> level) {
        this.level = level;
        numeric = release.equals("1.20.1");
        String objective = "L" + SCORES + "Objective;";
        board = bindings.bind("net/minecraft/client/multiplayer/ClientLevel#getScoreboard()L" + SCORES
                + "Scoreboard;", MemberBindings.Kind.VIRTUAL);
        scores = bindings.bind(SCORES + "Scoreboard#" + (numeric ? "getPlayerScores(" : "listPlayerScores(")
                + objective + ")Ljava/util/Collection;", MemberBindings.Kind.VIRTUAL);
        owner = bindings.bind(numeric ? SCORES + "Score#getOwner()Ljava/lang/String;"
                : ENTRY + "owner()Ljava/lang/String;", MemberBindings.Kind.VIRTUAL);
        points = bindings.bind(numeric ? SCORES + "Score#getScore()I" : ENTRY + "value()I",
                MemberBindings.Kind.VIRTUAL);
        team = bindings.bind(SCORES + "Scoreboard#getPlayersTeam(Ljava/lang/String;)L" + SCORES + "PlayerTeam;",
                MemberBindings.Kind.VIRTUAL);
        format = bindings.bind(SCORES + "PlayerTeam#formatNameForTeam(L" + SCORES + "Team;" + COMPONENT + ")"
                + MUTABLE, MemberBindings.Kind.STATIC);
        title = bindings.bind(SCORES + "Objective#getDisplayName()" + COMPONENT, MemberBindings.Kind.VIRTUAL);
        plain = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
                MemberBindings.Kind.VIRTUAL);
        literal = numeric ? bindings.bind("net/minecraft/network/chat/Component#literal(Ljava/lang/String;)"
                + MUTABLE, MemberBindings.Kind.STATIC) : null;
        ownerName = numeric ? null : bindings.bind(ENTRY + "ownerName()" + COMPONENT, MemberBindings.Kind.VIRTUAL);
        hidden = numeric ? null : bindings.bind(ENTRY + "isHidden()Z", MemberBindings.Kind.VIRTUAL);
        formatValue = numeric ? null : bindings.bind(ENTRY + "formatValue(" + NUMBERS + ")" + MUTABLE,
                MemberBindings.Kind.VIRTUAL);
        numberFormat = numeric ? null : bindings.bind(SCORES + "Objective#numberFormatOrDefault(" + NUMBERS + ")"
                + NUMBERS, MemberBindings.Kind.VIRTUAL);
        sidebarFormat = numeric ? null : MemberBindings.call(bindings.bind(
                "net/minecraft/network/chat/numbers/StyledFormat#SIDEBAR_DEFAULT", MemberBindings.Kind.GET_STATIC));
    }

    /** player is not read: the hooked call already carries the objective chosen for the player. */
    public static ModernSidebar bind(Host host, MemberBindings bindings, Supplier<?> level,
            Supplier<?> player, List<HookSpec> hooks) {
        try {
            ModernSidebar sidebar = new ModernSidebar(host.releaseId(), bindings, level);
            // SidebarPatch reports the objective, the second parameter, in slot 1; a non-null
            // slot 0 skips the game's drawing.
            hooks.add(new HookSpec(EVENT, "net/minecraft/client/gui/Gui#displayScoreboardSidebar("
                    + "Lnet/minecraft/client/gui/GuiGraphics;L" + SCORES + "Objective;)V",
                    HookSpec.Site.SIDEBAR, 1, List.of(), false, (events, values) -> {
                        if (sidebar.replaced(values[1])) values[0] = Boolean.TRUE;
                    }));
            return sidebar;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Scoreboard sidebar unavailable", unavailable);
            return null;
        }
    }

    @Override public void replacement(Replacement replacement) { this.replacement = replacement; }

    private boolean replaced(Object objective) {
        Replacement current = replacement;
        Object world = level.get();
        if (current == null || world == null || objective == null) return false;
        Object scoreboard = MemberBindings.call(board, world);
        return current.replace(text(MemberBindings.call(title, objective)), rows(scoreboard, objective));
    }

    private List<Row> rows(Object scoreboard, Object objective) {
        List<Object> entries = new ArrayList<>((Collection<?>) MemberBindings.call(scores, scoreboard, objective));
        List<Row> rows = new ArrayList<>();
        if (numeric) {
            // Sorted ascending by the game, so the walk from the end meets the highest first;
            // only kept rows count toward the cap.
            Collections.reverse(entries);
            for (Object score : entries) {
                if (rows.size() == MAX_ROWS) break;
                String name = (String) MemberBindings.call(owner, score);
                if (name == null || name.startsWith("#")) continue;
                rows.add(new Row(teamName(scoreboard, name, MemberBindings.call(literal, name)),
                        Integer.toString((int) MemberBindings.call(points, score))));
            }
            return rows;
        }
        Object numbers = MemberBindings.call(numberFormat, objective, sidebarFormat);
        entries.removeIf(entry -> (boolean) MemberBindings.call(hidden, entry));
        // The game's order: value descending, then holder name ignoring case.
        entries.sort(Comparator.comparingInt((Object entry) -> (int) MemberBindings.call(points, entry)).reversed()
                .thenComparing(entry -> (String) MemberBindings.call(owner, entry), String.CASE_INSENSITIVE_ORDER));
        for (Object entry : entries.subList(0, Math.min(MAX_ROWS, entries.size()))) {
            rows.add(new Row(teamName(scoreboard, (String) MemberBindings.call(owner, entry),
                    MemberBindings.call(ownerName, entry)), text(MemberBindings.call(formatValue, entry, numbers))));
        }
        return rows;
    }

    private String teamName(Object scoreboard, String holder, Object name) {
        return text(MemberBindings.call(format, MemberBindings.call(team, scoreboard, holder), name));
    }

    private String text(Object component) {
        return (String) MemberBindings.call(plain, component);
    }
}

/*
 * Lists the players that the Picker offers in a scrollable panel and passes the clicked one back
 * to pick(). Every render takes a fresh snapshot of the players into drawnRows and clamps the
 * scroll offset, and clicks are then mapped against that snapshot and its offset. Scrolling
 * changes only first, which takes effect at the next refreshRows(). The Picker treats players as
 * opaque objects and supplies their display names.
 */
package neutron.core.replay.ui;

import java.util.ArrayList;
import java.util.List;

import neutron.core.ui.render.Renderer;

/**
 * The spectate picker: an anchored, scrollable list of the players offered by
 * its {@link Picker}; clicking a row picks that player.
 */
public final class PlayerListOverlay extends Widget {

    public interface Picker {
        List<Object> players();

        String nameOf(Object column);

        void pick(Object column);
    }

    /**
     * Pixel height of the title strip and of one list row. The count of whole rows that fit
     * (height - HEADER) / ROW sets the scroll limit.
     */
    private static final int HEADER = 34;
    private static final int ROW = 24;

    private final Picker picker;
    /**
     * The rows shown in the last frame, so a click always resolves against what the user saw even
     * if the picker's list has since changed.
     */
    private final List<Object> drawnRows = new ArrayList<>();
    /**
     * The requested top row, changed by scrolling; drawnFirst is the clamped copy that the last
     * render actually used.
     */
    private int first;

    // What is drawn, fixed per frame: clicks map against the rows and offset
    // this frame showed.
    private int drawnFirst;

    public PlayerListOverlay(Picker picker) {
        this.picker = picker;
    }

    @Override
    public void render(Renderer r, float mouseX, float mouseY, float partialTicks) {
        if (!visible || width <= 0 || height <= 0) return;
        refreshRows();
        r.rounded(x, y, width, height, 10f, 0xFF202020);
        // The scissor is popped in finally so that an exception from the picker cannot leave the
        // renderer clipped.
        r.pushScissor(x, y, width, height);
        try {
            r.text(r.semibold, "Spectate player", x + 10f, y + 7f, 0xFFFFFFFF);
            r.rect(x, y + HEADER - 1f, width, 1f, 0x14FFFFFF);
            if (drawnRows.isEmpty()) {
                r.text(r.caption, "No players in view", x + 10f, y + HEADER + 2f, 0xFFAAAAAA);
            }
            for (int i = drawnFirst; i < drawnRows.size(); i++) {
                float rowY = y + HEADER + (i - drawnFirst) * ROW;
                // Rows past the bottom edge are not drawn; a partly visible last row is still
                // drawn under the scissor.
                if (rowY >= y + height) break;
                boolean hovered = contains(mouseX, mouseY) && mouseY >= rowY && mouseY < rowY + ROW;
                if (hovered) r.rounded(x + 3f, rowY, width - 6f, ROW, 6f, r.theme.accentSoft());
                r.text(r.body, picker.nameOf(drawnRows.get(i)), x + 10f, rowY + 1f, 0xFFFFFFFF);
            }
            // The thumb sits on the scrolled span, so its travel is the list's.
            float track = height - HEADER;
            float rowsTotal = (float) drawnRows.size() * ROW;
            if (track > 0 && maxFirst() > 0) {
                // A 130 px panel with 10 players has a 96 px track and 240 px of rows, so the
                // thumb is max(8, 96 * 96 / 240) = 38.4 px. At drawnFirst 3 of a maximum of 6 it
                // sits (96 - 38.4) * 3 / 6 = 28.8 px down.
                float thumb = Math.min(track, Math.max(8f, track * track / rowsTotal));
                float travel = (track - thumb) * drawnFirst / maxFirst();
                r.rounded(x + width - 4f, y + HEADER + travel, 2f, thumb, 1f, 0xFFAAAAAA);
            }
        } finally {
            r.popScissor();
        }
    }

    /** Fixes this frame's rows and clamps the scroll offset to them. */
    void refreshRows() {
        drawnRows.clear();
        drawnRows.addAll(picker.players());
        drawnFirst = first = Math.min(first, maxFirst());
    }

    private int maxFirst() {
        // At least one row always counts as visible. In the 130 px example 4 rows fit, so 10
        // players give a maximum top row of 6; an empty or short list gives 0.
        int fullRows = Math.max(1, (int) ((height - HEADER) / ROW));
        return Math.max(0, drawnRows.size() - fullRows);
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        if (!enabled || !contains(mouseX, mouseY)) return false;
        if (button == 0 && mouseY >= y + HEADER) {
            // A click in the partly visible row below the whole rows still picks it; a click below
            // the last row matches nothing.
            int index = drawnFirst + (int) ((mouseY - y - HEADER) / ROW);
            if (index < drawnRows.size()) picker.pick(drawnRows.get(index));
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(float mouseX, float mouseY, int delta) {
        if (!enabled || !contains(mouseX, mouseY)) return false;
        // Moves one row per notch whatever the size of delta. The limit uses last frame's rows,
        // and the next refreshRows() clamps the value again.
        first = Math.max(0, Math.min(maxFirst(), first - Integer.signum(delta)));
        return true;
    }
}

/*
 * Shows the replay archive as a scrolling list of cards, with a footer of actions and a modal
 * dialog for rename and delete. Loading always goes through reload, which asks the actions object
 * to refresh and list replays, builds rows with preformatted text, and restores the selection by
 * file path. renderSelf calls layout every frame, and the mouse handlers hit-test against the
 * geometry fields it leaves behind, so input matches whatever was last drawn. The selected index,
 * the first visible index and the error text are shared by rendering and input. While dialog is
 * non-null it takes all clicks and keys until cancel or confirm clears it.
 */
package neutron.core.replay.ui;

import java.io.IOException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import neutron.core.portable.ui.TextBuffer;
import neutron.core.replay.format.ReplayEntry;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;

/**
 * Screen listing the replay archive. One card per replay carries metadata,
 * and the footer holds the whole action set; {@link #revealSelection} keeps the
 * selection scrolled into view no matter how it was reached.
 */
public final class ReplayCenter extends Screen {

    /**
     * Ordinal sets both the drawn position and the hit-test slot of each footer button, so
     * reordering constants moves the buttons left to right.
     */
    private enum Action {
        OPEN("Open"), ARM("Arm on disconnect"), EXPORT("Export"), RENAME("Rename"), DELETE("Delete");

        final String label;

        Action(String label) {
            this.label = label;
        }
    }

    /** A replay with its formatted columns prepared once, not every frame. */
    private static final class Row {
        final ReplayEntry entry;
        final String recorded;
        final String stats;
        final String server;

        Row(ReplayEntry entry, DateFormat dates) {
            this.entry = entry;
            // Formatted once per reload with the DateFormat that reload creates and shares across
            // all rows.
            this.recorded = dates.format(new Date(entry.startEpochMillis));
            this.stats = entry.durationText() + "   " + entry.sizeText();
            // A null or empty server falls back to a fixed label, so the card never shows a blank
            // line.
            this.server = entry.server == null || entry.server.isEmpty() ? "Local / unknown" : entry.server;
        }
    }

    private final ReplayCenterActions actions;
    private final MenuStyle style;
    private final List<Row> rows = new ArrayList<>();
    /**
     * -1 means no selection; every action and both dialogs require a non-negative index into rows.
     */
    private int selected = -1;
    /**
     * Index of the top visible row; layout, revealSelection and scrolling keep it within
     * 0..rows.size()-visible.
     */
    private int first;

    /** Geometry laid out by {@link #renderSelf}; input reads the same fields. */
    private int x, y, w, h, pad, listY, rowH, visible, footerY;

    /**
     * Set by layout; mouseClicked reuses these to hit-test the dialog buttons at the same spots
     * drawDialog paints them.
     */
    private int dialogX, dialogY, dialogW;
    /**
     * perform only ever sets RENAME or DELETE here; null means no dialog is open.
     */
    private Action dialog;
    private final TextBuffer draft = new TextBuffer("", Integer.MAX_VALUE, false);
    /**
     * Empty means nothing to show; both the footer and the dialog print it in red.
     */
    private String error = "";
    private String player = "";

    public ReplayCenter(ReplayCenterActions actions) {
        this(actions, new MenuStyle());
    }

    public ReplayCenter(ReplayCenterActions actions, MenuStyle style) {
        this.actions = actions;
        this.style = style;
    }

    public ReplayCenterActions actions() {
        return actions;
    }

    @Override
    public void onOpen() {
        dialog = null;
        player = actions.playerName();
        // Read before reload, because reload resets selected to -1 before rebuilding the list.
        Path preferred = selectedFile();
        reload(preferred);
        // A notice from the actions, shown when loading did not fail.
        if (error.isEmpty()) {
            error = actions.replayNotice();
        }
    }

    private Path selectedFile() {
        return selected < 0 ? null : rows.get(selected).entry.file;
    }

    /**
     * Rebuilds rows and reselects the row whose file equals preferred; a null preferred matches
     * nothing, so the first row is chosen.
     */
    private void reload(Path preferred) {
        rows.clear();
        selected = -1;
        error = "";
        try {
            // Called before listing, as the actions contract requires for every listing.
            actions.refresh();
            DateFormat dates = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            for (ReplayEntry entry : actions.listReplays()) {
                // Records the index this entry is about to get; if two entries share the path, the
                // later one wins.
                if (entry.file.equals(preferred)) selected = rows.size();
                rows.add(new Row(entry, dates));
            }
            if (selected < 0 && !rows.isEmpty()) selected = 0;
        } catch (IOException | RuntimeException e) {
            // Discards any rows added before the failure, so a failed load shows an empty list
            // plus its error.
            rows.clear();
            selected = -1;
            showError("Load", e);
        }
        // Uses the visible count from the last layout to scroll the restored selection into view.
        revealSelection();
    }

    private void showError(String operation, Exception e) {
        // Without a message the exception's simple class name is used, e.g. "Load failed:
        // NoSuchFileException".
        String reason = e.getMessage();
        error = operation + " failed: "
                + (reason == null || reason.isEmpty() ? e.getClass().getSimpleName() : reason);
    }

    // layout

    void layout(int width, int height) {
        // Example: 800x480 gives margin 20, w = min(820, 760) = 760, h = min(580, 440) = 440, x =
        // 20, y = 20.
        int margin = width >= 600 && height >= 360 ? 20 : 4;
        w = Math.max(1, Math.min(820, width - margin * 2));
        h = Math.max(1, Math.min(580, height - margin * 2));
        x = (width - w) / 2;
        y = (height - h) / 2;
        pad = w < 440 ? 8 : 16;
        listY = y + (h < 240 ? 44 : 62);
        footerY = y + h - pad - 26;
        // Narrow cards stack three lines; wide ones use two columns.
        rowH = w < 440 ? 62 : 47;
        // Whole cards that fit between the list top and 24px above the footer; continuing the
        // example, pad 16, listY 82, footerY 418, rowH 47 gives (418-24-82)/47 = 6.
        visible = Math.max(0, (footerY - 24 - listY) / rowH);
        // Re-clamped because a resize can change visible while first stays the same.
        first = clamp(first, 0, Math.max(0, rows.size() - visible));
        dialogW = Math.min(380, w);
        dialogX = (width - dialogW) / 2;
        // 146 is the fixed dialog height that drawDialog also uses.
        dialogY = (height - 146) / 2;
    }

    private void select(int index) {
        // With an empty list, keyboard navigation leaves the selection at -1.
        if (rows.isEmpty()) return;
        selected = clamp(index, 0, rows.size() - 1);
        revealSelection();
        error = "";
    }

    private void revealSelection() {
        // page is at least 1 so the selection still becomes the first row when no card fits; e.g.
        // visible 6, first 0, selected 8 gives first 3.
        int page = Math.max(1, visible);
        if (selected < first) first = selected;
        if (selected >= first + page) first = selected - page + 1;
        // Also fixes the case selected = -1, where the line above set first to -1.
        first = clamp(first, 0, Math.max(0, rows.size() - page));
    }

    private static int clamp(int n, int min, int max) {
        return Math.max(min, Math.min(n, max));
    }

    private int innerW() {
        return w - pad * 2;
    }

    private int buttonStart(int i) {
        // Splits the inner width plus one 4px gap evenly; button i spans to buttonStart(i+1) minus
        // 4, so the last ends flush right. Example: innerW 728 and 5 actions give offsets 0, 146,
        // 292, 439, 585, 732.
        return x + pad + (innerW() + 4) * i / Action.values().length;
    }

    // rendering

    @Override
    protected void renderSelf(Renderer r, int mx, int my, int width, int height, float partialTicks) {
        // Layout runs before any drawing so the geometry fields match this frame for the input
        // handlers.
        layout(width, height);
        r.rect(0, 0, width, height, style.scrim.argb());
        r.shadow(x, y, w, h, 18, .34f);
        panel(r, x, y, w, h);

        int left = x + pad;
        int right = x + w - pad;
        r.atom(left, y + 11, 22, r.theme.accent());
        label(r, r.title, "Replay Center", left + 29, y + 7, innerW() - 104, 0xFFFFFFFF);
        // The count line appears only on panels tall enough for layout to give the list its lower
        // 62px offset.
        if (h >= 240) {
            String count = rows.size() + (rows.size() == 1 ? " recording" : " recordings");
            label(r, r.caption, count + (player == null || player.isEmpty() ? "" : "   /   " + player),
                    left, y + 36, innerW(), 0xFFAAAAAA);
        }
        // Same rectangle that mouseClicked tests for Refresh.
        button(r, "Refresh", right - 68, y + 9, 68, mx, my, 0xFFFFFFFF, true, false);

        int end = Math.min(rows.size(), first + visible);
        for (int i = first; i < end; i++) {
            int rowY = listY + (i - first) * rowH;
            // 7px are kept for the scrollbar only when rows overflow; mouseClicked subtracts the
            // same width.
            int rowW = innerW() - (rows.size() > visible ? 7 : 0);
            boolean active = i == selected;
            // Cards are drawn rowH-4 tall, leaving a 4px gap where clicks select nothing.
            r.rounded(left, rowY, rowW, rowH - 4, style.tileRadius.getFloat(), style.tile.argb());
            if (active || inside(mx, my, left, rowY, rowW, rowH - 4)) {
                r.rounded(left, rowY, rowW, rowH - 4, style.tileRadius.getFloat(), active ? r.theme.accentSoft() : 0x0affffff);
            }
            r.ring(left, rowY, rowW, rowH - 4, style.tileRadius.getFloat(), 1, active ? r.theme.accent() : style.border.argb());
            Row row = rows.get(i);
            String server = row.entry.complete ? row.server : "Incomplete   /   " + row.server;
            if (w < 440) {
                label(r, r.tileName, row.entry.name, left + 10, rowY + 1, rowW - 20, 0xFFFFFFFF);
                label(r, r.caption, server, left + 10, rowY + 21, rowW - 20, 0xFFAAAAAA);
                label(r, r.key, row.stats + "   /   " + row.recorded, left + 10, rowY + 40, rowW - 20, 0xFFAAAAAA);
            } else {
                // Name and server take the wide left column, stats and date
                // the right one.
                int split = rowW * 63 / 100;
                label(r, r.tileName, row.entry.name, left + 10, rowY + 2, split - 20, 0xFFFFFFFF);
                label(r, r.caption, server, left + 10, rowY + 23, split - 20, 0xFFAAAAAA);
                label(r, r.value, row.stats, left + split, rowY + 3, rowW - split - 8, 0xFFFFFFFF);
                label(r, r.caption, row.recorded, left + split, rowY + 23, rowW - split - 8, 0xFFAAAAAA);
            }
        }

        // Drawn only when rows overflow, which also keeps the divisor below positive.
        if (visible > 0 && visible < rows.size()) {
            int track = visible * rowH - 4;
            // Thumb length is proportional to the visible share, at least 8px; e.g. track 278 and
            // 20 rows give 83.
            int thumb = Math.max(8, track * visible / rows.size());
            // Computed in long so the product cannot overflow int; e.g. (278-83)*7/14 = 97 when
            // first is 7.
            int thumbY = (int) ((long) (track - thumb) * first / (rows.size() - visible));
            r.rounded(right - 3, listY, 3, track, 1, 0x24ffffff);
            r.rounded(right - 3, listY + thumbY, 3, thumb, 1, r.theme.accent());
        }

        // Shown only without an error, so a load failure shows its message instead of this text.
        if (rows.isEmpty() && error.isEmpty()) {
            r.textCentered(r.body, "No recordings yet", left, listY, innerW(), Math.max(24, footerY - listY - 24), 0xFFAAAAAA);
        }
        if (dialog == null) {
            if (!error.isEmpty()) {
                label(r, r.caption, error, left, footerY - 22, innerW(), 0xFFFF5555);
            } else if (selected >= 0 && (selected < first || selected >= end)) {
                label(r, r.caption, "Selected: " + rows.get(selected).entry.name, left, footerY - 22, innerW(), 0xFFAAAAAA);
            }
        }

        for (Action action : Action.values()) {
            int i = action.ordinal();
            // Every action is disabled without a selection; OPEN is the accented primary button.
            button(r, action.label, buttonStart(i), footerY, buttonStart(i + 1) - buttonStart(i) - 4,
                    mx, my, action == Action.DELETE ? 0xFFFF5555 : 0xFFFFFFFF, selected >= 0, action == Action.OPEN);
        }
        // Drawn last so its scrim covers the list and footer.
        if (dialog != null) drawDialog(r, mx, my, width, height);
    }

    private void panel(Renderer r, int left, int top, int width, int height) {
        r.rounded(left, top, width, height, style.windowRadius.getFloat(), style.window.argb());
        r.ring(left, top, width, height, style.windowRadius.getFloat(), 1, style.border.argb());
    }

    private static void label(Renderer r, FontRenderer font, String value,
                              int x, int y, int width, int color) {
        // Ellipsis trims the text to the given width; negative widths are clamped to zero.
        r.text(font, font.ellipsis(value, Math.max(0, width)), x, y, color);
    }

    private void button(Renderer r, String text, int bx, int by, int bw, int mx, int my,
                        int color, boolean enabled, boolean primary) {
        // Accent fill only for an enabled primary button; disabled ones draw grey text.
        boolean accent = enabled && primary;
        float radius = Math.min(8, style.tileRadius.getFloat());
        r.rounded(bx, by, bw, 26, radius, accent ? r.theme.accent() : style.tile.argb());
        if (enabled && inside(mx, my, bx, by, bw, 26)) r.rounded(bx, by, bw, 26, radius, 0x12ffffff);
        r.textCentered(r.semibold, r.semibold.ellipsis(text, Math.max(0, bw - 4)), bx, by, bw, 26,
                enabled ? (accent ? r.theme.onAccent() : color) : 0xFFAAAAAA);
    }

    private void drawDialog(Renderer r, int mx, int my, int width, int height) {
        // Anything other than RENAME is drawn as the delete confirmation.
        boolean rename = dialog == Action.RENAME;
        r.rect(0, 0, width, height, 0x73000000);
        r.rounded(dialogX, dialogY, dialogW, 146, style.windowRadius.getFloat(), 0xFF101010);
        panel(r, dialogX, dialogY, dialogW, 146);
        int left = dialogX + 12;
        label(r, r.title, rename ? "Rename recording" : "Delete recording?", left, dialogY + 9, dialogW - 24, 0xFFFFFFFF);
        if (rename) {
            r.rounded(left, dialogY + 48, dialogW - 24, 26, 4, style.tile.argb());
            r.ring(left, dialogY + 48, dialogW - 24, 26, 4, 1, r.theme.accent());
            String input = draft.value();
            // The scissor keeps the text inside the field; finally pops it even if measuring
            // throws.
            r.pushScissor(left + 5, dialogY + 48, dialogW - 34, 26);
            try {
                float advance = r.body.width(input.substring(0, draft.caret()));
                // Shifts the text left once the caret passes the usable width, e.g. dialogW 380
                // and caret advance 400 give an offset of -56.
                float x = left + 6 + Math.min(0, dialogW - 36 - advance);
                if (draft.start() != draft.end()) {
                    float sx = r.body.width(input.substring(0, draft.start()));
                    float ex = r.body.width(input.substring(0, draft.end()));
                    r.rect(x + sx, dialogY + 51, ex - sx, 21, r.theme.accentSoft());
                }
                r.text(r.body, input, x, dialogY + 50, 0xFFFFFFFF);
                r.rect(x + advance, dialogY + 51, 1, 21, r.theme.accent());
            } finally {
                r.popScissor();
            }
        } else {
            // perform opens DELETE only with a selection, so selected is valid here.
            label(r, r.body, rows.get(selected).entry.name, left, dialogY + 43, dialogW - 24, 0xFFFFFFFF);
            label(r, r.caption, "This permanently deletes the recording.", left, dialogY + 65, dialogW - 24, 0xFFAAAAAA);
        }
        // Carries rename validation and failure messages while the dialog stays open.
        label(r, r.caption, error, left, dialogY + 86, dialogW - 24, 0xFFFF5555);
        int half = dialogW / 2;
        button(r, "Cancel", left, dialogY + 110, half - 15, mx, my, 0xFFFFFFFF, true, false);
        button(r, dialog.label, dialogX + half + 3, dialogY + 110, dialogW - half - 15, mx, my,
                rename ? 0xFFFFFFFF : 0xFFFF5555, true, rename);
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // input

    @Override
    public boolean mouseClicked(int mx, int my, int button) {
        // An open overlay takes priority over everything on this screen.
        if (overlay() != null) return super.mouseClicked(mx, my, button);
        if (button != 0) return false;
        // While a dialog is open every left click is consumed, so the list and footer ignore
        // clicks.
        if (dialog != null) {
            int half = dialogW / 2;
            // dialogX + 12 is the same left edge drawDialog uses for Cancel.
            if (inside(mx, my, dialogX + 12, dialogY + 110, half - 15, 26)) cancel();
            else if (inside(mx, my, dialogX + half + 3, dialogY + 110, dialogW - half - 15, 26)) confirm();
            return true;
        }
        // Refresh keeps the current selection by path across the reload.
        if (inside(mx, my, x + w - pad - 68, y + 9, 68, 26)) {
            reload(selectedFile());
            return true;
        }
        for (Action action : Action.values()) {
            int i = action.ordinal();
            // Disabled buttons still hit; perform returns early when there is no selection.
            if (inside(mx, my, buttonStart(i), footerY, buttonStart(i + 1) - buttonStart(i) - 4, 26)) {
                perform(action);
                return true;
            }
        }
        int listW = innerW() - (rows.size() > visible ? 7 : 0);
        if (inside(mx, my, x + pad, listY, listW, visible * rowH)) {
            // Example: listY 82, rowH 47, click at y 180 gives offset 98, so first + 2; 98 % 47 =
            // 4 is below 43, so the row is selected.
            int index = first + (my - listY) / rowH;
            // Clicks in card gaps or below the last row are still consumed but change nothing.
            if (index < rows.size() && (my - listY) % rowH < rowH - 4) {
                selected = index;
                error = "";
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(int mx, int my, int delta) {
        if (overlay() != null) return super.mouseScrolled(mx, my, delta);
        if (dialog != null) return true;
        if (delta != 0 && inside(mx, my, x + pad, listY, innerW(), visible * rowH)) {
            // Three rows per wheel notch; a positive delta scrolls toward the top.
            first = clamp(first - Integer.signum(delta) * 3, 0, Math.max(0, rows.size() - visible));
            return true;
        }
        return false;
    }

    private void perform(Action action) {
        if (selected < 0) return;
        error = "";
        try {
            switch (action) {
                // Any RuntimeException from these calls becomes a footer error, e.g. the default
                // arm gives "Arm on disconnect failed: Arming is unavailable".
                case OPEN -> actions.openReplay(selectedFile());
                case ARM -> actions.armReplay(selectedFile());
                case EXPORT -> actions.openExportDialog(selectedFile());
                case RENAME -> {
                    // Preloaded with the current name and fully selected, so typing replaces it.
                    draft.reset(rows.get(selected).entry.name);
                    draft.selectAll();
                    dialog = action;
                }
                case DELETE -> dialog = action;
            }
        } catch (RuntimeException e) {
            showError(action.label, e);
        }
    }

    private void cancel() {
        dialog = null;
        error = "";
    }

    private void confirm() {
        // Captured first so reload can reselect the renamed file or fall back after delete.
        Path file = selectedFile();
        try {
            if (dialog == Action.RENAME) {
                String name = draft.value().trim();
                // Rejects names that are blank after trimming, are dot entries, or contain a
                // separator; the dialog stays open with the message.
                if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
                    error = "Enter a file name without a directory.";
                    return;
                }
                // The returned path lets reload reselect the recording under its new name.
                file = actions.renameReplay(file, name);
            } else {
                actions.deleteReplay(file);
                // Null after delete makes reload select the first remaining row.
                file = null;
            }
        } catch (IOException | RuntimeException e) {
            // On failure the dialog stays open so the user can retry or cancel.
            showError(dialog.label, e);
            return;
        }
        cancel();
        reload(file);
    }

    @Override
    public boolean keyTyped(char character, int key) {
        if (overlay() != null) return super.keyTyped(character, key);
        // Every key goes to the open dialog; none reach the list shortcuts below.
        if (dialog != null) {
            if (key == 1) cancel();                                 // Escape
            else if (key == 28 || key == 156) confirm();            // Enter
            else if (dialog == Action.RENAME) LegacyTextInput.edit(draft, character, key);
            return false;
        }
        switch (key) {
            case 1 -> { return true; }                              // Escape
            case 200 -> select(selected - 1);                       // Up
            case 208 -> select(selected + 1);                       // Down
            case 199 -> select(0);                                  // Home
            case 207 -> select(rows.size() - 1);                    // End
            // Page keys move by one screen of cards, at least one row; select clamps the result.
            case 201 -> select(selected - Math.max(1, visible));    // Page Up
            case 209 -> select(selected + Math.max(1, visible));    // Page Down
            case 28, 156 -> perform(Action.OPEN);                   // Enter
            case 60 -> perform(Action.RENAME);                      // F2
            case 63 -> reload(selectedFile());                      // F5
            case 211 -> perform(Action.DELETE);                     // Delete
        }
        return false;
    }
}

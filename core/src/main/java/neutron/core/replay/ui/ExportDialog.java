/*
 * Edits a private copy of the host's export settings in a modal panel: preset tiles for
 * resolution, frame rate and format, two text fields for the output directory and FFmpeg template,
 * and one action row that starts or cancels the export. Each render calls layout() first, so the
 * geometry fields that the click, scroll and key handlers read always come from the last drawn
 * frame. Clicks and keys write straight into the draft, and nothing reaches the host until start()
 * has the draft confirmed and passes it to applySettings(). While an export runs, every edit is
 * refused and only the cancel action and Escape-style closing respond.
 */
package neutron.core.replay.ui;

import java.nio.file.Path;

import neutron.core.portable.ui.TextBuffer;
import neutron.core.replay.export.ExportSettings;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

/**
 * Export settings modal: resolution and FPS at the top, codec, the output
 * directory and the FFmpeg template, which is locked for a PNG sequence. The
 * panel scrolls when it is taller than the window, so the action row is always
 * reachable.
 * <p>
 * Settings flow through {@link ExportActions}; the dialog edits a copy and
 * applies it only once it has been confirmed.
 */
public final class ExportDialog extends Screen {

    /** Host link: the replay being exported plus the live settings and run state. */
    public interface ExportActions {
        Path replayFile();

        /**
         * Read once by the constructor, which copies it, so later host changes are not seen by an
         * open dialog.
         */
        ExportSettings settings();

        void applySettings(ExportSettings settings);

        void startExport();

        void cancelExport();

        boolean isExportRunning();

        /** One-line run status for the panel, or null. */
        String exportStatus();
    }

    // Preset ladders.
    private static final int[] HEIGHTS = { 720, 1080, 1440, 2160 };
    /**
     * Paired by index with HEIGHTS: a preset matches only when both the width and the height at
     * the same index agree.
     */
    private static final int[] WIDTHS = { 1280, 1920, 2560, 3840 };
    private static final int[] RATES = { 24, 30, 60, 120 };

    /**
     * The display labels line up index for index with HEIGHTS/WIDTHS and RATES, so a clicked tile
     * index selects both the label and the value.
     */
    private static final String[] RESOLUTIONS = { "720p", "1080p", "1440p", "2160p" };
    private static final String[] FRAME_RATES = { "24", "30", "60", "120" };
    private static final String[] FORMATS = { "H.264 / MP4", "PNG sequence" };

    /**
     * The height of the drawn panel; layout() adds a 16 px margin to it when deciding whether the
     * window needs to scroll.
     */
    private static final int PANEL_HEIGHT = 390;
    private static final int ROW_HEIGHT = 26;

    // Row tops inside the panel (from the panel's own fixed top-left).
    private static final int RESOLUTION_Y = 82;
    private static final int FPS_Y = 131;
    private static final int FORMAT_Y = 180;
    private static final int DIRECTORY_Y = 229;
    private static final int COMMAND_Y = 278;
    private static final int ACTION_Y = 348;

    private final ExportActions actions;
    private final ExportSettings draft;
    private final MenuStyle style;
    /**
     * Captured before the null template is replaced by "", so it holds the template exactly as the
     * host had it, possibly null, and is handed to confirmed() on every start.
     */
    private final String savedCommand;

    /**
     * The text field being edited, or null. When it is set, input holds a buffer built from that
     * field's value by focus().
     */
    private Field focus;
    private TextBuffer input;
    private String error;

    /**
     * Panel origin and width as recomputed by layout(). y already has the scroll subtracted, so
     * every row is placed at y plus its fixed offset.
     */
    private int x;
    private int y;
    private int panelWidth;
    /**
     * Pixels the panel is shifted up, kept between 0 and maxScroll; maxScroll is 0 whenever the
     * padded panel fits the window.
     */
    private int scroll;
    private int maxScroll;

    public ExportDialog(ExportActions actions) {
        this(actions, new MenuStyle());
    }

    public ExportDialog(ExportActions actions, MenuStyle style) {
        this.style = style;
        this.actions = actions;
        this.draft = actions.settings().copy();
        this.savedCommand = draft.ffmpegTemplate;
        // Blank fields are normalised to "" so that fieldValue() and the caret measurement in
        // field() never meet null.
        if (draft.outputDirectory == null) draft.outputDirectory = "";
        if (draft.ffmpegTemplate == null) draft.ffmpegTemplate = "";
    }

    public ExportActions actions() {
        return actions;
    }

    /** Derives the panel geometry from the render-unit surface and clamps scroll. */
    void layout(int width, int height) {
        // The width is capped at 520 and leaves an 8 px gutter on each side: a 400 px window gives
        // panelWidth 384 at x = 8.
        panelWidth = Math.max(1, Math.min(520, width - 16));
        x = (width - panelWidth) / 2;
        // Always laid out at full height, scrolling when the window cannot hold it.
        int panelHeight = PANEL_HEIGHT + 16;
        // With a window 300 px high, maxScroll = 406 - 300 = 106. Clamping scroll here keeps it
        // valid after the window grows.
        maxScroll = Math.max(0, panelHeight - height);
        scroll = Math.min(scroll, maxScroll);
        // The panel is centred when there is room (an 800 px window gives y = 205); otherwise it
        // pins to 8 px and moves up by scroll.
        y = Math.max(8, (height - PANEL_HEIGHT) / 2) - scroll;
    }

    @Override
    protected void renderSelf(Renderer r, int mx, int my, int width, int height, float partialTicks) {
        layout(width, height);
        boolean running = actions.isExportRunning();

        r.rect(0, 0, width, height, style.scrim.argb());
        r.shadow(x, y, panelWidth, PANEL_HEIGHT, 16f, 0.45f);
        r.rounded(x, y, panelWidth, PANEL_HEIGHT, style.windowRadius.getFloat(), style.window.argb());
        r.ring(x, y, panelWidth, PANEL_HEIGHT, style.windowRadius.getFloat(), 1f, style.border.argb());
        r.text(r.title, "Export replay", x + 16, y + 8, 0xFFFFFFFF);

        Path replay = actions.replayFile();
        String source = replay == null ? "" : String.valueOf(replay.getFileName());
        // The replay's file name sits on a caption line under the title; it is clipped so that a
        // long name cannot cross the panel edge.
        clippedLine(r, source, 37, 0xFFAAAAAA);

        // Resolution: a preset row, with the exact size in the label when no preset matches.
        int res = resolutionIndex();
        row(r, mx, my, RESOLUTION_Y, res < 0 ? "Resolution  " + draft.width + " x " + draft.height : "Resolution",
                RESOLUTIONS, res, running);
        int fps = indexOf(RATES, draft.fps);
        row(r, mx, my, FPS_Y, fps < 0 ? "Frame rate  " + draft.fps + " fps" : "Frame rate (fps)",
                FRAME_RATES, fps, running);
        row(r, mx, my, FORMAT_Y, "Format", FORMATS,
                draft.codec == ExportSettings.Codec.PNG_SEQUENCE ? 1 : 0, running);

        field(r, Field.DIRECTORY, DIRECTORY_Y, "Output directory", "Default export directory", running);
        // The template is H.264-only configuration: a PNG sequence locks it.
        boolean video = draft.codec != ExportSettings.Codec.PNG_SEQUENCE;
        field(r, Field.COMMAND, COMMAND_Y, "FFmpeg command", "", running || !video);

        // A local validation error takes priority over the host's run status and is drawn in red.
        String status = error != null ? error : actions.exportStatus();
        if (status != null) clippedLine(r, status, 316, error != null ? 0xFFFF5555 : 0xFFFFFFFF);

        boolean hover = inRow(mx, my, ACTION_Y);
        // The action tile turns into a danger-coloured Cancel button while a run is active, and
        // mouseClicked mirrors this by cancelling instead of starting.
        int fill = running ? Theme.DANGER_SOFT : r.theme.accent();
        r.rounded(x + 16, y + ACTION_Y, contentWidth(), ROW_HEIGHT, 6f, fill);
        if (hover) r.rounded(x + 16, y + ACTION_Y, contentWidth(), ROW_HEIGHT, 6f, 0x12FFFFFF);
        r.textCentered(r.semibold, running ? "Cancel export" : "Start export",
                x + 16, y + ACTION_Y, contentWidth(), ROW_HEIGHT, running ? 0xFFFF5555 : r.theme.onAccent());
    }

    private int contentWidth() {
        // Leaves a 16 px inset on each side; the floor of 1 keeps the tile-width and choiceAt
        // divisions away from zero.
        return Math.max(1, panelWidth - 32);
    }

    private int resolutionIndex() {
        int h = indexOf(HEIGHTS, draft.height);
        return h >= 0 && WIDTHS[h] == draft.width ? h : -1;
    }

    private static int indexOf(int[] values, int wanted) {
        for (int i = 0; i < values.length; i++) if (values[i] == wanted) return i;
        return -1;
    }

    /** A one-line text clipped to the content width so long text cannot run past the panel. */
    private void clippedLine(Renderer r, String text, int top, int color) {
        r.pushScissor(x + 16, y + top, contentWidth(), ROW_HEIGHT - 4);
        r.text(r.caption, text, x + 16, y + top, color);
        r.popScissor();
    }

    /**
     * Splits the content width into equal tiles with a 3 px gap after every tile but the last. The
     * hover highlight uses the same choiceAt mapping that a click would.
     */
    private void row(Renderer r, int mx, int my, int top, String label, String[] options,
                     int selected, boolean disabled) {
        r.text(r.label, label, x + 16, y + top - 20, 0xFFAAAAAA);
        float segment = (float) contentWidth() / options.length;
        int hovered = inRow(mx, my, top) && !disabled ? choiceAt(mx, options.length) : -1;
        for (int i = 0; i < options.length; i++) {
            float tileX = x + 16 + segment * i;
            float tileW = segment - (i == options.length - 1 ? 0 : 3);
            r.rounded(tileX, y + top, tileW, ROW_HEIGHT, 6f,
                    i == selected ? r.theme.accentSoft() : 0xFF202020);
            if (i == hovered) r.rounded(tileX, y + top, tileW, ROW_HEIGHT, 6f, 0x12FFFFFF);
            r.textCentered(r.semibold, options[i], tileX, y + top, tileW, ROW_HEIGHT,
                    disabled ? 0xFFAAAAAA : i == selected ? r.theme.accent() : 0xFFFFFFFF);
        }
    }

    /**
     * Draws one text field. The ring is accent-coloured only when the field has focus and is not
     * disabled, so a locked template never looks editable.
     */
    private void field(Renderer r, Field field, int top, String label, String placeholder, boolean disabled) {
        r.text(r.label, label, x + 16, y + top - 20, 0xFFAAAAAA);
        r.rounded(x + 16, y + top, contentWidth(), ROW_HEIGHT, 6f, 0xFF202020);
        boolean editing = focus == field && !disabled;
        r.ring(x + 16, y + top, contentWidth(), ROW_HEIGHT, 6f, 1f,
                editing ? r.theme.accent() : 0x14FFFFFF);

        String value = fieldValue(field);
        // The caret is measured on the prefix before it, so the view scrolls
        // whenever a long command would run off the right edge.
        float caretPx = editing ? r.value.width(value.substring(0, input.caret())) : 0f;
        float inner = contentWidth() - 16f;
        // The text scrolls left just enough to keep the caret 2 px inside the clip: with a content
        // width of 488 the inner width is 472, so a caret at 500 px gives xOffset 30.
        float xOffset = Math.max(0f, caretPx - inner + 2f);
        float textX = x + 24 - xOffset;
        r.pushScissor(x + 24, y + top, contentWidth() - 16, ROW_HEIGHT);
        if (editing && input.start() != input.end()) {
            float a = r.value.width(value.substring(0, input.start()));
            float b = r.value.width(value.substring(0, input.end()));
            r.rect(textX + a, y + top + 3, b - a, ROW_HEIGHT - 6, r.theme.accentSoft());
        }
        // The placeholder shows only when the field is empty and unfocused; an empty value is also
        // greyed out.
        r.text(r.value, value.isEmpty() && !editing ? placeholder : value, textX, y + top + 4,
                disabled || value.isEmpty() ? 0xFFAAAAAA : 0xFFFFFFFF);
        if (editing) r.rect(textX + caretPx, y + top + 5, 1f, ROW_HEIGHT - 10, r.theme.accent());
        r.popScissor();
    }

    private boolean inRow(int mx, int my, int top) {
        // The hit box spans the content width and one row height. Its right edge is exclusive, so
        // choiceAt stays below count.
        return mx >= x + 16 && mx < x + panelWidth - 16 && my >= y + top && my < y + top + ROW_HEIGHT;
    }

    private int choiceAt(int mx, int count) {
        // Maps a mouse x to a tile index by proportion: with a content width of 488 and 4 tiles,
        // an offset of 250 gives 250 * 4 / 488 = 2.
        return (mx - x - 16) * count / contentWidth();
    }

    @Override
    public boolean mouseClicked(int mx, int my, int button) {
        if (button != 0) return true;
        // panelWidth is still 0 until the first layout(), so clicks that arrive before any render
        // are swallowed.
        if (panelWidth == 0) return true;
        // Any left click drops text focus first; the branches below set it again only when the
        // click lands on an editable field.
        focus = null;
        if (inRow(mx, my, ACTION_Y)) {
            if (actions.isExportRunning()) actions.cancelExport(); else start();
            return true;
        }
        if (actions.isExportRunning()) return true; // settings frozen mid-exportation
        if (inRow(mx, my, RESOLUTION_Y)) {
            int i = choiceAt(mx, HEIGHTS.length);
            draft.width = WIDTHS[i];
            draft.height = HEIGHTS[i];
        } else if (inRow(mx, my, FPS_Y)) {
            draft.fps = RATES[choiceAt(mx, RATES.length)];
        } else if (inRow(mx, my, FORMAT_Y)) {
            // Changing the format clears a pending error, since a message about the previous
            // codec's settings would no longer apply.
            draft.codec = choiceAt(mx, 2) == 0 ? ExportSettings.Codec.H264_MP4 : ExportSettings.Codec.PNG_SEQUENCE;
            error = null;
        } else if (inRow(mx, my, DIRECTORY_Y)) {
            focus(Field.DIRECTORY);
        } else if (inRow(mx, my, COMMAND_Y) && draft.codec != ExportSettings.Codec.PNG_SEQUENCE) {
            focus(Field.COMMAND);
        }
        return true;
    }

    /** Applies and starts only a confirmed draft; a rejected one shows its message instead. */
    private void start() {
        try {
            // confirmed() can reject the draft with IllegalArgumentException, and so can the host
            // calls. In every such case the message is kept for display and the export is not
            // started.
            ExportSettings validated = draft.confirmed(savedCommand);
            actions.applySettings(validated);
            actions.startExport();
            error = null;
        } catch (IllegalArgumentException ex) {
            error = ex.getMessage();
        }
    }

    @Override
    public boolean mouseScrolled(int mx, int my, int delta) {
        // Only the sign of delta is used, so each notch moves 36 px; a positive delta lowers
        // scroll and brings the top of the panel back into view.
        scroll = Math.max(0, Math.min(maxScroll, scroll - Integer.signum(delta) * 36));
        return true;
    }

    private void focus(Field field) {
        focus = field;
        // The buffer is rebuilt from the draft each time a field gains focus, and selecting all
        // means the first typed character replaces the old value.
        input = new TextBuffer(fieldValue(field), Integer.MAX_VALUE, false);
        input.selectAll();
    }

    private String fieldValue(Field field) {
        return field == Field.DIRECTORY ? draft.outputDirectory : draft.ffmpegTemplate;
    }

    @Override
    public boolean keyTyped(char typedChar, int keyCode) {
        if (keyCode == 1) {
            // With no field focused this key returns true unless an export is running. With a
            // field focused it only drops focus, so a second press is needed for the true return.
            if (focus == null) return !actions.isExportRunning();
            focus = null;
            return false;
        }
        if (actions.isExportRunning()) return false;
        // Tab moves between the two text fields, but never onto a locked one.
        if (keyCode == 15) {
            boolean movable = draft.codec != ExportSettings.Codec.PNG_SEQUENCE;
            // Tab goes from the directory to the template, and from anywhere else back to the
            // directory. When the format is a PNG sequence it stays on the directory.
            focus(focus == Field.DIRECTORY && movable ? Field.COMMAND : Field.DIRECTORY);
            return false;
        }
        if (focus == null) return false;
        // Either of these key codes ends editing and keeps the text already written to the draft.
        if (keyCode == 28 || keyCode == 156) {
            focus = null;
            return false;
        }
        String before = input.value();
        LegacyTextInput.edit(input, typedChar, keyCode);
        String after = input.value();
        // The draft is written and the error cleared only when the edit changed the text, so caret
        // moves and selections leave both alone.
        if (!before.equals(after)) {
            if (focus == Field.DIRECTORY) draft.outputDirectory = after;
            else draft.ffmpegTemplate = after;
            error = null;
        }
        return false;
    }

    private enum Field { DIRECTORY, COMMAND }
}

/*
 * The profiles page: a New profile button that opens a name field, then one row per saved profile
 * with Load, Save and Delete (Delete asks once more). Loading, saving and deleting are queued and
 * carried out on the next game tick, outside drawing, or by finish at shutdown; the outcome shows
 * as a status line for a few seconds.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import neutron.core.module.config.NamedProfiles;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;

public final class ProfilesPage {
    private static final float TOP_H = 40, STATUS_H = 28, ROW_H = 48, GAP = 8, BUTTON_W = 72;
    private static final int NAME_LIMIT = 64;
    private static final long STATUS_MS = 4000;

    /** One queued profile operation. */
    private interface Operation {
        String run() throws Exception;
    }

    private final NamedProfiles store;
    private final LongSupplier clock;
    private List<String> names = new ArrayList<String>();
    private String active;
    private String status = "";
    private long statusUntil;
    private TextBuffer name;
    private String confirmDelete;
    private Operation pending;

    /** clock gives milliseconds for the status line; null uses the system clock. */
    public ProfilesPage(NamedProfiles store, LongSupplier clock) {
        this.store = store;
        this.clock = clock == null ? System::currentTimeMillis : clock;
    }

    /** Reloads the list each time the page opens. */
    public void open() {
        name = null;
        confirmDelete = null;
        refresh();
    }

    public void tick() {
        finish();
        if (!status.isEmpty() && clock.getAsLong() >= statusUntil) status = "";
    }

    /** Carries out a queued operation now. */
    public void finish() {
        Operation operation = pending;
        pending = null;
        if (operation == null) return;
        try {
            show(operation.run());
        } catch (Exception failure) {
            show("Failed: " + (failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage()));
        }
        refresh();
    }

    public boolean naming() {
        return name != null;
    }

    /** Escape closes the name field, Enter saves under the name; other keys edit it. */
    public boolean key(int key, boolean control, boolean shift) {
        if (name == null) return false;
        if (key == 1) {
            name = null;
            return true;
        }
        if (key == 28 || key == 156) {
            saveNew();
            return true;
        }
        return name.key(key, control, shift);
    }

    public void text(char character) {
        if (name != null) name.type(character);
    }

    public float height() {
        return TOP_H + STATUS_H + Math.max(1, names.size()) * (ROW_H + GAP);
    }

    public void draw(UiFrame frame, UiTheme theme, PixelRect body, float scroll, float mx, float my,
                     BiConsumer<PixelRect, Runnable> hit) {
        frame.clipped(body, () -> {
            float y = body.y - scroll;
            if (name == null) {
                PixelRect create = new PixelRect(body.x, y, 120, 32);
                frame.button(create, "New profile", create.contains(mx, my), false, theme.accent, 1);
                hit.accept(create, () -> name = new TextBuffer("", NAME_LIMIT, false));
            } else {
                field(frame, theme, new PixelRect(body.x, y, body.width - 2 * (BUTTON_W + GAP), 32));
                PixelRect save = new PixelRect(body.x + body.width - 2 * BUTTON_W - GAP, y, BUTTON_W, 32);
                PixelRect cancel = new PixelRect(body.x + body.width - BUTTON_W, y, BUTTON_W, 32);
                frame.button(save, "Save", save.contains(mx, my), true, theme.accent, 1);
                frame.button(cancel, "Cancel", cancel.contains(mx, my), false, theme.accent, 1);
                hit.accept(save, this::saveNew);
                hit.accept(cancel, () -> name = null);
            }
            y += TOP_H;
            if (!status.isEmpty()) frame.canvas.centeredTextY("regular", 13, frame.ellipsis("regular", 13, status,
                    body.width), body.x, y + STATUS_H / 2, 0xFFAAAAAA);
            y += STATUS_H;
            if (names.isEmpty()) frame.canvas.centeredTextY("regular", 13, "No saved profiles yet", body.x, y + ROW_H / 2,
                    0xFFAAAAAA);
            for (final String profile : names) {
                row(frame, theme, new PixelRect(body.x, y, body.width, ROW_H), profile, mx, my, hit);
                y += ROW_H + GAP;
            }
        });
    }

    private void row(UiFrame frame, UiTheme theme, PixelRect row, final String profile, float mx, float my,
                     BiConsumer<PixelRect, Runnable> hit) {
        boolean current = profile.equals(active);
        frame.canvas.rounded(row.x, row.y, row.width, row.height, theme.tileRadius, theme.tile);
        frame.canvas.ring(row.x, row.y, row.width, row.height, theme.tileRadius, 1,
                current ? Theme.alpha(theme.accent, 0.55f) : theme.border);
        float buttons = row.x + row.width - 12 - 3 * BUTTON_W - 2 * GAP;
        String label = current ? profile + "  \u00b7  Active" : profile;
        frame.canvas.centeredTextY("medium", 14, frame.ellipsis("medium", 14, label, buttons - row.x - 24), row.x + 12,
                row.y + ROW_H / 2, current ? theme.accent : 0xFFFFFFFF);
        String[] labels = {"Load", "Save", profile.equals(confirmDelete) ? "Confirm" : "Delete"};
        for (int i = 0; i < 3; i++) {
            PixelRect button = new PixelRect(buttons + i * (BUTTON_W + GAP), row.y + (ROW_H - 28) / 2, BUTTON_W, 28);
            frame.button(button, labels[i], button.contains(mx, my), i == 2 && profile.equals(confirmDelete),
                    theme.accent, 1);
            final int action = i;
            hit.accept(button, () -> act(action, profile));
        }
    }

    private void act(int action, final String profile) {
        if (action == 2 && !profile.equals(confirmDelete)) {
            confirmDelete = profile;
            return;
        }
        confirmDelete = null;
        if (action == 0) pending = () -> {
            store.switchTo(profile);
            return "Loaded " + profile;
        };
        else if (action == 1) pending = () -> {
            store.save(profile);
            return "Saved " + profile;
        };
        else pending = () -> {
            store.delete(profile);
            return "Deleted " + profile;
        };
    }

    private void saveNew() {
        final String profile = name.value().trim();
        name = null;
        if (profile.isEmpty()) return;
        pending = () -> {
            store.save(profile);
            return "Saved " + profile;
        };
    }

    private void field(UiFrame frame, UiTheme theme, PixelRect box) {
        frame.canvas.rounded(box.x, box.y, box.width, box.height, 6, 0xFF101010);
        frame.canvas.ring(box.x, box.y, box.width, box.height, 6, 1, theme.accent);
        String value = name.value();
        float caret = frame.canvas.textWidth("medium", 14, value.substring(0, name.caret()));
        float x = box.x + 8 - Math.max(0, caret - (box.width - 18));
        frame.clipped(new PixelRect(box.x + 8, box.y + 1, box.width - 16, box.height - 2), () -> {
            float from = frame.canvas.textWidth("medium", 14, value.substring(0, name.start()));
            float to = frame.canvas.textWidth("medium", 14, value.substring(0, name.end()));
            if (from < to) frame.canvas.rect(x + from, box.y + 8, to - from, 16, Theme.alpha(theme.accent, 0.35f));
            if (value.isEmpty()) frame.canvas.centeredTextY("medium", 14, "Profile name", box.x + 8, box.y + 16, 0xFFAAAAAA);
            else frame.canvas.centeredTextY("medium", 14, value, x, box.y + 16, 0xFFFFFFFF);
            if (clock.getAsLong() / 500 % 2 == 0) frame.canvas.rect(x + caret, box.y + 8, 1, 16, 0xFFFFFFFF);
        });
    }

    private void refresh() {
        try {
            names = store.names();
            active = store.active();
        } catch (Exception failure) {
            names = new ArrayList<String>();
            active = null;
            show("Profiles unavailable: " + failure.getMessage());
        }
    }

    private void show(String message) {
        status = message;
        statusUntil = clock.getAsLong() + STATUS_MS;
    }
}

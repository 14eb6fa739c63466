/*
 * Draws and edits one lane of keyframes against a shared TimelineWidget axis. A subclass supplies
 * the list of keys, their times and the add, remove and move operations, and it may expose a
 * shared interpolation mode. The lane is split horizontally: the header with its add button sits
 * left of axis.x, the track lies over the axis, and the summary or mode toggle sits right of it. A
 * left click on a key starts a drag that only previews the new time; the subclass's move() runs
 * only on release, and every successful change is reported through actions.editChanged().
 */
package neutron.core.replay.ui;

import java.util.List;

import neutron.core.replay.edit.Interpolation;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;

/**
 * The shared behaviour of a keyframe lane: a track of draggable marks, a
 * header add button, and a trailing summary or interpolation toggle.
 * Subclasses supply the keys; label, colour, trailing summary and interpolation
 * control are the only per-lane differences.
 */
abstract class KeyframeTrackWidget<K> extends Widget {

    private final String name;
    private final int color;
    private final MenuStyle style;
    /**
     * Shared with subclasses, which need the host actions and the time axis to implement their key
     * operations.
     */
    final ReplayHudActions actions;
    final TimelineWidget axis;

    /**
     * Matched by reference against the items that keys() returns, both when drawing and when
     * dragging.
     */
    private K selected;
    private boolean dragging;
    /**
     * The mouse x at the time of the press and the key's time before the drag; the pending time
     * dropTime is derived from them on every drag step.
     */
    private float grabX;
    private long originalTime;
    private long dropTime;

    KeyframeTrackWidget(String name, int color, ReplayHudActions actions,
                        TimelineWidget axis, MenuStyle style) {
        this.style = style;
        this.name = name;
        this.color = color;
        this.actions = actions;
        this.axis = axis;
    }

    abstract List<K> keys();

    abstract long time(K key);

    abstract void add();

    abstract boolean remove(K key);

    /**
     * Returns whether the host accepted the move. Only then is the selection cleared and an edit
     * reported.
     */
    abstract boolean move(K key, long target);

    /** What the keyframe does, naming it in the selection readout. */
    String description(K key) {
        return name;
    }

    int ink(K key) {
        return color;
    }

    /** A lane may expose one shared interpolation for its keys. */
    Interpolation mode() {
        return null;
    }

    void setMode(Interpolation mode) {
    }

    @Override
    public void render(Renderer r, float mouseX, float mouseY, float partialTicks) {
        float center = y + height / 2f;
        r.rounded(x, y + 1f, width, height - 2f, style.tileRadius.getFloat(), style.tile.argb());
        r.text(r.label, name, x + 8f, center - r.label.drawHeight / 2f, 0xFFFFFFFF);
        float plusX = axis.x - 25f;
        r.rounded(plusX, center - 9f, 18f, 18f, 4f, 0xEE202B36);
        r.textCentered(r.semibold, "+", plusX, center - 9f, 18f, 18f, 0xFFFFFFFF);
        float summaryX = axis.x + axis.width;
        r.rect(axis.x + 5f, center, Math.max(0f, axis.width - 10f), 1f, 0x24FFFFFF);
        List<K> points = keys();
        for (K key : points) {
            // The grabbed key shows at its pending time for the whole drag.
            float kx = axis.position(key == selected && dragging ? dropTime : time(key));
            if (key == selected) r.ring(kx - 6f, center - 6f, 12f, 12f, 6f, 1f, 0xFFFFFFFF);
            r.rounded(kx - 3f, center - 4f, 6f, 8f, 2f, ink(key));
        }
        Interpolation mode = mode();
        if (mode != null) {
            r.rounded(summaryX + 5f, center - 9f, x + width - summaryX - 10f, 18f, 4f, 0xEE202B36);
            String label = mode == Interpolation.LINEAR ? "Linear" : "Spline";
            r.textCentered(r.caption, label, summaryX, center - 9f, x + width - summaryX, 18f, 0xFFFFFFFF);
            return;
        }
        // With no interpolation mode, the right-hand area shows the number of keys in grey.
        r.textCentered(r.key, Integer.toString(points.size()), summaryX, center - 9f, x + width - summaryX, 18f, 0xFFAAAAAA);
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY, int button) {
        if (!contains(mouseX, mouseY) || (button != 0 && button != 1)) return false;
        if (mouseX < axis.x) {
            // The hit area for the add button runs from 25 px left of the axis up to the axis, a
            // little wider than the 18 px button. The selection is cleared before the new key is
            // added.
            if (button == 0 && mouseX >= axis.x - 25f) {
                clear();
                add();
            }
            return true;
        }
        if (mouseX >= axis.x + axis.width) {
            // Lanes without a mode ignore clicks here, but the click is still consumed.
            if (button == 0 && mode() != null) {
                setMode(mode() == Interpolation.LINEAR ? Interpolation.CATMULL_ROM : Interpolation.LINEAR);
                actions.editChanged();
            }
            return true;
        }
        K nearest = null;
        // Only a key within 7 px can be picked. Because the test is <=, a later key wins a tie at
        // equal distance. A miss clears the selection.
        float best = 7f;
        for (K key : keys()) {
            float distance = Math.abs(mouseX - axis.position(time(key)));
            if (distance <= best) {
                nearest = key;
                best = distance;
            }
        }
        selected = nearest;
        if (selected == null) return true;
        // A right click on a key deletes it at once; a left click begins a drag from the key's
        // current time.
        if (button == 1) {
            deleteSelection();
        } else {
            dragging = true;
            grabX = mouseX;
            originalTime = time(selected);
            dropTime = originalTime;
        }
        return true;
    }

    boolean drag(float mouseX, int button) {
        if (!dragging || button != 0) return false;
        float dx = mouseX - grabX;
        // A small movement means "select" and keeps the original time.
        dropTime = Math.abs(dx) < 2f ? originalTime : axis.timeAt(axis.position(originalTime) + dx);
        return true;
    }

    @Override
    public boolean mouseReleased(float mouseX, float mouseY, int button) {
        // drag() first updates dropTime from the release position. It returns false when no
        // left-button drag is active, so the release is then not consumed.
        if (!drag(mouseX, button)) return false;
        dragging = false;
        // Nothing is sent to the host when the key ends where it began. If move() refuses, the key
        // stays selected at its stored time.
        if (dropTime != originalTime && move(selected, dropTime)) {
            clear();
            actions.editChanged();
        }
        return true;
    }

    boolean deleteSelection() {
        if (selected == null) return false;
        // The edit is reported only when the host actually removed the key.
        if (remove(selected)) actions.editChanged();
        // The selection is dropped whether or not the host removed the key.
        clear();
        return true;
    }

    K selected() {
        return selected;
    }

    String selectionText() {
        if (selected == null) return "";
        // While a drag is active the readout shows the pending time rather than the stored one.
        return description(selected) + "  " + TimelineWidget.preciseTime(dragging ? dropTime : time(selected));
    }

    void clear() {
        selected = null;
        dragging = false;
    }
}

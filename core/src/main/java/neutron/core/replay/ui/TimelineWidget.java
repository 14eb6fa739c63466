/*
 * Draws the time ruler and maps times to x positions and back, using a 5 px inset at each end. A
 * left-button press, drag and release form one scrub: while it lasts, playhead reports the preview
 * time, and a single seek happens only on release. cancel ends a scrub without seeking.
 */
package neutron.core.replay.ui;

import neutron.core.ui.render.Renderer;

/**
 * The HUD's time ruler with scrubbing. {@code x, y, width, height} describe
 * the ruler itself.
 */
public final class TimelineWidget extends Widget {

    private final ReplayHudActions actions;
    private boolean scrubbing;
    private long previewTime;

    public TimelineWidget(ReplayHudActions actions) {
        this.actions = actions;
    }

    long duration() {
        return Math.max(0, actions.editorDurationNanos());
    }

    float position(long nanos) {
        long duration = duration();
        // The fraction is clamped to [0, 1], and a zero duration pins every time to the left
        // inset. For x=100, width=210 and a 10 s duration, 2.5 s maps to 105 + 0.25 × 200 = 155.
        double fraction = duration == 0
                ? 0 : (double) Math.min(duration, Math.max(0, nanos)) / duration;
        return x + 5 + (float) (fraction * Math.max(0, width - 10));
    }

    long timeAt(float mouseX) {
        return timeAt(mouseX, duration());
    }

    /** Maps an x position on the ruler to a time within {@code span}. */
    long timeAt(float mouseX, long span) {
        // Inverse of position; the divisor is floored at 1 to avoid dividing by zero. Points left
        // or right of the ruler clamp to 0 or to span.
        double fraction = (double) (mouseX - x - 5) / Math.max(1f, width - 10);
        return Math.round(Math.max(0, Math.min(1, fraction)) * Math.max(0, span));
    }

    long playhead() {
        return scrubbing ? previewTime : actions.editorTimeNanos();
    }

    static String timestamp(long nanos) {
        long seconds = Math.max(0, nanos) / 1_000_000_000L;
        // Minutes are not wrapped into hours and seconds are zero-padded: 75 s gives "1:15", 3605
        // s gives "60:05", and negative times give "0:00".
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    /** Like {@link #timestamp(long)}, with milliseconds appended. */
    static String preciseTime(long nanos) {
        long millis = Math.max(0, nanos) / 1_000_000L % 1_000L;
        // Adding 1000 and dropping the first digit pads the milliseconds to three places: 7 ms
        // becomes "1007" and then "007", so 65.007 s reads "1:05.007".
        return timestamp(nanos) + "." + Long.toString(1_000L + millis).substring(1);
    }

    @Override
    public void render(Renderer r, float mouseX, float mouseY, float partialTicks) {
        // One interval per 80 px, at least one: an 833 px ruler gets 10 intervals and 11 ticks.
        // Millisecond labels are used when an interval is under a second. Labels are clamped
        // inside the ruler, and a zero duration draws one tick.
        int intervals = Math.max(1, (int) (width / 80f));
        long duration = duration();
        float left = position(0), right = position(duration);
        r.rect(left, y + height - 1, right - left, 1, 0x24FFFFFF);
        for (int i = 0; i <= intervals; i++) {
            long nanos = Math.round(duration * (i / (double) intervals));
            float at = position(nanos);
            r.rect(at, y + height - 5, 1, 5, 0xFFAAAAAA);
            String label = duration < intervals * 1_000_000_000L
                    ? preciseTime(nanos) : timestamp(nanos);
            float labelWidth = r.key.width(label);
            float labelX = Math.max(left, Math.min(at - labelWidth / 2, right - labelWidth));
            r.text(r.key, label, labelX, y, 0xFFAAAAAA);
            if (duration == 0) {
                break;
            }
        }
    }

    @Override
    public boolean mouseClicked(float mx, float my, int button) {
        if (button != 0 || !contains(mx, my)) {
            return false;
        }
        scrubbing = true;
        previewTime = timeAt(mx);
        return true;
    }

    /** Updates the scrub preview while dragging. */
    boolean drag(float mx, int button) {
        if (!scrubbing || button != 0) {
            return false;
        }
        previewTime = timeAt(mx);
        return true;
    }

    @Override
    public boolean mouseReleased(float mx, float my, int button) {
        // Reusing drag means only a left-button scrub ends here, and the preview is moved to the
        // release point before the seek.
        if (!drag(mx, button)) {
            return false;
        }
        scrubbing = false;
        actions.seekTo(previewTime);
        return true;
    }

    void cancel() {
        scrubbing = false;
    }
}

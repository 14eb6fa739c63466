/*
 * Draws a bottom-centred timeline panel each frame and routes mouse and key input into it. render
 * always calls layout first, which decides whether the panel fits and whether a player and edit
 * exist. When the edit object changes, layout also drops any ruler scrub and every track
 * selection. Input handlers check active(), so events are ignored until a layout has seen the
 * current edit. The ruler and the three tracks share one TimelineWidget for mapping time to x. The
 * HUD keeps the selection exclusive across tracks, and every change goes through the
 * ReplayHudActions host.
 */
package neutron.core.replay.ui;

import java.util.Arrays;
import java.util.List;

import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.Interpolation;
import neutron.core.replay.edit.Marker;
import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.edit.TimeKeyframe;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;

/**
 * The replay timeline HUD: a header with the playhead time and a transport
 * bar with speed steps, a ruler, a playhead, and one track per replay
 * feature (markers, camera keyframes, time remap).
 */
public final class ReplayHud {

    /**
     * Must stay in ascending order: stepSpeed scans it from the front when going up and from the
     * back when going down.
     */
    private static final double[] SPEEDS = {0.1, 0.25, 0.5, 1, 1.5, 2, 3, 5};
    private static final int HEADER = 34;
    private static final int RULER = 22;
    /** Distance between track rows. */
    private static final int ROW = 26;
    /**
     * The last 24 px below the three rows hold the hint line; layout refuses to show the panel on
     * screens shorter than this.
     */
    private static final int HEIGHT = HEADER + RULER + ROW * 3 + 24; // 158

    private final ReplayHudActions actions;
    private final MenuStyle style;
    private final TimelineWidget axis;
    private final KeyframeTrackWidget<TimeKeyframe> timeTrack;
    private final List<KeyframeTrackWidget<?>> tracks;
    /**
     * The edit seen by the last layout, compared by identity to notice that the host switched to a
     * different edit.
     */
    private ReplayEdit displayedEdit;
    private float left, top, width;
    private boolean ready;

    public ReplayHud(ReplayHudActions actions) {
        this(actions, new MenuStyle());
    }

    public ReplayHud(ReplayHudActions actions, MenuStyle style) {
        this.style = style;
        this.actions = actions;
        axis = new TimelineWidget(actions);
        KeyframeTrackWidget<Marker> markers = new KeyframeTrackWidget<Marker>(
                "Markers", 0xFFFFC66D, actions, axis, style) {
            List<Marker> keys() {
                return this.actions.edit().markers();
            }

            long time(Marker key) {
                return key.timeNanos;
            }

            void add() {
                this.actions.addMarkerAtCurrentTime();
            }

            boolean remove(Marker key) {
                return this.actions.edit().removeMarker(key);
            }

            boolean move(Marker key, long to) {
                return this.actions.edit().moveMarker(key, to);
            }

            int ink(Marker key) {
                return key.argb;
            }

            String description(Marker key) {
                return key.name == null ? "Marker" : key.name;
            }
        };
        KeyframeTrackWidget<CameraKeyframe> camera = new KeyframeTrackWidget<CameraKeyframe>(
                "Camera", 0xFF65DDE6, actions, axis, style) {
            List<CameraKeyframe> keys() {
                return this.actions.edit().cameraPath().keyframes();
            }

            long time(CameraKeyframe key) {
                return key.timeNanos;
            }

            void add() {
                this.actions.addCameraKeyframeAtCurrentPose();
            }

            boolean remove(CameraKeyframe key) {
                return this.actions.edit().cameraPath().remove(key);
            }

            boolean move(CameraKeyframe key, long to) {
                return this.actions.edit().cameraPath().move(key, to);
            }

            Interpolation mode() {
                return this.actions.edit().interpolation();
            }

            void setMode(Interpolation mode) {
                this.actions.edit().setInterpolation(mode);
            }
        };
        timeTrack = new KeyframeTrackWidget<TimeKeyframe>(
                "Time", 0xFFC2A8FF, actions, axis, style) {
            List<TimeKeyframe> keys() {
                return this.actions.edit().timeTrack().keyframes();
            }

            long time(TimeKeyframe key) {
                return key.timeNanos;
            }

            // The new key takes the source time the track already samples at the current editor
            // time, so it starts out matching the existing curve at that point.
            void add() {
                long time = this.actions.editorTimeNanos();
                this.actions.edit().timeTrack().add(new TimeKeyframe(
                        time, this.actions.edit().timeTrack().sample(time)));
                this.actions.editChanged();
            }

            boolean remove(TimeKeyframe key) {
                return this.actions.edit().timeTrack().remove(key);
            }

            boolean move(TimeKeyframe key, long to) {
                return this.actions.edit().timeTrack().move(key, to);
            }

            Interpolation mode() {
                return this.actions.edit().timeTrack().interpolation();
            }

            void setMode(Interpolation mode) {
                this.actions.edit().timeTrack().setInterpolation(mode);
            }

            String description(TimeKeyframe key) {
                return "Source "
                        + TimelineWidget.preciseTime(key.recordingNanos) + " at";
            }
        };
        // List order fixes each track's row (row i sits at HEADER + RULER + ROW * i) and which
        // track gets a click first.
        tracks = Arrays.asList(markers, camera, timeTrack);
    }

    public ReplayHudActions actions() {
        return actions;
    }

    void layout(int screenWidth, int screenHeight) {
        // The panel needs a 16 px margin plus at least 249 px of width, and the full HEIGHT,
        // besides a live player and edit.
        ready = actions.player() != null && actions.edit() != null
                && screenWidth >= 16 + 249 && screenHeight >= HEIGHT;
        // Dropping the scrub and all selections here keeps a key picked in one edit from being
        // deleted or moved in another.
        if (!ready || displayedEdit != actions.edit()) {
            axis.cancel();
            for (KeyframeTrackWidget<?> track : tracks) {
                track.clear();
            }
        }
        displayedEdit = actions.edit();
        // Width is capped at 1000 and centred: a 1920 px screen gives width 1000 and left 460,
        // while an 800 px screen gives 784 and 8.
        width = Math.min(1000, screenWidth - 16);
        left = (screenWidth - width) / 2f;
        // The panel sits 10 px above the bottom edge, clamped to 0.
        top = Math.max(0, screenHeight - HEIGHT - 10);
        // The ruler starts 99 px into the panel and stops 68 px short of its right edge; at width
        // 1000 it is 833 px wide.
        axis.layout(left + 74 + 25, top + HEADER, width - 74 - 25 - 68, RULER);
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).layout(
                    left + 6, top + HEADER + RULER + ROW * i, width - 12, ROW);
        }
    }

    /** Draws the HUD. Does nothing while no edit session is active. */
    public void render(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        layout(screenWidth, screenHeight);
        if (!ready) {
            return;
        }
        r.rounded(left, top, width, HEIGHT,
                style.windowRadius.getFloat(), style.window.argb());
        r.ring(left, top, width, HEIGHT,
                style.windowRadius.getFloat(), 1f, style.border.argb());

        // The "Timeline" title and its icon only appear at 480 px or wider; otherwise the time
        // readout moves left into their space.
        boolean expanded = width >= 480;
        float textX = left + 12;
        if (expanded) {
            r.atom(textX, top + 8, 18, r.theme.accent());
            r.text(r.semibold, "Timeline", textX + 26, top + 7, 0xFFFFFFFF);
            textX += 102;
        }
        String elapsed = TimelineWidget.preciseTime(axis.playhead());
        String duration = TimelineWidget.timestamp(axis.duration());
        // Clips the readout so it never runs under the transport buttons; the clip width is
        // floored at 0 on narrow panels.
        r.pushScissor(textX, top, Math.max(0, transportX() - textX - 6), HEADER);
        r.text(r.value, elapsed + " / " + duration, textX, top + 8, 0xFFFFFFFF);
        r.popScissor();

        float bx = transportX();
        boolean playing = actions.player().state() == ReplayPlayer.State.PLAYING;
        button(r, playing ? "Pause" : "Play", bx, 54, true);
        // The speed button spans 58 to 110 px from transportX, the same range mouseClicked and
        // mouseScrolled test.
        button(r, speedLabel(), bx + 58, 52, false);

        axis.render(r, 0, 0, partialTicks);

        // Rows are rendered before the playhead so it is drawn on top of them.
        for (KeyframeTrackWidget<?> track : tracks) {
            track.render(r, 0, 0, partialTicks);
        }
        // The playhead line starts 5 px above the ruler's bottom and covers all three rows plus 4
        // px, with a small knob on top.
        float playX = axis.position(axis.playhead());
        final int playheadHeight = ROW * 3 + 4;
        r.rect(playX, axis.y + RULER - 5, 1, playheadHeight, r.theme.accent());
        r.rounded(playX - 3, axis.y + RULER - 7, 7, 6, 2, r.theme.accent());

        // The first track holding a selection replaces the default hint; for the time track it
        // shows the valid source range, 0:00 up to the recording length.
        String hint = "Drag to move   /   Right-click to remove";
        for (KeyframeTrackWidget<?> track : tracks) {
            if (track.selected() != null) {
                hint = track.selectionText() + "   /   Delete to remove";
                if (track == timeTrack) {
                    hint = track.selectionText()
                            + "   /   Right-click ruler for source (0:00 - "
                            + TimelineWidget.timestamp(
                                    actions.recordingDurationNanos()) + ")";
                }
                break;
            }
        }
        r.pushScissor(left + 10, top + HEIGHT - 23, width - 20, 22);
        r.text(r.key, hint, left + 12, top + HEIGHT - 21, 0xFFAAAAAA);
        r.popScissor();
    }

    /** Left edge of the transport bar (Play/Pause + speed step). */
    private float transportX() {
        // 118 px from the right edge fits the 54 px play button, a 4 px gap and the 52 px speed
        // button, leaving 8 px of margin.
        return left + width - 68 - 50;
    }

    private String speedLabel() {
        double speed = actions.player().speed();
        // Whole speeds drop their fraction, so 2.0 shows as "2x" and 0.25 as "0.25x".
        String text = speed == (int) speed
                ? Integer.toString((int) speed) : Double.toString(speed);
        return text + "x";
    }

    private void button(Renderer r, String label, float x, float w, boolean primary) {
        r.rounded(x, top + 5, w, 24, 5,
                primary ? r.theme.accent() : 0xEE202B36);
        r.textCentered(r.semibold, label, x, top + 5, w, 24,
                primary ? r.theme.onAccent() : 0xFFFFFFFF);
    }

    /**
     * False after the host swaps the edit until the next render runs layout and resets the
     * widgets.
     */
    private boolean active() {
        return ready && displayedEdit == actions.edit() && actions.player() != null;
    }

    public boolean mouseClicked(float mx, float my, int button) {
        // Clicks outside the panel are not consumed, so the host can handle them.
        if (!active() || mx < left || mx >= left + width || my < top || my >= top + HEIGHT) {
            return false;
        }
        // The band from top+5 to top+29 matches the 24 px button rectangles. Any click there is
        // consumed, even one between the buttons. A right click on the speed button steps it down.
        if (my >= top + 5 && my < top + 29) {
            float bx = mx - transportX();
            if (button == 0 && bx >= 0 && bx < 54) {
                actions.togglePause();
            }
            if ((button == 0 || button == 1) && bx >= 58 && bx < 110) {
                stepSpeed(button == 0);
            }
            return true;
        }
        // The key is removed first and re-added only if the removal succeeded. The source time is
        // mapped over the recording length, not the editor length. The selection is cleared either
        // way.
        if (button == 1 && axis.contains(mx, my) && timeTrack.selected() != null) {
            // Right-clicking the ruler re-adds the selected time keyframe at the
            // same editor time, with the clicked position as its source time.
            TimeKeyframe key = timeTrack.selected();
            if (actions.edit().timeTrack().remove(key)) {
                long source = axis.timeAt(mx, actions.recordingDurationNanos());
                actions.edit().timeTrack().add(new TimeKeyframe(key.timeNanos, source));
                actions.editChanged();
            }
            timeTrack.clear();
            return true;
        }
        // The ruler gets a click before the tracks do.
        if (axis.mouseClicked(mx, my, button)) {
            return true;
        }
        for (KeyframeTrackWidget<?> track : tracks) {
            if (track.mouseClicked(mx, my, button)) {
                // Selection is global across the rows: a click consumed by one
                // row clears every other row.
                for (KeyframeTrackWidget<?> other : tracks) {
                    if (other != track) {
                        other.clear();
                    }
                }
                return true;
            }
        }
        return true; // swallow stray clicks inside the HUD
    }

    public boolean mouseDragged(float mx, float my, int button) {
        if (!active()) {
            return false;
        }
        // Drags are not bounds-checked: an ongoing scrub or key drag keeps following the mouse
        // outside the panel.
        if (axis.drag(mx, button)) {
            return true;
        }
        for (KeyframeTrackWidget<?> track : tracks) {
            if (track.drag(mx, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(float mx, float my, int button) {
        if (!active()) {
            return false;
        }
        if (axis.mouseReleased(mx, my, button)) {
            return true;
        }
        for (KeyframeTrackWidget<?> track : tracks) {
            if (track.mouseReleased(mx, my, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(float mx, float my, int delta) {
        if (!active() || delta == 0) {
            return false;
        }
        // Scrolling over the speed button steps the speed, with a positive delta meaning faster.
        if (mx >= transportX() + 58 && mx < transportX() + 110
                && my >= top + 5 && my < top + 29) {
            stepSpeed(delta > 0);
            return true;
        }
        if (!axis.contains(mx, my)) {
            return false;
        }
        // The current time is clamped into [0, duration] and moved by one second without
        // overshooting. With 10 s of duration, scrolling up at 9.5 s seeks to 10 s; scrolling down
        // at 0.4 s seeks to 0.
        long now = Math.max(0, Math.min(axis.duration(), actions.editorTimeNanos()));
        long step = 1_000_000_000L;
        actions.seekTo(delta > 0
                ? now + Math.min(step, axis.duration() - now)
                : Math.max(0, now - step));
        return true;
    }

    /** Steps one speed notch up or down from the current value. */
    private void stepSpeed(boolean up) {
        // Picks the first step past the current speed in the chosen direction: from 1.0, up gives
        // 1.5 and down gives 0.5; from 0.75, up gives 1. With nothing beyond it, the speed wraps,
        // so up from 5 goes to 0.1 and down from 0.1 goes to 5.
        double current = actions.player().speed();
        for (int i = 0; i < SPEEDS.length; i++) {
            double speed = SPEEDS[up ? i : SPEEDS.length - 1 - i];
            if (up ? speed > current : speed < current) {
                actions.setSpeed(speed);
                return;
            }
        }
        actions.setSpeed(SPEEDS[up ? 0 : SPEEDS.length - 1]);
    }

    /** Delete (key code 211) removes whichever keyframe is currently selected. */
    public boolean keyTyped(char character, int keyCode) {
        // Only the first track whose deleteSelection reports success consumes the key.
        if (!active() || keyCode != 211) {
            return false;
        }
        for (KeyframeTrackWidget<?> track : tracks) {
            if (track.deleteSelection()) {
                return true;
            }
        }
        return false;
    }
}

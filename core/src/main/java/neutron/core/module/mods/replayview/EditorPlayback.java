/*
 * Runs an edited timeline on top of a recorded replay player. This class's own ReplayClock holds
 * the edited position, the pause state and the speed. Each seek, and each tick while playing, maps
 * that position through the edit's time track and moves the wrapped recording to the mapped time.
 * The recording is paused right after opening, so its position comes only from those seeks. Call
 * open before ticking or seeking.
 */
package neutron.core.module.mods.replayview;

import java.io.IOException;

import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.feature.ReplayDecisions;
import neutron.core.replay.format.ReplayReader;
import neutron.core.replay.playback.PlaybackListener;
import neutron.core.replay.playback.ReplayClock;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.core.replay.spi.ReplaySession;

// Editor-time scheduling over a recording.
final class EditorPlayback implements ReplayPlayer {
    private final ReplayPlayer recording;
    private final ReplayEdit edit;
    private final ReplayClock clock = new ReplayClock();

    EditorPlayback(ReplayPlayer recording, ReplayEdit edit) {
        this.recording = recording;
        this.edit = edit;
    }

    @Override
    public void open(ReplayReader reader, ReplaySession session, PlaybackListener sink) throws IOException {
        recording.open(reader, session, sink);
        recording.pause();
        clock.reset();
        // Resetting first and then seeking to zero lines the recording up with the time track's
        // sample for position zero before the first tick.
        seekTo(0L);
    }

    long renderTimeNanos() {
        // Clamped because the clock can run past the edited end between ticks, and callers must
        // never see a time beyond the duration.
        return Math.min(clock.tick(), durationNanos());
    }

    @Override
    public void tick() {
        if (state() != State.PLAYING) {
            return;
        }
        long time = clock.tick();
        long end = durationNanos();
        // Reaching the end pins the clock to the end and pauses it. state() then reports PAUSED,
        // so later ticks return early until play is called.
        if (time >= end) {
            clock.seek(end);
            clock.setPaused(true);
        }
        syncRecording();
    }

    private void syncRecording() {
        // The track may map an edited time past the recording's end, so the target is capped at
        // the recording's duration. The seek runs only when the target differs from the
        // recording's current time, which avoids a redundant seek on every tick.
        long target = Math.min(recording.durationNanos(), edit.timeTrack().sample(timeNanos()));
        if (target != recording.timeNanos()) {
            recording.seekTo(target);
        }
    }

    @Override
    public void seekTo(long nanos) {
        clock.seek(Math.min(nanos, durationNanos()));
        syncRecording();
    }

    @Override
    public void play() {
        // Pressing play at the end restarts from zero instead of resuming at the end and pausing
        // again straight away.
        if (ReplayDecisions.atEnd(timeNanos(), durationNanos())) {
            seekTo(0L);
        }
        clock.setPaused(false);
    }

    @Override
    public void pause() {
        clock.setPaused(true);
    }

    @Override
    public void togglePause() {
        if (clock.isPaused()) {
            play();
        } else {
            pause();
        }
    }

    @Override
    public void setSpeed(double speed) {
        clock.setSpeed(speed);
    }

    @Override
    public double speed() {
        return clock.speed();
    }

    @Override
    public long timeNanos() {
        return clock.timeNanos();
    }

    @Override
    public long durationNanos() {
        // Computed on every call from the recording's length and the edit, so changes to either
        // take effect at once.
        return ReplayDecisions.editorDuration(recording.durationNanos(), edit);
    }

    @Override
    public State state() {
        // Only CLOSED comes from the recording, which is always paused. Playing and paused come
        // from the editor clock.
        if (recording.state() == State.CLOSED) {
            return State.CLOSED;
        }
        return clock.isPaused() ? State.PAUSED : State.PLAYING;
    }

    @Override
    public ReplayReader reader() {
        return recording.reader();
    }

    @Override
    public ReplaySession session() {
        return recording.session();
    }

    @Override
    public void close() {
        recording.close();
    }
}

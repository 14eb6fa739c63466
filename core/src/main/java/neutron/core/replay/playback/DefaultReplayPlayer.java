/*
 * Plays a recording into a ReplaySession: records due by the clock's time come from a
 * ReplayCursor, and between them the session's world is ticked once per 50 ms of replay time. Open
 * moves CLOSED to PLAYING, play, pause and reaching the end switch between PLAYING and PAUSED, and
 * close or any failure returns to CLOSED. Backward seeks reset the session and replay from zero. A
 * session whose close throws is kept as a pending exit and retried from tick.
 */
package neutron.core.replay.playback;

import java.io.IOException;
import java.util.Objects;

import neutron.core.replay.format.PoseSample;
import neutron.core.replay.format.ReplayReader;
import neutron.core.replay.format.ReplayRecord;
import neutron.core.replay.spi.ReplaySession;

/** Deterministic, non-concurrent implementation of {@link ReplayPlayer}; drive it from tick. */
public final class DefaultReplayPlayer implements ReplayPlayer {
    private final ReplayClock clock;
    private ReplayReader reader;
    private ReplaySession session;
    /**
     * Session whose close threw, held until a retry closes it; open cannot proceed while it
     * remains.
     */
    private ReplaySession pendingExit;
    private PlaybackListener listener;
    private PlaybackListener pendingExitListener;
    /**
     * Retry delay in ticks: 20 after the session first fails to close, then 40, 80, 160 and 200
     * after each failed retry.
     */
    private int retryDelay;
    private int ticksUntilRetry;
    /**
     * Starts at 0, so the first failed retry is reported and then every sixth.
     */
    private int failuresUntilReport;
    private ReplayCursor cursor;
    private static final long TICK_NANOS = 50000000L;
    private long worldTicks;
    /**
     * Replay time delivered through; updated only after a pump succeeds.
     */
    private long position;
    private State state = State.CLOSED;

    public DefaultReplayPlayer() { this(new ReplayClock()); }

    DefaultReplayPlayer(ReplayClock clock) { this.clock = clock; }

    @Override public void open(ReplayReader reader, ReplaySession session, PlaybackListener listener)
            throws IOException {
        Objects.requireNonNull(reader, "reader");
        Objects.requireNonNull(session, "session");
        if (this.reader != null) release(null);
        // A still-failing pending exit throws IllegalStateException here, before the new reader
        // and session are stored.
        finishPendingExit();
        this.reader = reader;
        this.session = session;
        this.listener = listener;
        try {
            worldTicks = 0L;
            session.configureRecording(reader.meta());
            // The cursor may scan the whole file for out-of-order records; pump(0) delivers the
            // records stamped zero.
            cursor = new ReplayCursor(reader); pump(0L);
        } catch (Exception | LinkageError e) {
            // The listener gets the error and the caller gets the exception.
            release(e);
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("Could not open replay", e);
        }
        clock.reset(); setState(State.PLAYING);
        if (this.listener != null) this.listener.onTimeChanged(position);
    }

    @Override public void tick() {
        if (state == State.CLOSED) {
            // With ticksUntilRetry 20, nineteen ticks return and the twentieth retries.
            if (pendingExit == null || --ticksUntilRetry > 0) return;
            close();
            return;
        }
        if (state != State.PLAYING) return;
        long target = Math.min(clock.tick(), cursor.duration);
        try { pump(target); } catch (Exception | LinkageError e) { release(e); return; }
        boolean finished = target == cursor.duration;
        // At the end the clock is pinned to the duration and playback pauses, with the time
        // reported before onFinished.
        if (finished) { clock.seek(target); setState(State.PAUSED); }
        if (listener != null) listener.onTimeChanged(target);
        if (finished && listener != null) listener.onFinished();
    }

    private void pump(long target) throws Exception {
        for (ReplayRecord r; (r = cursor.takeDue(target)) != null; ) {
            // Advancing to each record's time first keeps world ticks interleaved with packets as
            // recorded.
            advanceWorld(r.timeNanos);
            switch (r.tag) {
                case 1: case 3:
                    session.pumpPacket(r.frame()); break;
                case 2: applyPose(r.pose()); break;
                case 4:
                    ReplayRecord.Snapshot snapshot = r.snapshot();
                    for (byte[] frame : snapshot.frames) session.pumpPacket(frame);
                    applyPose(snapshot.pose); break;
                                case 5:
                                    ReplayRecord.PlayerStateRecord s = r.playerState();
                                    session.applyPlayerState(s.entityId, s.x, s.y, s.z, s.yaw, s.pitch,
                                                    s.sneaking, s.swinging, s.equipment[0], s.equipment[1],
                                                    s.equipment[2], s.equipment[3], s.equipment[4]); break;
                // Metadata was applied at open.
                case 6: break;
                default: throw new IOException("Unsupported replay tag " + r.tag);
            }
        }
        advanceWorld(target);
        position = target;
    }

    private void advanceWorld(long timeNanos) {
        // Floor division: 120,000,000 ns gives 2, so from 0 the world ticks twice; it never ticks
        // backwards.
        long target = timeNanos / TICK_NANOS;
        while (worldTicks < target) { session.tickWorld(); worldTicks++; }
    }

    private void applyPose(PoseSample p) { session.applyPose(p.x, p.y, p.z, p.yaw, p.pitch); }

    /** Rewinds by resetting and fast-forwarding so every level/entity state is reproducible. */
    @Override public void seekTo(long timeNanos) {
        if (state == State.CLOSED) return;
        long target = Math.max(0L, Math.min(timeNanos, cursor.duration));
        // Only backward seeks rebuild from zero; forward ones pump just the gap.
        try { if (target < position) rewind(); pump(target); }
        catch (Exception | LinkageError e) { release(e); return; }
        clock.seek(target);
        // Unlike tick, reaching the end by seeking sends no onFinished.
        if (target == cursor.duration && state == State.PLAYING) setState(State.PAUSED);
        if (listener != null) listener.onTimeChanged(target);
    }

    private void rewind() throws Exception {
        session.reset(); worldTicks = 0L;
        cursor.rewind();
    }

    @Override public void play() {
        if (state != State.PAUSED) return;
        // An end-of-replay pause rewinds before a new play-through. The clock is only
        // moved back once the rewind has succeeded.
        if (timeNanos() == cursor.duration) {
            try { rewind(); pump(0L); }
            catch (Exception | LinkageError e) { release(e); return; }
            clock.seek(0L);
            if (listener != null) listener.onTimeChanged(0L);
        }
        // Rechecked because the listener call above may have changed the state.
        if (state == State.PAUSED) setState(State.PLAYING);
    }

    @Override public void pause() {
        if (state != State.PLAYING) return;
        // A final tick delivers records up to the clock's time and may itself pause at the end or
        // close on failure.
        tick();
        if (state == State.PLAYING) setState(State.PAUSED);
    }
    private void setState(State next) {
        state = next; clock.setPaused(next != State.PLAYING);
        if (listener != null) listener.onStateChanged(next);
    }
    @Override public void togglePause() { if (state == State.PLAYING) pause(); else play(); }
    @Override public void setSpeed(double speed) { clock.setSpeed(speed); }
    @Override public double speed() { return clock.speed(); }
    @Override public long timeNanos() { return position; }
    @Override public long durationNanos() { return cursor == null ? 0L : cursor.duration; }
    @Override public State state() { return state; }
    @Override public ReplayReader reader() { return reader; }
    @Override public ReplaySession session() { return session; }

    @Override public void close() {
        if (reader != null) release(null);
        else if (pendingExit != null) {
            // Calling close directly retries at once, ignoring the countdown.
            try { finishPendingExit(); }
            catch (IllegalStateException e) {
                if (failuresUntilReport == 0) {
                    failuresUntilReport = 5;
                    if (pendingExitListener != null) pendingExitListener.onError(e);
                } else failuresUntilReport--;
            }
        }
    }

    public boolean hasPendingExit() { return pendingExit != null; }

    /** Retries closing a session that failed to close and only discards it once it has closed. */
    public void finishPendingExit() {
        if (pendingExit == null) return;
        try { pendingExit.close(); }
        catch (RuntimeException | LinkageError e) {
            // Exponential backoff, capped at 200 ticks.
            retryDelay = Math.min(200, retryDelay * 2); ticksUntilRetry = retryDelay;
            throw new IllegalStateException("Could not finish closing the previous replay", e);
        }
        pendingExit = null; pendingExitListener = null;
    }

    private void release(Throwable cause) {
        ReplayReader r = reader; ReplaySession s = session; PlaybackListener l = listener;
        // Fields are cleared before any close or callback, so re-entrant calls see a closed
        // player.
        reader = null; session = null; cursor = null; position = 0L; listener = null;
        state = State.CLOSED; clock.setPaused(true); clock.seek(0L);
        try { s.close(); }
        catch (RuntimeException | LinkageError e) {
            // Kept with its listener for a retry 20 ticks later.
            pendingExit = s; pendingExitListener = l; retryDelay = 20;
            ticksUntilRetry = 20; failuresUntilReport = 0; cause = combine(cause, e);
        }
        try { r.close(); } catch (Exception | LinkageError e) { cause = combine(cause, e); }
        // The error is the first failure, with later close failures attached as suppressed.
        if (l != null) { l.onStateChanged(State.CLOSED); if (cause != null) l.onError(cause); }
    }

    private static Throwable combine(Throwable primary, Throwable secondary) {
        if (primary == null) return secondary;
        if (primary != secondary) primary.addSuppressed(secondary);
        return primary;
    }
}

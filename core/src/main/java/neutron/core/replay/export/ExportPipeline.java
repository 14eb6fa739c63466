/*
 * Drives one replay video export from the client thread, one small step per tick. start snapshots
 * the player, pauses it, opens the frame source and sink, and records a Job. Each tick then either
 * collects the last encoder result or seeks and captures the next frame, handing the pixels to a
 * single-thread encoder. After the last write, the sink's finish runs on the encoder and its path
 * becomes the output. complete tears everything down in a fixed order and reports to the listener
 * once. The stepping and closing flags keep a cancel or a nested tick from completing a job
 * mid-step or twice.
 */
package neutron.core.replay.export;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import neutron.core.replay.playback.ReplayPlayer;

/**
 * Renders one replay frame per client tick, then finishes encoding on a worker.
 */
public final class ExportPipeline implements VideoExporter {
    /**
     * Nanoseconds per second, used to convert frame numbers to times at settings.fps.
     */
    private static final long SECOND = 1_000_000_000L;
    /**
     * When null, frame times seek the recording directly and the camera is left alone. Each Job
     * keeps the value it was started with.
     */
    private Timeline timeline;
    /**
     * Null when idle, and cleared in complete before the listener is called.
     */
    private Job active;

    /** Maps export frame times to recording times and drives the camera. */
    public interface Timeline {
        /** Maps an export frame time to the recording time to seek to. */
        long recordingTimeNanos(long frameTimeNanos);

        /** Places the camera for the export frame time. */
        void placeCamera(long frameTimeNanos);

        /** Returns the export duration for the given recording duration. */
        default long durationNanos(long duration) { return duration; }

        default void restoreCamera() {}
    }

    /**
     * Options of the current or most recent export; settings() hands out copies.
     */
    private ExportSettings settings = new ExportSettings();

    /** Installs the timeline used by the next export. */
    public void setTimeline(Timeline timeline) {
        if (isRunning()) throw new IllegalStateException("Export already running");
        this.timeline = timeline;
    }

    @Override
    public void start(ExportSettings requested, Path output, ReplayPlayer player,
                      FrameSource source, FrameSink sink, ExportProgressListener listener) {
        if (isRunning()) throw new IllegalStateException("Export already running");
        // The job works on its own validated copy, so later changes to the caller's object have no
        // effect.
        ExportSettings options = requested.copy();
        options.validate();
        if (player.state() == ReplayPlayer.State.CLOSED)
            throw new IllegalStateException("Replay is closed");
        // The Job constructor reads the player's time, speed and play state before the pause
        // below, so complete can restore them. It also throws on an invalid or empty range before
        // active is set, which leaves the exporter idle.
        Job job = new Job(options, output, player, source, sink, listener, timeline);
        settings = options;
        active = job;
        Throwable failure = null;
        // While stepping is set, a cancel raised from inside these calls only marks the job, and
        // the check below completes it afterwards.
        job.stepping = true;
        try {
            player.pause();
            if (player.state() == ReplayPlayer.State.CLOSED)
                throw new IllegalStateException("Replay closed during pause");
            // Each begin gets its own copy, so neither can alter the options the job uses.
            if (!job.cancelled) source.begin(options.copy(), player);
            if (!job.cancelled) sink.begin(options.copy(), output);
        } catch (Throwable error) {
            failure = error;
        } finally {
            job.stepping = false;
        }
        // On failure or early cancel, complete still ends the source, stops the encoder and
        // restores the player.
        if (failure != null || job.cancelled) complete(job, failure);
    }

    @Override
    public void tick() {
        Job job = active;
        // Skips nested calls made while a step is running and jobs already being torn down.
        if (job == null || job.stepping || job.closing) return;
        Throwable failure = null;
        boolean finished = false;
        job.stepping = true;
        try {
            if (job.pending != null) {
                // At most one encoder task is in flight, so nothing new is captured until it is
                // done; the finally still runs and completes a cancelled job.
                if (!job.pending.isDone()) return;
                // A task that failed on the encoder throws ExecutionException here, and its cause
                // becomes the reported failure.
                Path result = job.pending.get();
                job.pending = null;
                if (job.finishing) {
                    job.output = result;
                    // The finished file wins over a cancel recorded during this step.
                    job.cancelled = false;
                    finished = true;
                } else {
                    // done counts frames whose write has completed, so progress trails the capture
                    // by one tick.
                    job.done++;
                    if (job.listener != null)
                        job.listener.onProgress(job.done, job.total,
                                "Frame " + job.done + "/" + job.total);
                }
            }
            if (!finished && !job.cancelled) {
                // Example with total 3: ticks capture frames 0, 1 and 2, each after collecting the
                // previous write; the fourth tick sees done 3 and queues finish, and later ticks
                // poll it.
                if (job.done == job.total) {
                    job.finishing = true;
                    job.pending = job.encoder.submit((Callable<Path>) job.sink::finish);
                } else {
                    job.capture();
                }
            }
        } catch (ExecutionException error) {
            failure = error.getCause();
        } catch (Throwable error) {
            failure = error;
        } finally {
            job.stepping = false;
            // Runs only after stepping is cleared, so a cancel deferred during this step is
            // honoured here.
            if (job.cancelled || finished || failure != null) complete(job, failure);
        }
    }

    @Override
    public void cancel() {
        Job job = active;
        if (job == null || job.closing) return;
        job.cancelled = true;
        // During a step, the step's own finally performs the completion.
        if (!job.stepping) complete(job, null);
    }

    private void complete(Job job, Throwable failure) {
        // Completion runs once per job; the flag also blocks tick and cancel from now on.
        if (job.closing) return;
        job.closing = true;
        // The encoder goes first, so no write or finish touches the sink while the source ends and
        // the player moves. Each step is wrapped by cleanup, so one failure does not skip the
        // rest.
        Throwable next = cleanup(failure, () -> {
            // The finish future is passed only while finishing, so a cancelled export can still
            // publish a file that was already written.
            Path published = stopEncoder(job.encoder, job.sink, job.cancelled,
                    job.finishing ? job.pending : null);
            if (job.cancelled && job.finishing && published != null) {
                job.output = published;
                job.cancelled = false;
            }
        });
        next = cleanup(next, job.source::end);
        // A closed player cannot be seeked or resumed, so restoration is skipped.
        if (job.player.state() != ReplayPlayer.State.CLOSED) {
            next = cleanup(next, () -> {
                job.player.seekTo(job.originalTime);
                if (job.player.state() == ReplayPlayer.State.CLOSED)
                    throw new IllegalStateException("Replay closed while restoring playback");
            });
            next = cleanup(next, () -> job.player.setSpeed(job.originalSpeed));
            if (job.timeline != null)
                next = cleanup(next, job.timeline::restoreCamera);
            // Last step, so the player resumes only after time, speed and camera are back.
            next = cleanup(next, job.wasPlaying ? job.player::play : job.player::pause);
        }
        active = null;
        if (job.listener != null) {
            // Success means no failure and no cancel; a cancel alone reports "Cancelled", and a
            // failure reports its toString.
            String message = next == null
                    ? job.cancelled ? "Cancelled" : null : next.toString();
            job.listener.onFinished(job.output, message == null, message);
        }
    }

    /**
     * Shuts the encoder down. Without cancellation the sink is closed on the
     * encoder after its queued work and null is returned. On cancellation the
     * sink is stopped after the worker ends and its published path is returned,
     * or, if it published nothing, the result of an already completed finish task.
     */
    static Path stopEncoder(ExecutorService encoder, FrameSink sink, boolean cancelled,
                            Future<Path> finish) {
        if (!cancelled) {
            try {
                // The single worker runs tasks in order, so close comes after any queued write or
                // finish; shutdown still lets them finish, and it runs even if execute throws.
                encoder.execute(sink::close);
            } finally {
                encoder.shutdown();
            }
            return null;
        }
        // shutdownNow drops queued tasks and interrupts the worker; the sink is stopped on this
        // thread once a running write or finish has ended. A write that the encoder process never
        // reads is given up after ten seconds, and stop ends the process under it.
        encoder.shutdownNow();
        try {
            encoder.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        Path published = sink.stop();
        // Only a finish that is already done is read, so get never blocks here.
        if (published == null && finish != null && finish.isDone()) {
            try { return finish.get(); }
            catch (ExecutionException ignored) { return null; }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return published;
    }

    /**
     * Keeps the first failure and attaches later ones as suppressed; the identity check is needed
     * because a throwable cannot suppress itself.
     */
    private static Throwable cleanup(Throwable first, Runnable action) {
        try {
            action.run();
            return first;
        } catch (Throwable next) {
            if (first == null) return next;
            if (first != next) first.addSuppressed(next);
            return first;
        }
    }

    @Override public boolean isRunning() { return active != null; }
    @Override public ExportSettings settings() { return settings.copy(); }

    /**
     * Per-export state, read and changed only by ExportPipeline on the calling thread; the encoder
     * only runs sink tasks.
     */
    private static final class Job {
        final ExportSettings settings;
        final ReplayPlayer player;
        final FrameSource source;
        final FrameSink sink;
        final ExportProgressListener listener;
        final Timeline timeline;
        final long originalTime;
        final double originalSpeed;
        final boolean wasPlaying;
        /**
         * Number of frames to write, from startFrame to the last frame in range inclusive.
         */
        final int total;
        /**
         * One daemon worker, so writes reach the sink in frame order and never keep the JVM alive.
         */
        final ExecutorService encoder;
        Path output;
        /**
         * The one outstanding encoder task: a frame write, or the finish once finishing is set.
         */
        Future<Path> pending;
        /**
         * Also the index of the next frame to capture, counted from startFrame.
         */
        int done;
        boolean finishing;
        boolean cancelled;
        boolean closing;
        boolean stepping;

        Job(ExportSettings settings, Path output, ReplayPlayer player,
            FrameSource source, FrameSink sink, ExportProgressListener listener,
            Timeline timeline) {
            this.settings = settings;
            this.output = Objects.requireNonNull(output);
            this.player = player;
            this.source = Objects.requireNonNull(source);
            this.sink = Objects.requireNonNull(sink);
            this.listener = listener;
            this.timeline = timeline;
            originalTime = player.timeNanos();
            originalSpeed = player.speed();
            wasPlaying = player.state() == ReplayPlayer.State.PLAYING;
            long duration = player.durationNanos();
            if (timeline != null) duration = timeline.durationNanos(duration);
            // An endFrame of -1 means no upper limit.
            if (duration < 0 || settings.startFrame < 0 || settings.endFrame < -1)
                throw new IllegalArgumentException("Invalid export range");
            // Index of the last frame whose timestamp does not pass duration, split by whole
            // seconds to avoid overflowing duration times fps. Example: 1 s at 30 fps gives 30 +
            // 29/SECOND = 30, so frames 0..30 are exported; 0.5 s gives 15.
            long last = duration / SECOND * settings.fps
                    + ((duration % SECOND + 1) * settings.fps - 1) / SECOND;
            if (settings.endFrame >= 0) last = Math.min(last, settings.endFrame);
            // Example: startFrame 10 with last 30 gives 21 frames.
            long count = last - settings.startFrame + 1;
            if (count <= 0) throw new IllegalArgumentException("Empty export range");
            if (count > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Too many frames to export");
            total = (int) count;
            encoder = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Neutron-ReplayEncoder");
                thread.setDaemon(true);
                return thread;
            });
        }

        void capture() throws Exception {
            long frame = (long) settings.startFrame + done;
            // Frame time rounded down to whole nanoseconds and split to avoid overflow. Example:
            // frame 45 at 30 fps gives 1 s + 15 * SECOND / 30 = 1.5 s.
            long time = frame / settings.fps * SECOND + frame % settings.fps * SECOND / settings.fps;
            player.seekTo(timeline == null ? time : timeline.recordingTimeNanos(time));
            if (player.state() == ReplayPlayer.State.CLOSED)
                throw new IllegalStateException("Replay closed during seek");
            // The camera is placed after the seek so it sees the new playback time.
            if (timeline != null) timeline.placeCamera(time);
            // A cancel during the seek or capture stops here before any work is queued; tick's
            // finally then completes the job.
            if (cancelled) return;
            Frame pixels = source.captureFrame();
            // No frame yet: the next tick seeks to the same time and asks again.
            if (cancelled || pixels == null) return;
            // Copied because done changes before the worker runs.
            int index = done;
            pending = encoder.submit(() -> {
                sink.writeFrame(index, pixels);
                return null;
            });
        }
    }
}

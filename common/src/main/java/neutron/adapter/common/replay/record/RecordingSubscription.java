/*
 * Tracks one capture on a single bound channel and forwards its frames to the sink, enforcing the
 * phase order. login or adoptCurrent binds the channel and sets the expected phase. frame checks
 * each phase and flips it on terminal frames. deferFinish and resolve hold the configuration
 * finish frame until the registry data has been sent. After a failure or disconnect, finished
 * stays true and every accepts and acceptsSource call rejects.
 */
package neutron.adapter.common.replay.record;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import neutron.spi.port.ReplayPacketTap;

/**
 * One capture attached to a live channel. Modern versions sequence
 * LOGIN -> CONFIGURATION -> PLAY; legacy versions enter PLAY after login.
 */
final class RecordingSubscription {
    private final ReplayPacketTap.Sink sink;
    private final Predicate<Object> selection;
    private Object channel;
    private Source source;
    /**
     * The only phase frame will accept next; null until a channel is bound.
     */
    private ReplayPacketTap.Phase expected;
    private boolean finished;
    private boolean inPlay;
    private WorldSnapshot.Pose lastPose;

    // Selection is only consulted at login; once a channel is bound it is not
    // checked again.

    /**
     * Where captured packets come from: decoder wire bytes or re-encoded
     * packet objects.
     */
    enum Source { WIRE, OBJECT }

    /**
     * Keys of registries that arrived incomplete. resolve removes them as it emits them, and
     * disconnect treats any that remain as a failure.
     */
    final Set<Object> missingRegistries = new HashSet<>();
    private byte[] finish;
    private Object dispatch;

    RecordingSubscription(ReplayPacketTap.Sink sink) {
        this(sink, channel -> true);
    }

    RecordingSubscription(ReplayPacketTap.Sink sink, Predicate<Object> selection) {
        this.sink = Objects.requireNonNull(sink);
        this.selection = Objects.requireNonNull(selection);
    }

    /**
     * Binds a channel that is already in play without a login frame, so selection is bypassed and
     * the next frame must be PLAY.
     */
    void adoptCurrent(Object currentChannel, Source currentSource) {
        channel = Objects.requireNonNull(currentChannel);
        source = currentSource;
        expected = ReplayPacketTap.Phase.PLAY;
    }

    /**
     * Unbound: the caller's allowConnect decides. Bound: only the same channel object passes.
     * Finished: always false.
     */
    boolean accepts(Object candidate, boolean allowConnect) {
        return !finished
                && (channel == null ? allowConnect : candidate == channel);
    }

    boolean started() {
        return channel != null;
    }

    /**
     * Rejects a mode mixture on an already-bound channel; new channels are
     * accepted because LOGIN itself chooses the mode.
     */
    boolean acceptsSource(Source currentSource) {
        return !finished && (source == null || source == currentSource);
    }

    void login(Object current, Source currentSource, Object frame, boolean legacy) {
        Objects.requireNonNull(current);
        // An unselected login leaves the subscription unbound, so a later channel can still log
        // in.
        if (!selection.test(current)) {
            return;
        }
        channel = current;
        source = currentSource;
        expected = legacy
                ? ReplayPacketTap.Phase.PLAY
                : ReplayPacketTap.Phase.CONFIGURATION;
        sink.login(channel, sink.borrowDecoderInput(frame));
    }

    private void checkPhase(ReplayPacketTap.Phase phase) {
        // Any frame while a finish is deferred is rejected, because the finish bytes must follow
        // the registry data.
        if (phase != expected || waitingForPlay()) {
            throw new IllegalStateException("Unexpected replay phase " + phase);
        }
    }

    void frame(ReplayPacketTap.Phase phase, boolean joinsWorld, boolean terminal, Object buffer) {
        checkPhase(phase);
        sink.frame(channel, phase, sink.borrowDecoderInput(buffer), joinsWorld);
        if (joinsWorld) {
            inPlay = true;
        }
        // Example: a reconfigure frame in PLAY sets expected to CONFIGURATION and stops movement
        // sampling; the configuration finish then sets it back to PLAY.
        if (terminal) {
            inPlay = false;
            lastPose = null;
            expected = phase == ReplayPacketTap.Phase.PLAY
                    ? ReplayPacketTap.Phase.CONFIGURATION
                    : ReplayPacketTap.Phase.PLAY;
        }
    }

    void snapshotFinished(WorldSnapshot.Pose pose) {
        inPlay = true;
        lastPose = pose;
    }

    void sampleMovement(WorldSnapshot snapshot) {
        // Movement is sampled only between a join or snapshot and the next terminal frame.
        if (!inPlay || finished) {
            return;
        }
        try {
            lastPose = snapshot.movement(channel, sink, lastPose);
        } catch (RuntimeException | LinkageError sampleFailure) {
            // A sampling error ends the whole capture, not just this sample.
            failed(channel, sampleFailure);
        }
    }

    /**
     * The finish frame arrives before the resolved registries; keep a copy of
     * its bytes so it can be emitted after the registry payloads.
     */
    void deferFinish(Object packetCodec, Object externalFrame) {
        checkPhase(ReplayPacketTap.Phase.CONFIGURATION);
        ReplayPacketTap.FrameBytes frame = sink.borrowDecoderInput(externalFrame);
        int size = frame.readableBytes();
        // Any frame outside 1 to 5 readable bytes is rejected before copying.
        if (size < 1 || size > 5) {
            throw new IllegalStateException("Invalid configuration finish frame");
        }
        finish = new byte[size];
        frame.copyTo(finish);
        dispatch = packetCodec;
    }

    boolean waitingForPlay() {
        return finish != null;
    }

    /**
     * Called when the inbound PLAY protocol is installed; emits the registry
     * data and then the deferred finish frame.
     */
    void resolve(RegistryPackets registries, Object protocolLookup, boolean integrated) {
        // Emits registry data first, then the stored finish bytes, and only then allows PLAY
        // frames through checkPhase.
        registries.emit(protocolLookup, dispatch, missingRegistries, integrated,
                buffer -> sink.registry(channel, sink.borrowDecoderInput(buffer)));
        sink.frame(channel, ReplayPacketTap.Phase.CONFIGURATION,
                ReplayPacketTap.FrameBytes.encoded(finish), false);
        dispatch = null;
        finish = null;
        expected = ReplayPacketTap.Phase.PLAY;
    }

    void failed(Object failedChannel, Throwable cause) {
        finished = true;
        // State is cleared before the sink is told, so the sink sees the capture already unbound.
        release();
        sink.failed(failedChannel, cause.toString());
    }

    void disconnect(Object closedChannel) {
        if (closedChannel != channel) {
            return;
        }
        // Registry data still owed at close makes this a failure rather than a clean disconnect.
        if (waitingForPlay() || !missingRegistries.isEmpty()) {
            failed(closedChannel, new IllegalStateException(
                    "Connection closed before registry materialization"));
            return;
        }
        finished = true;
        release();
        sink.disconnected(closedChannel);
    }

    private void release() {
        // started() becomes false, but finished keeps accepts false, so the subscription never
        // binds again.
        channel = null;
        dispatch = null;
        finish = null;
        missingRegistries.clear();
    }
}

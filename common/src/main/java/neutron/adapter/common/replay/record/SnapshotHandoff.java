/*
 * Sits between a live packet tap and a world-snapshot sink, holding live frames back until the
 * snapshot is finished. Before commit, frames and registry packets are copied into an ordered
 * queue that is bounded in entry count and total bytes. commit closes the snapshot, switches to
 * pass-through and replays the queue in arrival order. Every callback ignores its own channel
 * argument and reports against the channel given at construction.
 */
package neutron.adapter.common.replay.record;

import java.util.ArrayDeque;

import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

final class SnapshotHandoff implements ReplayPacketTap.Sink {
    private static final int LIMIT = 32 * 1024 * 1024, MAX_FRAMES = 8192;
    private final ReplayWorldSnapshot.Sink sink;
    private final Object channel;
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private boolean attached, aborted;
    private int size;

    private record Pending(ReplayPacketTap.Phase phase, ReplayPacketTap.FrameBytes bytes, boolean join, boolean registry) {}

    SnapshotHandoff(Object channel, ReplayWorldSnapshot.Sink sink) {
        this.channel = channel;
        this.sink = sink;
    }

    @Override public ReplayPacketTap.FrameBytes borrowDecoderInput(Object buf) { return sink.borrowDecoderInput(buf); }

    void commit() {
        if (aborted) return;
        // finishSnapshot runs before the replay so the sink gets the snapshot ahead of the queued
        // frames; attached is set first, so any later callback goes straight through.
        sink.finishSnapshot(channel); attached = true;
        for (var packet : pending) {
            if (packet.registry) sink.registry(channel, packet.bytes);
            else sink.frame(channel, packet.phase, packet.bytes, packet.join);
        }
        pending.clear(); size = 0;
    }

    boolean aborted() { return aborted; }
    @Override public void login(Object ignored, ReplayPacketTap.FrameBytes success) { throw new IllegalStateException("Second replay login"); }
    @Override public void frame(Object ignored, ReplayPacketTap.Phase phase, ReplayPacketTap.FrameBytes bytes, boolean join) {
        if (attached) sink.frame(channel, phase, bytes, join);
        else buffer(phase, bytes, join, false);
    }
    @Override public void registry(Object ignored, ReplayPacketTap.FrameBytes bytes) {
        if (attached) sink.registry(channel, bytes);
        else buffer(ReplayPacketTap.Phase.CONFIGURATION, bytes, false, true);
    }
    // Queues an owned copy of the frame until the snapshot commits; exceeding the limits aborts the handoff.
    private void buffer(ReplayPacketTap.Phase phase, ReplayPacketTap.FrameBytes bytes, boolean join, boolean registry) {
        if (aborted) return;
        var readable = bytes.readableBytes();
        // Comparing against LIMIT - size avoids int overflow. For example, with 30 MiB queued, a 3
        // MiB frame exceeds the 2 MiB left and aborts. Empty frames abort as well.
        if (readable <= 0 || readable > 8388608 || readable > LIMIT - size || pending.size() >= MAX_FRAMES) {
            failed(channel, "Replay snapshot live queue overflow"); return;
        }
        var owned = new byte[readable]; bytes.copyTo(owned);
        pending.add(new Pending(phase, ReplayPacketTap.FrameBytes.encoded(owned), join, registry)); size += readable;
    }
    @Override public void failed(Object ignored, String reason) {
        // Once aborted, later frames and commit are ignored. The sink gets abortSnapshot before
        // attaching and failed after.
        if (aborted) return;
        aborted = true; pending.clear(); if (attached) sink.failed(channel, reason); else sink.abortSnapshot(channel, reason);
    }
    @Override public void disconnected(Object ignored) {
        if (attached) sink.disconnected(channel); else failed(channel, "Disconnected during world snapshot");
    }
}

/*
 * Rewind: keeps the last seconds of the play frames the client received on its connection, through
 * the adapter's RewindAccess, and on its key writes them with a ReplayWriter into the game
 * directory's replays folder, where the Replay Viewer lists them. The window starts again whenever
 * the client leaves its world or changes connection. Frames come from the network thread and are
 * copied, as they are only valid during the call; each is stored as a modern play frame
 * (ModernReplaySession) with its delay from the first one kept. As the playback logs in first, a
 * save takes the adapter's snapshot of the world (ReplayWorldSnapshot, as the Replay Mod starts a
 * recording in a joined world) and writes its login, registry, join and world frames at the start,
 * stored as the Replay Mod stores them, ahead of the frames kept; the file is written once the
 * snapshot is finished, and the snapshot's capture is let go.
 */
package neutron.core.module.mods.replaymod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.replay.modern.DecoderInput;
import neutron.core.replay.modern.ModernReplaySession;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

public final class RewindModule extends Module {
    private static final Consumer<String> LOG = line -> System.out.println("[Neutron] " + line);

    private final NumberSetting seconds = register(new NumberSetting("Seconds Kept", 5, 300, 5, 30));
    private final KeybindSetting saveKey = register(new KeybindSetting("Save Rewind", 0, true));
    private final RewindAccess access;
    /** Each frame with its System.nanoTime, oldest first. */
    private final ArrayDeque<Object[]> frames = new ArrayDeque<>();
    private Object observed;

    public RewindModule(GameAccess game, RewindAccess access) {
        super(game, "Rewind", "Keeps the last seconds of play to save as a replay.", Category.MISC);
        this.access = access;
    }

    @Override
    public void onTick() {
        Object connection = access.world() == null ? null : access.connection();
        if (connection == observed) return;
        observe(connection);
    }

    private void observe(Object connection) {
        access.observe(connection, connection == null ? null : this::received);
        observed = connection;
        synchronized (this) {
            frames.clear();
        }
    }

    @Override
    protected void onDisable() {
        if (observed != null) observe(null);
    }

    private synchronized void received(ReplayPacketTap.FrameBytes bytes) {
        long now = System.nanoTime();
        byte[] copy = new byte[bytes.readableBytes()];
        bytes.copyTo(copy);
        frames.addLast(new Object[] {now, ModernReplaySession.frame(ModernReplaySession.PLAY, copy)});
        long oldest = now - (long) (seconds.getDouble() * 1_000_000_000L);
        while ((Long) frames.peekFirst()[0] < oldest) frames.removeFirst();
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (keyCode == saveKey.get() && keyCode != 0) save();
    }

    /** Takes the world's snapshot for the frames kept so far, which stay kept. */
    synchronized void save() {
        if (frames.isEmpty()) {
            LOG.accept("Rewind has nothing to save");
            return;
        }
        ReplayPacketTap tap = game.feature(ReplayWorldSnapshot.class)
                .map(world -> world.currentWorld(true, true)).orElse(null);
        if (tap == null) {
            LOG.accept("Rewind has no snapshot of the world to start from");
            return;
        }
        Snapshot snapshot = new Snapshot(new ArrayList<>(frames));
        try {
            snapshot.subscription = tap.subscribe(snapshot);
        } catch (RuntimeException refused) {
            LOG.accept("Rewind could not take the world's snapshot: " + refused);
        }
    }

    /** Writes the snapshot's frames, then the kept ones; the file is named by the first kept one. */
    private void write(List<byte[]> snapshot, List<Object[]> frames) {
        long first = (Long) frames.get(0)[0];
        long start = System.currentTimeMillis() - (System.nanoTime() - first) / 1_000_000L;
        Path file = access.gameDirectory().resolve("replays")
                .resolve("rewind-" + Instant.ofEpochMilli(start).toString().replace(':', '-') + ".nrp");
        try {
            Files.createDirectories(file.getParent());
            try (ReplayWriter writer = new ReplayWriter(Files.newOutputStream(file), start)) {
                for (byte[] frame : snapshot) writer.writePacket(0L, frame);
                for (Object[] frame : frames) writer.writePacket((Long) frame[0] - first, (byte[]) frame[1]);
                writer.finish(0L);
            }
            LOG.accept("Rewind saved " + file);
        } catch (IOException | RuntimeException failed) {
            LOG.accept("Rewind could not save " + file + ": " + failed);
        }
    }

    /** The world's snapshot for one save: its frames with their kinds until it is finished. */
    private final class Snapshot implements ReplayWorldSnapshot.Sink {
        private final List<Object[]> kept;
        private final List<byte[]> start = new ArrayList<>();
        AutoCloseable subscription;
        private boolean done;

        Snapshot(List<Object[]> kept) {
            this.kept = kept;
        }

        @Override
        public ReplayPacketTap.FrameBytes borrowDecoderInput(Object buffer) {
            return new DecoderInput(buffer);
        }

        @Override
        public void beginSnapshot(Object channel) {}

        @Override
        public synchronized void login(Object channel, ReplayPacketTap.FrameBytes success) {
            add(ModernReplaySession.isLocal(channel) ? ModernReplaySession.LOGIN_LOCAL
                    : ModernReplaySession.LOGIN_REMOTE, success);
        }

        @Override
        public synchronized void registry(Object channel, ReplayPacketTap.FrameBytes bytes) {
            add(ModernReplaySession.REGISTRY, bytes);
        }

        @Override
        public synchronized void frame(Object channel, ReplayPacketTap.Phase phase, ReplayPacketTap.FrameBytes bytes,
                                       boolean join) {
            add(phase == ReplayPacketTap.Phase.CONFIGURATION ? ModernReplaySession.CONFIGURATION
                    : join ? ModernReplaySession.JOIN : ModernReplaySession.PLAY, bytes);
        }

        private void add(byte kind, ReplayPacketTap.FrameBytes bytes) {
            if (done) return;
            byte[] copy = new byte[bytes.readableBytes()];
            bytes.copyTo(copy);
            start.add(ModernReplaySession.frame(kind, copy));
        }

        @Override
        public synchronized void finishSnapshot(Object channel) {
            if (done) return;
            end();
            write(start, kept);
        }

        @Override
        public void abortSnapshot(Object channel, String reason) {
            failed(channel, reason);
        }

        @Override
        public synchronized void failed(Object channel, String reason) {
            if (done) return;
            end();
            LOG.accept("Rewind could not take the world's snapshot: " + reason);
        }

        @Override
        public void disconnected(Object channel) {
            failed(channel, "disconnected");
        }

        /** Live frames after the snapshot are the rolling window's, so the capture is let go. */
        private void end() {
            done = true;
            try {
                if (subscription != null) subscription.close();
            } catch (Exception ignored) {
                // The tap has already let the capture go.
            }
        }
    }
}

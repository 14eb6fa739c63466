/*
 * The Replay Mod: records the session the client plays into dataDirectory/replays/*.nrp, where the
 * Replay Viewer lists them, through one ReplayRecorder per connection.
 * On 1.8.9 the patched network managers hand each received packet to received (network thread):
 * packets the client's channel receives in PLAY are buffered in a JoinBuffer until the client has
 * a player, then the recorder starts from that buffer; when the buffer did not hold the join, the
 * world as it stands is written first by SnapshotSynthesizer. Each tick queues the player's pose
 * and state.
 * On the modern releases the adapter's ports feed the recorder: the world already joined through
 * ReplayWorldSnapshot (its snapshot into the recorder's SnapshotTransfer), else the next login
 * through ReplayCaptureSelection. Each modern frame is stored with one kind byte in front (see
 * ModernReplaySession), the join frame's kind being 0x01 as on 1.8.9.
 */
package neutron.core.module.mods.replaymod;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.replay.format.PoseSample;
import neutron.core.replay.modern.DecoderInput;
import neutron.core.replay.modern.ModernReplaySession;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.replay.spi.GameBridge;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

public final class ReplayModModule extends Module {
    private static final Consumer<String> LOG = line -> System.out.println("[Neutron] " + line);

    private final BoolSetting singleplayer = register(new BoolSetting("Record Singleplayer", true));
    private final BoolSetting multiplayer = register(new BoolSetting("Record Multiplayer", true));
    /** The 1.8.9 replay bridge; null on the modern releases. */
    private final GameBridge bridge;
    private JoinBuffer.Protocol protocol;
    /** 1.8.9: frames of the channel in PLAY before the recorder starts. */
    private JoinBuffer buffer;
    private ReplayRecorder recorder;
    /** 1.8.9: the recorded channel. */
    private Object source;
    private PlayerCapture capture;
    /** 1.8.9: whether each network manager seen is the client's side of its connection. */
    private final Map<Object, Boolean> sides = new WeakHashMap<>();
    /** Modern: the running capture. */
    private Capture modern;

    public ReplayModModule(GameAccess game) {
        super(game, "Replay Mod", "Records your sessions as replays.", Category.MISC);
        this.bridge = game.replayBridge();
    }

    private boolean local() {
        return game.isSingleplayer();
    }

    private boolean wanted(boolean local) {
        return local ? singleplayer.isOn() : multiplayer.isOn();
    }

    @Override
    protected void onEnable() {
        if (bridge == null || protocol != null) return;
        try {
            protocol = new JoinBuffer.Protocol(bridge);
        } catch (ReflectiveOperationException | RuntimeException unbound) {
            LOG.accept("Replay Mod could not bind the network: " + unbound);
        }
    }

    @Override
    protected synchronized void onDisable() {
        buffer = null;
        stop();
        if (modern != null) modern.close();
        modern = null;
    }

    private void stop() {
        if (recorder != null) recorder.stop();
        recorder = null;
        source = null;
        capture = null;
    }

    // 1.8.9

    /** A packet a patched network manager received on channel; runs on the network thread. */
    public synchronized void received(Object manager, Object channel, Object packet) {
        if (!isEnabled() || protocol == null || !sides.computeIfAbsent(manager, this::clientSide)) return;
        if (recorder != null) {
            if (channel != source) return;
            byte[] frame = bridge.encodePacket(packet);
            if (frame == null) recorder.drop();
            else recorder.packet(recorder.timestamp(), frame, local());
            return;
        }
        // A join starts a fresh buffer; otherwise a channel already in PLAY is buffered from here.
        if (protocol.joinPacket.isInstance(packet)
                || (buffer == null || buffer.source != channel) && protocol.play(channel)) {
            buffer = new JoinBuffer(channel);
        }
        if (buffer == null || buffer.source != channel) return;
        byte[] frame = bridge.encodePacket(packet);
        if (frame == null) buffer.skip();
        else buffer.add(frame);
    }

    /**
     * Whether the manager reads what a server sends: in singleplayer the integrated server's own
     * managers receive what the client sends, and the direction each was built for tells them apart.
     */
    private boolean clientSide(Object manager) {
        Class<?> directions = bridge.gameClass("PACKET_DIRECTION");
        for (Class<?> type = manager.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != directions || Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    return "CLIENTBOUND".equals(((Enum<?>) field.get(manager)).name());
                } catch (ReflectiveOperationException | RuntimeException unreadable) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onTick() {
        if (bridge != null) legacyTick();
        else modernTick();
    }

    private synchronized void legacyTick() {
        if (recorder != null && (recorder.result() != null || !protocol.isOpen(source))) stop();
        if (recorder == null && buffer != null && bridge.player() != null && bridge.world() != null
                && wanted(local())) {
            start();
        }
        if (recorder != null) sample();
    }

    private void start() {
        JoinBuffer start = buffer;
        buffer = null;
        recorder = new ReplayRecorder(bridge.dataDirectory().toPath().resolve("replays"), LOG, start);
        source = start.source;
        Object profile = bridge.gameProfile();
        recorder.meta(local() ? "" : game.serverAddress(), SnapshotSynthesizer.localWorldName(bridge),
                game.playerName(), uuid(profile));
        start.drain(recorder, local());
        if (recorder.sawJoin()) return;
        // Joined before the recording: the world as it stands comes first.
        Object player = bridge.player();
        SnapshotTransfer transfer = recorder.snapshot(pose(player));
        try {
            new SnapshotSynthesizer(bridge, player, transfer, recorder,
                    Mappings.detect(bridge.minecraft().getClass())).capture();
            transfer.complete();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            transfer.fail();
        } catch (Exception | LinkageError failed) {
            LOG.accept("Replay Mod snapshot failed: " + failed);
            transfer.fail();
        }
    }

    private String uuid(Object profile) {
        try {
            return profile == null ? null
                    : String.valueOf(profile.getClass().getMethod("getId").invoke(profile));
        } catch (ReflectiveOperationException | RuntimeException unnamed) {
            return null;
        }
    }

    private PoseSample pose(Object player) {
        double[] at = bridge.entityPos(player);
        return new PoseSample(at[0], at[1], at[2], bridge.entityYaw(player), bridge.entityPitch(player));
    }

    /** The player's pose and state, once a tick. */
    private void sample() {
        Object player = bridge.player();
        if (player == null) return;
        PoseSample pose = pose(player);
        long now = recorder.timestamp();
        recorder.pose(now, pose.x, pose.y, pose.z, pose.yaw, pose.pitch);
        try {
            if (capture == null || !capture.matches(player)) capture = new PlayerCapture(player, bridge);
            capture.record(recorder, now, player, pose);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            recorder.drop();
        }
    }

    // Modern releases

    private synchronized void modernTick() {
        if (modern != null && !modern.ended()) return;
        if (modern != null) modern.close();
        modern = null;
        ReplayPacketTap tap = game.feature(ReplayWorldSnapshot.class)
                .map(world -> world.currentWorld(singleplayer.isOn(), multiplayer.isOn())).orElse(null);
        if (tap == null) tap = game.feature(ReplayCaptureSelection.class)
                .map(selection -> selection.select(singleplayer.isOn(), multiplayer.isOn())).orElse(null);
        if (tap == null) return;
        Capture next = new Capture();
        try {
            next.subscription = tap.subscribe(next);
            modern = next;
        } catch (RuntimeException refused) {
            LOG.accept("Replay Mod could not capture: " + refused);
        }
    }

    private Path modernReplays() {
        return game.feature(RewindAccess.class)
                .orElseThrow(() -> new IllegalStateException("No game directory"))
                .gameDirectory().resolve("replays");
    }

    /** One modern connection's capture: the tap's frames into one recording. */
    private final class Capture implements ReplayWorldSnapshot.Sink {
        AutoCloseable subscription;
        private volatile ReplayRecorder recording;
        private SnapshotTransfer transfer;
        private volatile boolean ended;

        /** Unlocked, as the tap's thread may wait in the snapshot transfer while it holds the lock. */
        boolean ended() {
            ReplayRecorder current = recording;
            return ended || current != null && current.result() != null;
        }

        private void open(Object channel) {
            if (recording != null) return;
            recording = new ReplayRecorder(modernReplays(), LOG);
            boolean local = ModernReplaySession.isLocal(channel);
            recording.meta(local ? "" : game.serverAddress(), "", game.playerName(), null);
        }

        @Override
        public ReplayPacketTap.FrameBytes borrowDecoderInput(Object buffer) {
            return new DecoderInput(buffer);
        }

        @Override
        public synchronized void beginSnapshot(Object channel) {
            open(channel);
            PlayerState at = game.playerState();
            // The state carries no pitch, so the snapshot's camera starts level.
            transfer = recording.snapshot(new PoseSample(at.x, at.y, at.z, at.yaw, 0F));
        }

        @Override
        public synchronized void finishSnapshot(Object channel) {
            transfer.complete();
            transfer = null;
        }

        @Override
        public synchronized void abortSnapshot(Object channel, String reason) {
            LOG.accept("Replay Mod snapshot failed: " + reason);
            transfer.fail();
            end();
        }

        @Override
        public synchronized void login(Object channel, ReplayPacketTap.FrameBytes success) {
            open(channel);
            emit(ModernReplaySession.isLocal(channel)
                    ? ModernReplaySession.LOGIN_LOCAL : ModernReplaySession.LOGIN_REMOTE, success);
        }

        @Override
        public synchronized void frame(Object channel, ReplayPacketTap.Phase phase,
                                       ReplayPacketTap.FrameBytes bytes, boolean join) {
            emit(phase == ReplayPacketTap.Phase.CONFIGURATION ? ModernReplaySession.CONFIGURATION
                    : join ? ModernReplaySession.JOIN : ModernReplaySession.PLAY, bytes);
        }

        @Override
        public synchronized void registry(Object channel, ReplayPacketTap.FrameBytes bytes) {
            emit(ModernReplaySession.REGISTRY, bytes);
        }

        @Override
        public synchronized void failed(Object channel, String reason) {
            LOG.accept("Replay Mod capture failed: " + reason);
            end();
        }

        @Override
        public synchronized void disconnected(Object channel) {
            end();
        }

        /** The frame with its kind byte: into the snapshot while one is open, else recorded. */
        private void emit(byte kind, ReplayPacketTap.FrameBytes bytes) {
            if (recording == null || ended) return;
            int length = bytes.readableBytes();
            if (transfer == null && !recording.canCapturePacket(length + 1)) return;
            byte[] copy = new byte[length];
            bytes.copyTo(copy);
            byte[] frame = ModernReplaySession.frame(kind, copy);
            if (transfer == null) {
                recording.packet(recording.timestamp(), frame, false);
                return;
            }
            try {
                transfer.add(frame);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                transfer.fail();
            } catch (IllegalArgumentException | CancellationException refused) {
                transfer.fail();
            }
        }

        private void end() {
            ended = true;
            if (transfer != null) transfer.fail();
            transfer = null;
            if (recording != null) recording.stop();
        }

        synchronized void close() {
            end();
            try {
                subscription.close();
            } catch (Exception ignored) {
                // The tap has already let the capture go.
            }
        }
    }
}

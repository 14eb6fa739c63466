/*
 * Rewind: keeps the last seconds of the play frames the client received on its connection, through
 * the adapter's RewindAccess, and on its key writes them with a ReplayWriter into the game
 * directory's replays folder, where the Replay Viewer lists them. The window starts again whenever
 * the client leaves its world or changes connection. Frames come from the network thread and are
 * copied, as they are only valid during the call; each is stored as a modern play frame
 * (ModernReplaySession) with its delay from the first one kept.
 */
package neutron.core.module.mods.replaymod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.replay.modern.ModernReplaySession;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.port.ReplayPacketTap;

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

    /** Writes the frames kept so far, which stay kept; the file is named by its start. */
    synchronized void save() {
        if (frames.isEmpty()) {
            LOG.accept("Rewind has nothing to save");
            return;
        }
        long first = (Long) frames.peekFirst()[0];
        long start = System.currentTimeMillis() - (System.nanoTime() - first) / 1_000_000L;
        Path file = access.gameDirectory().resolve("replays")
                .resolve("rewind-" + Instant.ofEpochMilli(start).toString().replace(':', '-') + ".nrp");
        try {
            Files.createDirectories(file.getParent());
            try (ReplayWriter writer = new ReplayWriter(Files.newOutputStream(file), start)) {
                for (Object[] frame : frames) writer.writePacket((Long) frame[0] - first, (byte[]) frame[1]);
                writer.finish(0L);
            }
            LOG.accept("Rewind saved " + file);
        } catch (IOException | RuntimeException failed) {
            LOG.accept("Rewind could not save " + file + ": " + failed);
        }
    }
}

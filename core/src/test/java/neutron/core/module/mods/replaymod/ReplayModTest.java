package neutron.core.module.mods.replaymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import neutron.core.adapter.session.PortSession;
import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.replay.camera.CameraHost;
import neutron.core.replay.camera.CameraMode;
import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.format.NrpWriter;
import neutron.core.replay.format.ReplayEntry;
import neutron.core.replay.format.ReplayReader;
import neutron.core.replay.format.ReplayRecord;
import neutron.core.replay.modern.ModernCamera;
import neutron.core.replay.modern.ModernReplaySession;
import neutron.core.replay.playback.DefaultReplayPlayer;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.core.replay.spi.ReplaySession;
import neutron.spi.Frame;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.ReplayCamera;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayPacketTap.FrameBytes;
import neutron.spi.port.ReplayPacketTap.Phase;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.ReplayWorldSnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayModTest {
    @TempDir Path dir;
    private final Map<Class<?>, Object> ports = new HashMap<>();
    private final List<String> played = new ArrayList<>();
    private final Object channel = new Object();
    private ReplayPacketTap.Sink sink;
    private Consumer<FrameBytes> observer;

    /** A modern session's GameAccess serving the test's ports. */
    private final GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
            new Class<?>[] {GameAccess.class}, (proxy, method, args) -> switch (method.getName()) {
                case "feature" -> Optional.ofNullable(ports.get((Class<?>) args[0]));
                case "serverAddress" -> "play.example";
                case "playerName" -> "Tester";
                case "playerState" -> new PlayerState(1, 64, 2, 90F, false, "plains");
                case "openReplayScreen" -> null;
                default -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                        : method.getReturnType() == boolean.class ? false : null;
            });

    ReplayModTest() {
        ports.put(ReplayCaptureSelection.class, (ReplayCaptureSelection) (singleplayer, multiplayer) -> tap -> {
            sink = tap;
            return () -> sink = null;
        });
        ports.put(RewindAccess.class, new RewindAccess() {
            @Override public Object world() { return "world"; }
            @Override public Object connection() { return channel; }
            @Override public Path gameDirectory() { return dir; }
            @Override public void observe(Object connection, Consumer<FrameBytes> frames) { observer = frames; }
        });
        ports.put(ReplayPlayback.class, Proxy.newProxyInstance(ReplayPlayback.class.getClassLoader(),
                new Class<?>[] {ReplayPlayback.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args)
                        call.append(' ').append(arg instanceof byte[] ? new String((byte[]) arg)
                                : arg instanceof ReplayCamera.Pose pose ? pose.x + "," + pose.yaw + "," + pose.fov
                                : arg);
                    played.add(call.toString());
                    return null;
                }));
    }

    private static FrameBytes bytes(String text) {
        return FrameBytes.encoded(text.getBytes());
    }

    private Path awaitReplay() throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Stream<Path> files = Files.list(dir.resolve("replays"))) {
                Optional<Path> saved = files.filter(file -> file.toString().endsWith(".nrp")).findFirst();
                if (saved.isPresent()) return saved.get();
            } catch (IOException notYet) {
                // The writer has not made the folder yet.
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No replay written");
    }

    /** A stored frame's bytes after its kind. */
    private static String text(byte[] frame) {
        return new String(frame, 1, frame.length - 1);
    }

    private static List<String> frames(Path file) throws IOException {
        List<String> frames = new ArrayList<>();
        try (ReplayReader reader = new ReplayReader(file)) {
            for (ReplayRecord record; (record = reader.next()) != null; )
                if (record.tag == 1) frames.add(record.frame()[0] + ":" + text(record.frame()));
        }
        return frames;
    }

    /** A modern session recorded from the tap's frames, listed by the viewer and played back through the port. */
    @Test
    void recordsTheTapsFramesAndPlaysThemBackThroughThePort() throws Exception {
        ReplayModModule module = new ReplayModModule(game);
        module.setEnabled(true);
        module.onTick();
        sink.login(channel, bytes("login"));
        sink.registry(channel, bytes("registries"));
        sink.frame(channel, Phase.CONFIGURATION, bytes("finish"), false);
        sink.frame(channel, Phase.PLAY, bytes("join"), true);
        sink.frame(channel, Phase.PLAY, bytes("chunk"), false);
        sink.disconnected(channel);
        Path file = awaitReplay();

        assertEquals(List.of("2:login", "6:registries", "4:finish", "1:join", "5:chunk"), frames(file));
        try (ReplayReader reader = new ReplayReader(file)) {
            assertEquals("play.example", reader.meta().properties.get("server"));
            assertTrue(reader.meta().complete);
        }
        ReplayViewerModule viewer = new ReplayViewerModule(game, () -> null);
        List<ReplayEntry> listed = viewer.listReplays();
        assertEquals(1, listed.size());
        assertEquals(file, listed.get(0).file);

        DefaultReplayPlayer player = new DefaultReplayPlayer();
        ReplayReader reader = new ReplayReader(file);
        player.open(reader, new ModernReplaySession((ReplayPlayback) ports.get(ReplayPlayback.class)), null);
        player.seekTo(player.durationNanos());
        player.close();
        assertEquals(List.of("start login true", "hold true", "registry registries", "frame CONFIGURATION finish",
                "frame PLAY join", "frame PLAY chunk", "stop"), played);
    }

    /** Enabled in a world already joined, the recording starts with the adapter's snapshot of it. */
    @Test
    void startsFromTheSnapshotOfTheWorldAlreadyJoined() throws Exception {
        ports.put(ReplayWorldSnapshot.class, (ReplayWorldSnapshot) (singleplayer, multiplayer) -> tap -> {
            sink = tap;
            return () -> sink = null;
        });
        ReplayModModule module = new ReplayModModule(game);
        module.setEnabled(true);
        module.onTick();
        ReplayWorldSnapshot.Sink world = (ReplayWorldSnapshot.Sink) sink;
        world.beginSnapshot(channel);
        world.login(channel, bytes("login"));
        world.frame(channel, Phase.PLAY, bytes("join"), true);
        world.finishSnapshot(channel);
        world.frame(channel, Phase.PLAY, bytes("move"), false);
        world.disconnected(channel);
        Path file = awaitReplay();

        List<String> snapshot = new ArrayList<>();
        try (ReplayReader reader = new ReplayReader(file)) {
            for (ReplayRecord record; (record = reader.next()) != null; )
                if (record.tag == 4) for (byte[] frame : record.snapshot().frames) snapshot.add(text(frame));
        }
        assertEquals(List.of("login", "join"), snapshot);
        assertEquals(List.of("5:move"), frames(file));
    }

    /** A damaged recording and one cut off in its header are refused, and the viewer leaves them out. */
    @Test
    void refusesDamagedAndTruncatedRecordings() throws Exception {
        ReplayModModule module = new ReplayModModule(game);
        module.setEnabled(true);
        module.onTick();
        sink.login(channel, bytes("login"));
        sink.disconnected(channel);
        Path good = awaitReplay();
        byte[] content = Files.readAllBytes(good);
        byte[] damaged = content.clone();
        // The first record's tag follows the 16-byte header.
        damaged[16] = 0x7F;
        Path broken = Files.write(dir.resolve("replays/damaged.nrp"), damaged);
        Path cut = Files.write(dir.resolve("replays/cut.nrp"), java.util.Arrays.copyOf(content, 10));

        assertThrows(IOException.class, () -> new ReplayReader(broken));
        assertThrows(IOException.class, () -> new ReplayReader(cut));
        List<ReplayEntry> listed = new ReplayViewerModule(game, () -> null).listReplays();
        assertEquals(List.of(good), listed.stream().map(entry -> entry.file).toList());
    }

    /**
     * Rewind keeps the observed connection's frames and on its key saves them behind the world's
     * snapshot, so the file plays back through the port as a recording does.
     */
    @Test
    void rewindSavesTheFramesItKeptBehindTheWorldsSnapshot() throws Exception {
        ports.put(ReplayWorldSnapshot.class, (ReplayWorldSnapshot) (singleplayer, multiplayer) -> tap -> {
            sink = tap;
            return () -> sink = null;
        });
        RewindModule rewind = new RewindModule(game, (RewindAccess) ports.get(RewindAccess.class));
        rewind.setEnabled(true);
        rewind.<KeybindSetting>getSetting("Save Rewind").set(44);
        rewind.onTick();
        observer.accept(bytes("move"));
        observer.accept(bytes("chunk"));
        rewind.onKeyPressed(44);
        ReplayWorldSnapshot.Sink world = (ReplayWorldSnapshot.Sink) sink;
        world.beginSnapshot(channel);
        world.login(channel, bytes("login"));
        world.registry(channel, bytes("registries"));
        world.frame(channel, Phase.CONFIGURATION, bytes("finish"), false);
        world.frame(channel, Phase.PLAY, bytes("join"), true);
        world.finishSnapshot(channel);
        world.frame(channel, Phase.PLAY, bytes("live"), false);

        Path file = awaitReplay();
        assertEquals(null, sink);
        assertEquals(List.of("2:login", "6:registries", "4:finish", "1:join", "5:move", "5:chunk"), frames(file));
        DefaultReplayPlayer player = new DefaultReplayPlayer();
        player.open(new ReplayReader(file), new ModernReplaySession((ReplayPlayback) ports.get(ReplayPlayback.class)), null);
        player.seekTo(player.durationNanos());
        player.close();
        assertEquals(List.of("start login true", "hold true", "registry registries", "frame CONFIGURATION finish",
                "frame PLAY join", "frame PLAY move", "frame PLAY chunk", "stop"), played);
    }

    /** On a modern release the keyframed camera moves through the playback port along its path. */
    @Test
    void keyframedCameraMovesAlongThePathThroughThePort() {
        CameraPath path = new ReplayEdit().cameraPath();
        path.add(new CameraKeyframe(0L, 0, 64, 0, 0F, 0F, 70F));
        path.add(new CameraKeyframe(1_000_000_000L, 10, 64, 0, 90F, 0F, 70F));
        ModernCamera camera = new ModernCamera(new CameraHost() {
            @Override public Object cameraCarrier() { return null; }
            @Override public ReplaySession session() { return null; }
            @Override public ReplayPlayer replay() { return null; }
            @Override public CameraPath path() { return path; }
            @Override public float gameFov() { return 70F; }
            @Override public void setGameFov(float fovDegrees) {}
        }, (ReplayPlayback) ports.get(ReplayPlayback.class));
        camera.applyAt(500_000_000L);
        camera.setMode(CameraMode.PATH);
        camera.applyAt(500_000_000L);
        assertEquals(List.of("apply 5.0,45.0,70.0"), played);
    }

    /** A 1920x1080 frame at GUI scale 2. */
    private static final Frame FRAME = new Frame() {
        @Override public int pixelWidth() { return 1920; }
        @Override public int pixelHeight() { return 1080; }
        @Override public int guiWidth() { return 960; }
        @Override public int guiHeight() { return 540; }
    };

    /**
     * While a replay screen is current the session hands its host the pointer of each frame, the
     * buttons and the wheel, in GUI units; none of it comes through LWJGL 2's mouse.
     */
    @Test
    void theReplayScreenTakesTheSessionsPointerButtonsAndWheel() {
        PortSession modern = new PortSession();
        modern.parts.put(ScreenFactory.class, modern.screens);
        modern.open(dir);
        List<String> got = new ArrayList<>();
        modern.session.openReplayScreen(new ReplayScreenHost() {
            @Override public void drawScreen(int x, int y, int width, int height, float partialTicks) { got.add("draw " + x + "," + y); }
            @Override public void mouseClicked(int x, int y, int button) { got.add("press " + x + "," + y); }
            @Override public void mouseReleased(int x, int y, int button) { got.add("release " + x + "," + y); }
            @Override public void mouseInput(int width, int height) { got.add("LWJGL 2"); }
            @Override public void mouseMoved(int x, int y, int wheel) { got.add("move " + x + "," + y + " " + wheel); }
            @Override public boolean keyTyped(char keyChar, int keyCode) { return false; }
            @Override public void screenClosed() {}
        });
        modern.session.screen(ScreenKind.REPLAY, FRAME, 200, 100);
        modern.session.pointer(200, 100, 0, true);
        modern.session.screen(ScreenKind.REPLAY, FRAME, 600, 100);
        modern.session.pointer(600, 100, 0, false);
        modern.session.scroll(600, 100, -2.0);
        assertEquals(List.of("move 100,50 0", "draw 100,50", "press 100,50", "move 300,50 0", "draw 300,50",
                "release 300,50", "move 300,50 -1"), got);
    }

    /**
     * On a modern release the viewer's Tab list shows the playback's players, one without a name by
     * its id; a click on one has the port follow it, H hides the game's HUD through the port, and
     * leaving spectate and then the path gives the view back each time.
     */
    @Test
    void spectatingInAModernReplayFollowsAPlayerThroughThePort() throws Exception {
        UUID alex = UUID.randomUUID(), steve = UUID.randomUUID();
        Map<UUID, String> players = new LinkedHashMap<>(Map.of(alex, ""));
        players.put(steve, "Steve");
        PortSession modern = new PortSession();
        modern.parts.put(ScreenFactory.class, modern.screens);
        modern.ports.put(ReplayPlayback.class, Proxy.newProxyInstance(ReplayPlayback.class.getClassLoader(),
                new Class<?>[] {ReplayPlayback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("players")) return players;
                    if (args != null && (method.getName().equals("follow") || method.getName().equals("hideHud")))
                        played.add(method.getName() + " " + args[0]);
                    if (method.getName().equals("restore")) played.add("restore");
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        ReplayViewerModule viewer = (ReplayViewerModule) modern.open(dir).get("Replay Viewer");
        Path file = dir.resolve("match.nrp");
        try (NrpWriter writer = new NrpWriter(Files.newOutputStream(file), 0)) {
            writer.writeMeta(Map.of());
            writer.writePacket(0, ModernReplaySession.frame(ModernReplaySession.LOGIN_REMOTE, "login".getBytes()));
            writer.finish(0);
        }
        viewer.openReplay(file);
        modern.session.key(15, true, false); // Tab
        modern.session.screen(ScreenKind.REPLAY, FRAME, 0, 0);
        // The list sits 230 px from the right edge, 10 px down, under a 34 px header with 24 px rows.
        modern.session.pointer(1700, 10 + 34 + 24 + 12, 0, true);
        modern.session.pointer(1700, 10 + 34 + 24 + 12, 0, false);
        modern.session.tick();
        modern.session.key(35, true, false); // H
        modern.session.key(46, true, false); // C: from spectating to the path
        modern.session.key(46, true, false); // C: from the path to free flight
        assertEquals(List.of("follow " + steve, "hideHud true", "restore", "restore"), played);
    }
}

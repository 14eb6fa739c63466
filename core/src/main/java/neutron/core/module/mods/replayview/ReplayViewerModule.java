/*
 * The replay viewer. Its Replay Center lists the .nrp recordings in the game directory's replays
 * folder and opens one, while no world is loaded, into a replay session where the recording plays
 * under an editable timeline (EditorPlayback) with a free, spectating or keyframed camera.
 * Everything shows on the game's replay screen: the center or the export dialog while one is
 * shown, otherwise the timeline HUD of the open replay. On the HUD screen Escape closes the screen
 * so the camera can fly, with the HUD then drawn among the game HUD, Space pauses, Tab lists the
 * players to spectate, C cycles the camera mode, H hides the HUD and X leaves the replay; the
 * center key brings the screen back. A recording armed from the center opens once the game has
 * no world. Exports render one frame per tick through ExportPipeline into FFmpeg or a PNG
 * sequence, opening their recording first when it is not the open one; their options are this
 * module's settings. On 1.8.9 all of it reaches the game through the replay bridge, and the world
 * pass has the open replay's camera path drawn (PathRenderer); on the modern releases the
 * recording plays through the adapter's ReplayPlayback (ModernReplaySession, which lists the
 * players to spectate, with the keyframed and following camera in ModernCamera, the export's
 * frames from its projection in ModernFrameCapture), H hides the game's HUD with the timeline, and
 * the session's GameAccess shows the replay screen and hands it the pointer and wheel.
 */
package neutron.core.module.mods.replayview;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import neutron.core.game.GameAccess;
import neutron.core.game.ReplayGameBridge;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.replay.camera.CameraController;
import neutron.core.replay.camera.CameraHost;
import neutron.core.replay.camera.SpectateController;
import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.edit.Interpolation;
import neutron.core.replay.edit.Marker;
import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.render.PathRenderer;
import neutron.core.replay.export.ExportPipeline;
import neutron.core.replay.export.ExportProgressListener;
import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.export.FrameCapture;
import neutron.core.replay.feature.ReplayDecisions;
import neutron.core.replay.format.ReplayEntry;
import neutron.core.replay.format.ReplayMeta;
import neutron.core.replay.format.ReplayReader;
import neutron.core.replay.modern.ModernCamera;
import neutron.core.replay.modern.ModernFrameCapture;
import neutron.core.replay.modern.ModernReplaySession;
import neutron.core.replay.playback.DefaultReplayPlayer;
import neutron.core.replay.playback.PlaybackListener;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.replay.session.LocalReplaySession;
import neutron.core.replay.spi.GameBridge;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.core.replay.spi.ReplaySession;
import neutron.core.replay.ui.ExportDialog;
import neutron.core.replay.ui.PlayerListOverlay;
import neutron.core.replay.ui.ReplayCenter;
import neutron.core.replay.ui.ReplayCenterActions;
import neutron.core.replay.ui.ReplayHud;
import neutron.core.replay.ui.ReplayHudActions;
import neutron.core.replay.ui.Screen;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.port.ReplayPlayback;

import org.lwjgl.input.Mouse;

/** Replay Center, replay playback with its timeline HUD, and video export. */
public final class ReplayViewerModule extends Module
        implements ReplayScreenHost, ReplayCenterActions, ExportDialog.ExportActions {
    // LWJGL key codes of the HUD screen's keys.
    private static final int ESCAPE = 1, TAB = 15, H = 35, X = 45, C = 46, SPACE = 57;
    private static final String[] FORMATS = { "H.264 / MP4", "PNG sequence" };

    public final KeybindSetting openCenterKey = register(new KeybindSetting("Open Replay Center", 0, true));
    private final NumberSetting exportWidth = register(new NumberSetting("Export Width", 16, 7680, 1, 1920));
    private final NumberSetting exportHeight = register(new NumberSetting("Export Height", 16, 4320, 1, 1080));
    private final NumberSetting exportFps = register(new NumberSetting("Export Frame Rate", 1, 240, 1, 60));
    private final ModeSetting exportFormat = register(new ModeSetting("Export Format", FORMATS, FORMATS[0]));
    /** Empty for the default directory, the replays folder's exports. */
    private final StringSetting exportDirectory = register(new StringSetting("Export Directory", "", 1024));
    /** Empty for ExportSinks.DEFAULT_COMMAND. */
    private final StringSetting ffmpegCommand = register(new StringSetting("FFmpeg Command", "", 1024));

    private final GameBridge bridge;
    private final Supplier<Renderer> renderer;
    private final ExportPipeline exporter = new ExportPipeline();
    private final PathRenderer path = new PathRenderer();
    private MenuStyle style = new MenuStyle();
    private Runnable save = () -> {};

    /** The open replay, or null. */
    private Viewing viewing;
    /** A closed recording whose session failed to close; its tick retries the close. */
    private DefaultReplayPlayer closing;
    /** The center or export dialog on the replay screen; null shows the open replay's HUD. */
    private Screen screen;
    private ReplayCenter center;
    private Path exportFile;
    private Path armed;
    private boolean hudHidden;
    /** Mouse button held on the HUD screen, for drags; -1 for none. */
    private int held = -1;
    /** Shown once by the center when it opens next; empty for none. */
    private String notice = "";
    private String exportStatus;

    /** renderer gives the menu's renderer, which draws the replay screen. */
    public ReplayViewerModule(GameAccess game, Supplier<Renderer> renderer) {
        super(game, "Replay Viewer", "Plays, edits and exports recorded replays.", Category.MISC, true);
        this.bridge = game.replayBridge();
        this.renderer = renderer;
        if (bridge != null) bridge.setReplayScreenHost(this);
    }

    /** The menu's look for the replay screens, and how to save changed settings. */
    public void setMenuPreferences(MenuStyle style, Runnable save) {
        this.style = style;
        this.save = save;
    }

    /** Shows the Replay Center on the replay screen. */
    public void openReplayCenter() {
        showCenter();
        if (!screenOpen()) openScreen();
    }

    private void showCenter() {
        if (center == null) center = new ReplayCenter(this, style);
        center.onOpen();
        screen = center;
    }

    /** On the modern releases the game directory comes with the adapter's RewindAccess. */
    private Path replays() {
        Path data = bridge != null ? bridge.dataDirectory().toPath() : game.feature(RewindAccess.class)
                .orElseThrow(() -> new IllegalStateException("No game directory")).gameDirectory();
        return data.resolve("replays");
    }

    // The replay screen and the game: the 1.8.9 replay bridge, else the session's GameAccess.

    private boolean screenOpen() {
        return bridge != null ? bridge.isReplayScreenOpen() : game.isReplayScreenOpen();
    }

    private void openScreen() {
        if (bridge != null) bridge.openReplayScreen();
        else game.openReplayScreen(this);
    }

    private void closeScreen() {
        if (bridge != null) bridge.closeScreen();
        else game.closeScreen();
    }

    private boolean inWorld() {
        return bridge != null ? bridge.isInWorld() : game.isInWorld();
    }

    private int[] framebufferSize() {
        return bridge != null ? bridge.framebufferSize() : game.framebufferSize();
    }

    /** The field of view: on the modern releases the playback camera's. */
    private float fov() {
        if (bridge != null) return bridge.fov();
        try {
            return playback().pose().fov;
        } catch (Exception unavailable) {
            throw new IllegalStateException(reason(unavailable), unavailable);
        }
    }

    private ReplayPlayback playback() {
        return game.feature(ReplayPlayback.class)
                .orElseThrow(() -> new IllegalStateException("No replay playback on this release"));
    }

    // Ticking and the HUD

    @Override
    public void onTick() {
        if (closing != null) {
            closing.tick();
            if (!closing.hasPendingExit()) closing = null;
        }
        if (armed != null && !inWorld()) openArmed();
        if (viewing == null) return;
        if (viewing.player.state() == ReplayPlayer.State.CLOSED) {
            // The recording failed and closed its session; the listener has left the reason.
            closeViewing();
            showCenter();
            return;
        }
        if (exporter.isRunning()) {
            exporter.tick();
        } else {
            viewing.player.tick();
            viewing.spectate.tick();
            viewing.camera.tick(0F);
        }
        if (bridge instanceof ReplayGameBridge) ((ReplayGameBridge) bridge).endTick();
    }

    private void openArmed() {
        Path file = armed;
        armed = null;
        try {
            openReplay(file);
        } catch (RuntimeException failure) {
            notice = "Armed replay failed: " + reason(failure);
        }
    }

    @Override
    public void onRenderHud(Renderer r, int width, int height, float partialTicks) {
        // While the replay screen is open it draws the HUD itself.
        if (viewing != null && !hudHidden && !screenOpen())
            viewing.hud.render(r, width, height, partialTicks);
    }

    /** The 1.8.9 world pass: the open replay's camera path, relative to the render origin. */
    public void renderWorld(double originX, double originY, double originZ) {
        if (viewing == null || hudHidden) return;
        path.rebuild(viewing.edit.cameraPath(), viewing.edit.interpolation(), PathRenderer.DEFAULT_DETAIL);
        path.draw(originX, originY, originZ);
    }

    @Override
    protected void onDisable() {
        armed = null;
        if (viewing != null) closeViewing();
    }

    // Opening and leaving a replay

    @Override
    public void openReplay(Path file) {
        if (!isEnabled()) throw new IllegalStateException("Replay Viewer is turned off");
        if (viewing != null) closeViewing();
        if (closing != null) throw new IllegalStateException("The previous replay is still closing");
        ReplayReader reader;
        try {
            reader = new ReplayReader(file);
        } catch (IOException failure) {
            throw new IllegalStateException(reason(failure), failure);
        }
        ReplaySession session;
        try {
            session = bridge != null ? new LocalReplaySession(bridge) : new ModernReplaySession(playback());
        } catch (Exception failure) {
            try { reader.close(); } catch (IOException cleanup) { failure.addSuppressed(cleanup); }
            throw failure instanceof RuntimeException ? (RuntimeException) failure
                    : new IllegalStateException(reason(failure), failure);
        }
        Viewing next = new Viewing(file, session);
        try {
            // A failed open closes the session and the reader itself.
            next.player.open(reader, session, next);
        } catch (IOException failure) {
            throw new IllegalStateException(reason(failure), failure);
        }
        viewing = next;
        screen = null;
        // Entering the world replaced the screen, so the replay screen comes back with the HUD.
        openScreen();
    }

    /** Arms the recording to open once the game has left its world. */
    @Override
    public void armReplay(Path file) {
        if (!inWorld()) throw new IllegalStateException("Not connected; open it instead");
        armed = file;
        closeScreen();
    }

    private void exitReplay() {
        if (viewing == null) return;
        closeViewing();
        // Leaving the session restored the screen it was opened from.
        showCenter();
        if (!screenOpen()) openScreen();
    }

    private void closeViewing() {
        Viewing old = viewing;
        viewing = null;
        held = -1;
        if (exporter.isRunning()) exporter.cancel();
        try {
            old.camera.close();
        } finally {
            old.player.close();
            if (old.recording.hasPendingExit()) closing = old.recording;
        }
    }

    // Replay Center

    @Override
    public void refresh() {
        try {
            Files.createDirectories(replays());
        } catch (IOException failure) {
            throw new IllegalStateException(reason(failure), failure);
        }
    }

    /** Newest first; files that are not readable recordings are left out. */
    @Override
    public List<ReplayEntry> listReplays() throws IOException {
        List<ReplayEntry> entries = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(replays(), "*.nrp")) {
            for (Path file : files) {
                try (ReplayReader reader = new ReplayReader(file)) {
                    entries.add(new ReplayEntry(file, reader.meta(), Files.size(file)));
                } catch (IOException unreadable) {
                    // Not a recording, or not one this version reads.
                }
            }
        }
        entries.sort(Comparator.comparingLong((ReplayEntry entry) -> entry.startEpochMillis).reversed());
        return entries;
    }

    @Override
    public ReplayMeta metaOf(Path file) throws IOException {
        try (ReplayReader reader = new ReplayReader(file)) {
            return reader.meta();
        }
    }

    /** Keeps the .nrp extension; an existing file of the new name is not replaced. */
    @Override
    public Path renameReplay(Path file, String newName) throws IOException {
        return Files.move(file, file.resolveSibling(newName.endsWith(".nrp") ? newName : newName + ".nrp"));
    }

    @Override
    public void deleteReplay(Path file) throws IOException {
        Files.delete(file);
    }

    @Override
    public String replayNotice() {
        String shown = notice;
        notice = "";
        return shown;
    }

    @Override
    public String playerName() {
        return game.playerName();
    }

    // Export

    @Override
    public void openExportDialog(Path file) {
        exportFile = file;
        exportStatus = null;
        screen = new ExportDialog(this, style);
    }

    @Override
    public Path replayFile() {
        return exportFile;
    }

    @Override
    public ExportSettings settings() {
        ExportSettings settings = new ExportSettings();
        settings.width = (int) exportWidth.getDouble();
        settings.height = (int) exportHeight.getDouble();
        settings.fps = (int) exportFps.getDouble();
        settings.codec = FORMATS[1].equals(exportFormat.get())
                ? ExportSettings.Codec.PNG_SEQUENCE : ExportSettings.Codec.H264_MP4;
        settings.outputDirectory = exportDirectory.get().isEmpty() ? null : exportDirectory.get();
        settings.ffmpegTemplate = ffmpegCommand.get().isEmpty() ? null : ffmpegCommand.get();
        return settings;
    }

    @Override
    public void applySettings(ExportSettings settings) {
        exportWidth.set((double) settings.width);
        exportHeight.set((double) settings.height);
        exportFps.set((double) settings.fps);
        exportFormat.set(FORMATS[settings.codec == ExportSettings.Codec.PNG_SEQUENCE ? 1 : 0]);
        exportDirectory.set(settings.outputDirectory == null ? "" : settings.outputDirectory);
        ffmpegCommand.set(settings.ffmpegTemplate == null ? "" : settings.ffmpegTemplate);
        save.run();
    }

    /**
     * The dialog shows an IllegalArgumentException's message, so every failure to start comes out
     * as one.
     */
    @Override
    public void startExport() {
        try {
            Screen dialog = screen;
            if (viewing == null || !viewing.file.equals(exportFile)) {
                openReplay(exportFile);
                screen = dialog;
            }
            ExportSettings settings = settings();
            Path directory = settings.outputDirectory == null
                    ? replays().resolve("exports") : Paths.get(settings.outputDirectory);
            Files.createDirectories(directory);
            String name = exportFile.getFileName().toString().replaceFirst("\\.nrp$", "") + "-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            Path output = directory.resolve(settings.codec == ExportSettings.Codec.PNG_SEQUENCE ? name : name + ".mp4");
            viewing.player.pause();
            exporter.setTimeline(viewing);
            exportStatus = "Starting";
            exporter.start(settings, output, viewing.recording,
                    bridge != null ? new FrameCapture(bridge) : new ModernFrameCapture(playback()),
                    ExportSinks.forCodec(settings.codec), viewing);
        } catch (IOException | RuntimeException failure) {
            throw new IllegalArgumentException(reason(failure), failure);
        }
    }

    @Override
    public void cancelExport() {
        exporter.cancel();
    }

    @Override
    public boolean isExportRunning() {
        return exporter.isRunning();
    }

    @Override
    public String exportStatus() {
        return exportStatus;
    }

    // Replay screen

    @Override
    public void drawScreen(int mouseX, int mouseY, int scaledW, int scaledH, float partialTicks) {
        int[] size = framebufferSize();
        if (size[0] <= 0 || size[1] <= 0 || scaledW <= 0 || scaledH <= 0) return;
        if (screen == null && viewing == null) showCenter();
        int mx = mouseX * size[0] / scaledW, my = mouseY * size[1] / scaledH;
        Renderer r = renderer.get();
        r.begin(size[0], size[1]);
        try {
            if (screen != null) {
                screen.render(r, mx, my, size[0], size[1], partialTicks);
            } else {
                if (!hudHidden) viewing.hud.render(r, size[0], size[1], partialTicks);
                viewing.players.layout(size[0] - 230, 10, 220, Math.min(300, size[1] - 20));
                viewing.players.render(r, mx, my, partialTicks);
            }
        } finally {
            r.end();
        }
    }

    /** Framebuffer pixels for a position in scaled GUI units. */
    private int[] pixels(int x, int y) {
        int[] size = framebufferSize(), scaled = bridge != null ? bridge.scaledSize() : game.scaledSize();
        return new int[] { x * size[0] / Math.max(1, scaled[0]), y * size[1] / Math.max(1, scaled[1]) };
    }

    @Override
    public void mouseClicked(int x, int y, int button) {
        int[] at = pixels(x, y);
        if (screen != null) {
            screen.mouseClicked(at[0], at[1], button);
            return;
        }
        if (viewing == null) return;
        held = button;
        if (!viewing.players.mouseClicked(at[0], at[1], button) && !hudHidden)
            viewing.hud.mouseClicked(at[0], at[1], button);
    }

    @Override
    public void mouseReleased(int x, int y, int button) {
        held = -1;
        int[] at = pixels(x, y);
        if (screen == null && viewing != null) viewing.hud.mouseReleased(at[0], at[1], button);
    }

    /** Takes the wheel, and on the HUD the drags, from the current mouse event. */
    @Override
    public void mouseInput(int width, int height) {
        int[] size = framebufferSize();
        pointer(Mouse.getEventX(), size[1] - Mouse.getEventY() - 1, Mouse.getEventDWheel(),
                Mouse.getEventButton() == -1 && held >= 0 && Mouse.isButtonDown(held));
    }

    /** The modern session's pointer: a held button drags on the HUD. */
    @Override
    public void mouseMoved(int x, int y, int wheel) {
        int[] at = pixels(x, y);
        pointer(at[0], at[1], wheel, held >= 0);
    }

    /** The wheel, and on the HUD a drag, at x, y in framebuffer pixels. */
    private void pointer(int x, int y, int wheel, boolean drag) {
        if (screen != null) {
            if (wheel != 0) screen.mouseScrolled(x, y, wheel);
            return;
        }
        if (viewing == null) return;
        if (wheel != 0 && !viewing.players.mouseScrolled(x, y, wheel)) viewing.hud.mouseScrolled(x, y, wheel);
        if (drag) viewing.hud.mouseDragged(x, y, held);
    }

    /** True when the key closed what was shown. */
    @Override
    public boolean keyTyped(char keyChar, int keyCode) {
        if (screen != null) {
            if (!screen.keyTyped(keyChar, keyCode)) return false;
            // The export dialog goes back to the center, the center to the replay or the game.
            if (screen != center) showCenter();
            else if (viewing != null) screen = null;
            else closeScreen();
            return true;
        }
        if (viewing == null) return false;
        switch (keyCode) {
            case ESCAPE -> closeScreen();
            case SPACE -> viewing.togglePause();
            case TAB -> viewing.players.visible = !viewing.players.visible;
            case C -> viewing.camera.cycleMode();
            case H -> hideHud(!hudHidden);
            case X -> exitReplay();
            default -> { return viewing.hud.keyTyped(keyChar, keyCode); }
        }
        return keyCode == ESCAPE || keyCode == X;
    }

    @Override
    public void screenClosed() {
        held = -1;
    }

    /** The timeline HUD, and on the modern releases the game's HUD with it through the playback. */
    private void hideHud(boolean hidden) {
        hudHidden = hidden;
        if (bridge != null) return;
        try {
            playback().hideHud(hidden);
        } catch (Exception unavailable) {
            throw new IllegalStateException(reason(unavailable), unavailable);
        }
    }

    private static String reason(Exception failure) {
        String message = failure.getMessage();
        return message == null || message.isEmpty() ? failure.getClass().getSimpleName() : message;
    }

    /**
     * One open replay: the recording under the editor timeline, the camera with its spectate
     * picker and the HUD. It also answers the HUD, the camera, the player's failures and the
     * export's timeline and progress.
     */
    private final class Viewing implements ReplayHudActions, CameraHost, PlaybackListener,
            ExportPipeline.Timeline, ExportProgressListener {
        final Path file;
        final ReplaySession session;
        final DefaultReplayPlayer recording = new DefaultReplayPlayer();
        final ReplayEdit edit = new ReplayEdit();
        final EditorPlayback player = new EditorPlayback(recording, edit);
        final CameraController camera;
        final SpectateController spectate;
        final PlayerListOverlay players;
        final ReplayHud hud;

        Viewing(Path file, ReplaySession session) {
            this.file = file;
            this.session = session;
            camera = bridge != null ? new CameraController(bridge, this) : new ModernCamera(this, playback());
            spectate = new SpectateController(bridge, session, camera);
            players = new PlayerListOverlay(spectate);
            players.visible = false;
            hud = new ReplayHud(this, style);
        }

        // HUD

        @Override public ReplayPlayer player() { return player; }
        @Override public ReplayEdit edit() { return edit; }
        @Override public CameraController camera() { return camera; }
        @Override public void togglePause() { player.togglePause(); }
        @Override public void seekTo(long timeNanos) { player.seekTo(timeNanos); }
        @Override public void setSpeed(double speed) { player.setSpeed(speed); }

        /** Editor time, for the HUD and for the camera path alike. */
        @Override public long editorTimeNanos() { return player.timeNanos(); }

        @Override public long recordingDurationNanos() { return recording.durationNanos(); }

        @Override
        public void addMarkerAtCurrentTime() {
            edit.addMarker(new Marker(player.timeNanos(), null, 0xFFFFC66D));
        }

        @Override
        public void addCameraKeyframeAtCurrentPose() {
            edit.cameraPath().add(new CameraKeyframe(player.timeNanos(), camera.x(), camera.y(), camera.z(),
                    camera.yaw(), camera.pitch(), fov()));
        }

        @Override
        public void removeCameraKeyframeNearest() {
            CameraKeyframe nearest = null;
            long now = player.timeNanos();
            for (CameraKeyframe key : edit.cameraPath().keyframes())
                if (nearest == null || Math.abs(key.timeNanos - now) < Math.abs(nearest.timeNanos - now)) nearest = key;
            if (nearest != null) edit.cameraPath().remove(nearest);
        }

        @Override public void exitReplay() { ReplayViewerModule.this.exitReplay(); }
        @Override public boolean isHudHidden() { return hudHidden; }
        @Override public void setHudHidden(boolean hidden) { hideHud(hidden); }
        @Override public void openReplayCenter() { ReplayViewerModule.this.openReplayCenter(); }

        // Camera; the session's own player carries the view.

        @Override public Object cameraCarrier() { return session.player(); }
        @Override public ReplaySession session() { return session; }
        @Override public ReplayPlayer replay() { return player; }
        @Override public CameraPath path() { return edit.cameraPath(); }
        @Override public Interpolation interpolation() { return edit.interpolation(); }
        @Override public float gameFov() { return fov(); }
        @Override public void setGameFov(float fovDegrees) { bridge.setFov(fovDegrees); }

        // Player events; a failure closes the recording, and the next tick leaves the replay.

        @Override public void onStateChanged(ReplayPlayer.State state) {}
        @Override public void onTimeChanged(long timeNanos) {}
        @Override public void onFinished() {}

        @Override
        public void onError(Throwable error) {
            notice = "Replay failed: " + error;
        }

        // Export timeline: frame times are editor times, mapped onto the recording.

        @Override
        public long recordingTimeNanos(long frameTimeNanos) {
            return Math.min(recording.durationNanos(), edit.timeTrack().sample(frameTimeNanos));
        }

        @Override
        public void placeCamera(long frameTimeNanos) {
            camera.applyAt(frameTimeNanos);
        }

        @Override
        public long durationNanos(long duration) {
            return ReplayDecisions.editorDuration(duration, edit);
        }

        @Override
        public void restoreCamera() {
            camera.applyAt(player.timeNanos());
        }

        @Override
        public void onProgress(int frame, int total, String stage) {
            exportStatus = stage;
        }

        @Override
        public void onFinished(Path output, boolean success, String message) {
            exportStatus = success ? "Saved " + output : message;
        }
    }
}

package neutron.core.module.mods.replayview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import neutron.core.replay.export.ExportPipeline;
import neutron.core.replay.export.ExportProgressListener;
import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.export.Frame;
import neutron.core.replay.export.FrameSink;
import neutron.core.replay.export.FrameSource;
import neutron.core.replay.modern.ModernFrameCapture;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.spi.port.ReplayFrameCapture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportSinksTest {
    @TempDir Path dir;

    /** The viewer's default FFmpeg command turns three frames into a video of three frames. */
    @Test
    void ffmpegTemplateWritesTheVideo() throws Exception {
        ExportSettings settings = new ExportSettings();
        settings.width = 16;
        settings.height = 16;
        settings.fps = 10;
        Path output = dir.resolve("clip.mp4");
        FrameSink sink = ExportSinks.forCodec(settings.codec);
        sink.begin(settings, output);
        for (int i = 0; i < 3; i++) {
            ByteBuffer pixels = ByteBuffer.allocate(16 * 16 * 4);
            while (pixels.hasRemaining()) pixels.put((byte) (i * 80));
            pixels.flip();
            sink.writeFrame(i, new Frame(16, 16, pixels));
        }
        assertEquals(output, sink.finish());
        sink.close();
        assertTrue(Files.size(output) > 0);
        assertFalse(Files.exists(dir.resolve("clip.part.mp4")));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", output.toString()).start();
        String frames = new String(probe.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        assertEquals(0, probe.waitFor());
        assertEquals("3", frames);
    }

    /** On a modern release the export opens the projection at its size and waits for the game's frame. */
    @Test
    void modernExportWaitsForTheGamesFrame() throws Exception {
        List<String> calls = new ArrayList<>();
        ReplayFrameCapture capture = (width, height) -> {
            calls.add("open " + width + "x" + height);
            return new ReplayFrameCapture.Projection() {
                @Override public long lastRenderNanos() { return 0L; }
                @Override public boolean terrainReady() { return true; }
                @Override public void close() { calls.add("close"); }
            };
        };
        ExportSettings settings = new ExportSettings();
        settings.width = 16;
        settings.height = 8;
        settings.codec = ExportSettings.Codec.PNG_SEQUENCE;
        ExportPipeline export = new ExportPipeline();
        export.start(settings, dir.resolve("frames"), player(), new ModernFrameCapture(capture),
                ExportSinks.forCodec(settings.codec), null);
        // Time for the encoder between ticks, where a frame handed over would be written.
        for (int i = 0; i < 3; i++, Thread.sleep(50)) export.tick();

        assertTrue(export.isRunning());
        try (var written = Files.list(dir.resolve("frames.part"))) {
            assertEquals(0, written.count());
        }
        export.cancel();
        assertEquals(List.of("open 16x8", "close"), calls);
    }

    /** A cancel while the finish still runs waits for it, and the file it wrote is the export's output. */
    @Test
    void aCancelDuringTheFinishReportsTheFinishedFile() throws Exception {
        Path output = dir.resolve("clip.mp4");
        CountDownLatch finishing = new CountDownLatch(1);
        FrameSink sink = new FrameSink() {
            volatile Path published;
            @Override public void begin(ExportSettings settings, Path to) { }
            @Override public void writeFrame(int index, Frame frame) { }
            @Override public Path finish() {
                finishing.countDown();
                // Busy, as an encoder's last flush is, so the cancel's interrupt does not end it.
                for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) Thread.onSpinWait();
                return published = output;
            }
            @Override public void close() { }
            @Override public Path stop() { return published; }
        };
        FrameSource source = new FrameSource() {
            @Override public void begin(ExportSettings settings, ReplayPlayer player) { }
            @Override public Frame captureFrame() { return new Frame(1, 1, ByteBuffer.allocate(4)); }
            @Override public void end() { }
        };
        List<String> finished = new ArrayList<>();
        ExportSettings settings = new ExportSettings();
        settings.endFrame = 0;
        ExportPipeline export = new ExportPipeline();
        export.start(settings, output, player(), source, sink, new ExportProgressListener() {
            @Override public void onProgress(int frame, int total, String stage) { }
            @Override public void onFinished(Path file, boolean success, String message) {
                finished.add(file.getFileName() + " " + success + " " + message);
            }
        });
        for (int i = 0; i < 100 && finishing.getCount() > 0; i++, Thread.sleep(10)) export.tick();
        export.cancel();
        assertEquals(List.of("clip.mp4 true null"), finished);
    }

    private static ReplayPlayer player() {
        return (ReplayPlayer) Proxy.newProxyInstance(ReplayPlayer.class.getClassLoader(),
                new Class<?>[] {ReplayPlayer.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "state" -> ReplayPlayer.State.PAUSED;
                    case "durationNanos" -> 1_000_000_000L;
                    case "timeNanos" -> 0L;
                    case "speed" -> 1.0;
                    default -> null;
                });
    }
}

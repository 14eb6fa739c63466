package neutron.core.module.mods.replayview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.export.Frame;
import neutron.core.replay.export.FrameSink;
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
}

/*
 * Where an export's frames go: an FFmpeg process fed raw RGBA frames on its standard input, or a
 * folder of numbered PNG images. Both write under a temporary ".part" name beside the output and
 * move it to the output only in finish, so a cancelled or failed export leaves nothing under the
 * output's name. Frames arrive bottom row first, as OpenGL reads them.
 */
package neutron.core.module.mods.replayview;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.export.Frame;
import neutron.core.replay.export.FrameSink;

final class ExportSinks {
    /**
     * The FFmpeg command when the settings give none. Every template is split at whitespace and
     * {width}, {height}, {fps} and {output} are filled in per word; vflip turns the frames upright.
     */
    static final String DEFAULT_COMMAND = "ffmpeg -y -f rawvideo -pix_fmt rgba -s {width}x{height} -r {fps}"
            + " -i - -vf vflip -c:v libx264 -pix_fmt yuv420p {output}";

    private ExportSinks() {}

    static FrameSink forCodec(ExportSettings.Codec codec) {
        return codec == ExportSettings.Codec.PNG_SEQUENCE ? new PngSequence() : new Ffmpeg();
    }

    /** The output's name with ".part" before its extension, so tools still see the extension. */
    private static Path partial(Path output) {
        String name = output.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return output.resolveSibling(dot <= 0 ? name + ".part" : name.substring(0, dot) + ".part" + name.substring(dot));
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // Whatever could not be deleted stays behind under the .part name.
        }
    }

    /** Pipes the frames into FFmpeg, which writes the video. */
    private static final class Ffmpeg implements FrameSink {
        private Process process;
        private OutputStream input;
        private byte[] bytes;
        private Path output;
        private Path partial;
        private volatile Path published;

        @Override
        public void begin(ExportSettings settings, Path output) throws IOException {
            String template = settings.ffmpegTemplate == null ? DEFAULT_COMMAND : settings.ffmpegTemplate;
            if (!template.contains("{output}")) throw new IOException("The FFmpeg command needs {output}");
            this.output = output;
            partial = partial(output);
            List<String> command = new ArrayList<>();
            for (String word : template.trim().split("\\s+")) {
                command.add(word.replace("{width}", Integer.toString(settings.width))
                        .replace("{height}", Integer.toString(settings.height))
                        .replace("{fps}", Integer.toString(settings.fps))
                        .replace("{output}", partial.toString()));
            }
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            input = new BufferedOutputStream(process.getOutputStream(), 1 << 20);
        }

        @Override
        public void writeFrame(int index, Frame frame) throws IOException {
            ByteBuffer pixels = frame.pixels.duplicate();
            if (bytes == null || bytes.length != pixels.remaining()) bytes = new byte[pixels.remaining()];
            pixels.get(bytes);
            input.write(bytes);
        }

        @Override
        public Path finish() throws IOException {
            input.close();
            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while FFmpeg finished");
            }
            if (code != 0) throw new IOException("FFmpeg exited with code " + code);
            Files.move(partial, output);
            published = output;
            return output;
        }

        @Override
        public void close() {
            if (process != null && process.isAlive()) process.destroyForcibly();
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {
                // The process is gone either way.
            }
            if (published == null && partial != null) deleteTree(partial);
        }

        @Override
        public Path stop() {
            close();
            return published;
        }
    }

    /** Writes each frame as frame_000000.png and onwards into a folder. */
    private static final class PngSequence implements FrameSink {
        private Path output;
        private Path partial;
        private volatile Path published;

        @Override
        public void begin(ExportSettings settings, Path output) throws IOException {
            this.output = output;
            partial = partial(output);
            Files.createDirectories(partial);
        }

        @Override
        public void writeFrame(int index, Frame frame) throws IOException {
            // The world's alpha is no use in a picture, so the images are opaque.
            BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
            ByteBuffer pixels = frame.pixels.duplicate();
            for (int row = 0; row < frame.height; row++) {
                // Row 0 of the frame is the bottom of the image.
                int y = frame.height - 1 - row;
                for (int x = 0; x < frame.width; x++) {
                    int r = pixels.get() & 0xFF, g = pixels.get() & 0xFF, b = pixels.get() & 0xFF;
                    pixels.get();
                    image.setRGB(x, y, r << 16 | g << 8 | b);
                }
            }
            Path file = partial.resolve(String.format("frame_%06d.png", index));
            if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("No PNG writer");
        }

        @Override
        public Path finish() throws IOException {
            Files.move(partial, output);
            published = output;
            return output;
        }

        @Override
        public void close() {
            if (published == null && partial != null) deleteTree(partial);
        }

        @Override
        public Path stop() {
            close();
            return published;
        }
    }
}

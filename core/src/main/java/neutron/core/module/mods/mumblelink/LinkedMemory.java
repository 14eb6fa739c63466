/*
 * The shared memory Mumble's link plugin reads positional audio from: on Linux the file
 * /dev/shm/MumbleLink.<uid> that Mumble creates, mapped and written in its LinkedMem layout
 * (version 2, a tick counter, the avatar's and the camera's position, front and top, four-byte wide
 * characters for the name, identity and description, and the context bytes). Nothing is written
 * while Mumble has not created the file.
 */
package neutron.core.module.mods.mumblelink;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import neutron.spi.port.G2mMumblePose;

/** Mumble's LinkedMem, as the Linux link plugin maps it. */
final class LinkedMemory {
    static final int SIZE = 10580;
    private static final int NAME = 44, CAMERA = 1068, IDENTITY = 1104, CONTEXT = 2128, DESCRIPTION = 2388;

    private final Path file;
    private MappedByteBuffer memory;
    private int tick;

    LinkedMemory(Path file) {
        this.file = file;
    }

    /** The current user's link file, or null off Linux. */
    static Path userFile() {
        try {
            return Paths.get("/dev/shm/MumbleLink." + Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException off) {
            return null;
        }
    }

    /** Writes one frame; false while Mumble's file is missing. */
    boolean write(G2mMumblePose.Pose avatar, G2mMumblePose.Pose camera, String identity, String context)
            throws IOException {
        if (memory == null) {
            if (!Files.isRegularFile(file)) return false;
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                memory = channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
            }
            memory.order(ByteOrder.nativeOrder());
            wide(NAME, 256, "Minecraft");
            wide(DESCRIPTION, 2048, "Minecraft positional audio");
            memory.putInt(0, 2);
        }
        memory.putInt(4, ++tick);
        pose(8, avatar);
        pose(CAMERA, camera);
        wide(IDENTITY, 256, identity);
        byte[] bytes = context.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, 256);
        memory.putInt(CONTEXT, length);
        for (int i = 0; i < 256; i++) memory.put(CONTEXT + 4 + i, i < length ? bytes[i] : 0);
        return true;
    }

    private void pose(int at, G2mMumblePose.Pose pose) {
        double[] values = {pose.x(), pose.y(), pose.z(), pose.frontX(), pose.frontY(), pose.frontZ(),
                pose.topX(), pose.topY(), pose.topZ()};
        for (int i = 0; i < values.length; i++) memory.putFloat(at + 4 * i, (float) values[i]);
    }

    /** A string in four-byte characters, cut to leave room for the terminating zero. */
    private void wide(int at, int capacity, String text) {
        int[] points = text.codePoints().limit(capacity - 1).toArray();
        for (int i = 0; i < capacity; i++) memory.putInt(at + 4 * i, i < points.length ? points[i] : 0);
    }
}

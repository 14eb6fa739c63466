/*
 * File helpers shared by the config, its writer and named profiles: creating folders, and
 * replacing a file whole through a temporary file beside it so readers never see half a document.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class DocumentFiles {
    private DocumentFiles() {}

    public static void ensureDirectory(Path directory) throws IOException {
        Files.createDirectories(directory);
    }

    /** Falls back to a plain replacing move where the file system has no atomic move. */
    static void replace(Path file, byte[] content) throws IOException {
        Path directory = file.toAbsolutePath().getParent();
        ensureDirectory(directory);
        Path tmp = Files.createTempFile(directory, "." + file.getFileName(), ".tmp");
        try {
            Files.write(tmp, content);
            try {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}

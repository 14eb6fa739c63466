/*
 * Reports config and module failures: each line goes to the console and is appended, with a time
 * stamp, to neutron.log under the default root. Writing the log never throws.
 */
package neutron.core.module.config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ConfigDiagnostics {
    private ConfigDiagnostics() {}

    public static void log(String message) {
        System.out.println("[Neutron] [config] " + message);
        append(message);
    }

    /** A failed action on a file, for example "save" or "restore settings from". */
    public static void failure(String action, Path file, Throwable failure) {
        String message = "Could not " + action + " " + file + ": " + failure;
        System.err.println("[Neutron] [config] " + message);
        append(message + "\n" + trace(failure));
    }

    /** A module failure; the stack trace goes to the log only. */
    public static void recordError(String message, Throwable failure) {
        append(message + ": " + failure + "\n" + trace(failure));
    }

    private static String trace(Throwable failure) {
        StringWriter out = new StringWriter();
        failure.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private static synchronized void append(String message) {
        try {
            Path dir = ConfigPaths.defaultRoot();
            DocumentFiles.ensureDirectory(dir);
            Files.write(dir.resolve("neutron.log"),
                    (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [config] " + message + "\n")
                            .getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
        }
    }
}

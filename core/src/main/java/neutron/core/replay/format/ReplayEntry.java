/*
 * One recording as the replay center lists it: the file, its name without the .nrp extension,
 * the start time, server and completeness from the recording's metadata, and its length and size
 * ready to print.
 */
package neutron.core.replay.format;

import java.nio.file.Path;
import java.util.Locale;

public final class ReplayEntry {
    public final Path file;
    public final String name;
    public final long startEpochMillis;
    /** The server the recording was made on; null or empty when unknown. */
    public final String server;
    public final boolean complete;
    private final long durationNanos;
    private final long sizeBytes;

    public ReplayEntry(Path file, ReplayMeta meta, long sizeBytes) {
        this.file = file;
        String fileName = file.getFileName().toString();
        this.name = fileName.endsWith(".nrp") ? fileName.substring(0, fileName.length() - 4) : fileName;
        this.startEpochMillis = meta.startEpochMillis;
        this.server = meta.properties.get("server");
        this.complete = meta.complete;
        this.durationNanos = meta.durationNanos;
        this.sizeBytes = sizeBytes;
    }

    /** Minutes and zero-padded seconds, hours first once the recording reaches one: 1:05:09. */
    public String durationText() {
        long seconds = durationNanos / 1_000_000_000L;
        long hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60);
    }

    /** Bytes below 1 KiB, otherwise KB, MB or GB (base 1024) with one decimal: 12.3 MB. */
    public String sizeText() {
        if (sizeBytes < 1024) return sizeBytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double size = sizeBytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
    }
}

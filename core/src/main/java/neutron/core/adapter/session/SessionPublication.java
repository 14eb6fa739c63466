/*
 * Reports a session to the launcher that asked for one by leaving session-request.json beside the
 * config. open reads that request and writes session-report.json beside it, naming the session
 * directory, the request, the release, the loader and this process; requestPublish puts in the
 * module list RuntimeManifest hands over; finish marks the report finished. The report is
 * rewritten only when its text changed, always whole through a temporary file.
 */
package neutron.core.adapter.session;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.module.config.Json;
import neutron.spi.Host;

public final class SessionPublication {
    private static final String REQUEST = "session-request.json";
    private static final String REPORT = "session-report.json";

    private final Path file;
    private final Map<String, Object> report = new LinkedHashMap<>();
    /** The text the report file holds; null before the first write. */
    private String written;

    private SessionPublication(Path file) {
        this.file = file;
    }

    /** A request that is not JSON fails the open, so no report is written for it. */
    public static SessionPublication open(Host host, Path config) throws IOException {
        Path directory = config.toAbsolutePath().getParent();
        Object request;
        try {
            request = Json.parse(new String(Files.readAllBytes(directory.resolve(REQUEST)),
                    StandardCharsets.UTF_8));
        } catch (Json.ParseException damaged) {
            throw new IOException("Damaged session request in " + directory, damaged);
        }
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        SessionPublication publication = new SessionPublication(directory.resolve(REPORT));
        publication.report.put("session", directory.getFileName().toString());
        publication.report.put("request", request);
        publication.report.put("state", "running");
        publication.report.put("release", host.releaseId());
        publication.report.put("loader", host.loader());
        publication.report.put("pid", runtime.getName().split("@", 2)[0]);
        publication.report.put("started", runtime.getStartTime());
        publication.report.put("modules", new ArrayList<Object>());
        publication.write();
        return publication;
    }

    /** Each entry holds a module's description with its availability and reason. */
    public synchronized void requestPublish(List<Map<String, Object>> modules) throws IOException {
        report.put("modules", modules);
        write();
    }

    public synchronized void finish() throws IOException {
        report.put("state", "finished");
        write();
    }

    private void write() throws IOException {
        String text = Json.toJson(report);
        if (text.equals(written)) return;
        Path tmp = Files.createTempFile(file.getParent(), ".session-", ".json");
        try {
            Files.write(tmp, text.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
        written = text;
    }
}

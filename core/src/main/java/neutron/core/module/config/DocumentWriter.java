/*
 * Writes one preferences document to its file. request snapshots the document as JSON and writes
 * it when the text differs from what the file last received, or always when forced; a write that
 * fails stays pending. flush snapshots the document it holds again and writes whatever is pending
 * or changed, throwing the failure to the caller.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

final class DocumentWriter {
    private final Path file;
    private Map<String, Object> document;
    /** The text the file holds as far as this writer knows; null before anything is known. */
    private String written;
    private String pending;

    DocumentWriter(Path file, Map<String, Object> document, String written) {
        this.file = file;
        this.document = document;
        this.written = written;
    }

    synchronized void request(Map<String, Object> next, boolean force) throws IOException {
        document = next;
        String text = Json.toJson(next);
        pending = force || !text.equals(written) ? text : null;
        write();
    }

    synchronized void flush() throws IOException {
        String text = Json.toJson(document);
        if (!text.equals(written)) pending = text;
        write();
    }

    private void write() throws IOException {
        if (pending == null) return;
        DocumentFiles.replace(file, pending.getBytes(StandardCharsets.UTF_8));
        written = pending;
        pending = null;
    }
}

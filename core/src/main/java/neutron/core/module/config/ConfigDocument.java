/*
 * Reads and prepares the preferences document behind Config. loadPreferences gives the file's
 * root object, or an empty one for a missing or blank file, and throws for anything else that is
 * not a JSON object. rememberRuntimeDefaults records the document as completed at load, so the
 * writer built for it next counts that text as already stored and writes only once something
 * changes, and the writer's folder is made when it is built. preserveOriginal keeps the bytes of a file that could not be applied beside it.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

final class ConfigDocument {
    /** The last remembered root and its text; writer uses them only for that same root object. */
    private static Map<String, Object> rememberedRoot;
    private static String rememberedText;

    private ConfigDocument() {}

    @SuppressWarnings("unchecked")
    static Map<String, Object> loadPreferences(Path file) throws IOException {
        byte[] content;
        try {
            content = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return new LinkedHashMap<String, Object>();
        }
        String text = new String(content, StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) return new LinkedHashMap<String, Object>();
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (Json.ParseException | StackOverflowError damaged) {
            throw new IOException("Damaged preferences in " + file, damaged);
        }
        if (!(parsed instanceof Map)) throw new IOException("Expected a preferences object in " + file);
        return (Map<String, Object>) parsed;
    }

    static synchronized void rememberRuntimeDefaults(Map<String, Object> root) {
        rememberedRoot = root;
        rememberedText = Json.toJson(root);
    }

    /** Makes the file's folder first, so a location that cannot be written fails before any save. */
    static synchronized DocumentWriter writer(Path file, Map<String, Object> root) throws IOException {
        DocumentFiles.ensureDirectory(file.getParent());
        String written = rememberedRoot == root ? rememberedText : null;
        rememberedRoot = null;
        rememberedText = null;
        return new DocumentWriter(file, root, written);
    }

    /** Writes the bytes to a time-stamped .failed copy beside the file. */
    static void preserveOriginal(Path file, byte[] original) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        Files.write(file.resolveSibling(file.getFileName() + "." + stamp + ".failed"), original);
    }
}

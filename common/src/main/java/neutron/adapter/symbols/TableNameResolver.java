/*
 * Resolves symbols through a name table for one release and namespace, read from the resource
 * neutron/symbols/<release>/<namespace>.tsv. Each line maps a symbol to its names in that
 * namespace, tab-separated: "symbol, class" for a class, "symbol, owner, name, descriptor" for a
 * member; blank lines and lines starting with '#' are skipped. The game's own name tables are the
 * host's, so none ship with this project: load throws FileNotFoundException for a missing table.
 */
package neutron.adapter.symbols;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import neutron.spi.NameResolver;
import neutron.spi.UnresolvedSymbolException;

public final class TableNameResolver implements NameResolver {
    private final String release;
    private final String namespace;
    /** Class entries hold one name; member entries hold owner, name and descriptor. */
    private final Map<String, String[]> entries;

    public TableNameResolver(String release, String namespace, Map<String, String[]> entries) {
        this.release = release;
        this.namespace = namespace;
        this.entries = Map.copyOf(entries);
    }

    /** Called by name from FabricNames, and by the start for the loaders that use tables. */
    public static NameResolver load(ClassLoader resources, String release, String namespace)
            throws IOException {
        String path = "neutron/symbols/" + release + "/" + namespace + ".tsv";
        InputStream in = resources.getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException("No name table " + path);
        Map<String, String[]> entries = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] fields = line.split("\t");
                boolean member = fields[0].indexOf('#') >= 0;
                if (fields.length != (member ? 4 : 2)) {
                    throw new IOException(path + ":" + number + ": expected " + (member ? 4 : 2) + " fields");
                }
                entries.put(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
            }
        }
        return new TableNameResolver(release, namespace, entries);
    }

    @Override public String namespace() { return namespace; }

    @Override public boolean has(String symbol) { return symbol != null && entries.containsKey(symbol); }

    @Override public String className(String symbol) { return entry(symbol, false)[0]; }

    @Override public String owner(String symbol) { return entry(symbol, true)[0]; }

    @Override public String memberName(String symbol) { return entry(symbol, true)[1]; }

    @Override public String descriptor(String symbol) { return entry(symbol, true)[2]; }

    private String[] entry(String symbol, boolean member) {
        String[] names = symbol == null ? null : entries.get(symbol);
        if (names == null || (names.length == 3) != member) {
            throw new UnresolvedSymbolException(symbol, release, namespace);
        }
        return names;
    }
}

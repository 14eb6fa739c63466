/*
 * Keeps one metadata entry per pack object and a set of generated PNG icons held in memory under
 * synthetic paths. getResourceAsStream serves those icons before it falls back to the parent
 * loader. PackSelection fills both maps, and clear() empties both.
 */
package neutron.adapter.common.pack;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import neutron.spi.port.SelectedPackAccess;

/** Caches pack metadata and serves generated pack icons as resources. */
public final class PackAssets extends ClassLoader {

    /**
     * Keyed by reference identity, so two distinct pack objects that compare equal still get
     * separate entries.
     */
    private final Map<Object, SelectedPackAccess.Pack> packs = new IdentityHashMap<>();

    private final Map<String, byte[]> icons = new HashMap<>();

    private long nextId;

    /** @param parent host loader for resources other than generated icons */
    public PackAssets(ClassLoader parent) {
        super(parent);
    }

    SelectedPackAccess.Pack metadata(
            Object pack, Function<Object, SelectedPackAccess.Pack> reader) {
        // The reader runs only the first time a given pack object is seen.
        return packs.computeIfAbsent(pack, reader);
    }

    String add(byte[] png) {
        // The counter is never reset, even by clear(), so paths stay unique: the first icon is
        // neutron/session-packs/0.png, the next is 1.png.
        var path = "neutron/session-packs/" + nextId++ + ".png";
        icons.put(path, png);
        return path;
    }

    boolean contains(String path) {
        return icons.containsKey(path);
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        var png = icons.get(path);
        return png == null ? super.getResourceAsStream(path) : new ByteArrayInputStream(png);
    }

    /** Drops all live pack metadata and generated icon resources. */
    public void clear() {
        packs.clear();
        icons.clear();
    }
}

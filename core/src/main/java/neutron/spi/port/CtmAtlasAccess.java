/*
 * Adds connected-texture sprites to the block atlas. On each atlas load the Loader reads the
 * resource packs through Resources and returns the sprites to add, sprite name to resource path.
 */
package neutron.spi.port;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface CtmAtlasAccess {
    /** Binding a loader reloads resources once; null removes it. */
    void bind(Loader loader);

    interface Loader {
        Map<String, String> load(Resources resources);
    }

    interface Resources {
        /** Paths of the .properties files under the folder. */
        List<String> list(String folder);

        /** Index of the pack supplying the path in load order, or -1. */
        int priority(String path);

        /** The resource's stream, or null when it does not exist. */
        InputStream open(String path) throws IOException;
    }
}

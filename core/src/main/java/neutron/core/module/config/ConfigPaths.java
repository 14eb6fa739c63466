/*
 * Where the client keeps its files when no config path is given: a .neutron folder in the user's
 * home, holding the preferences file and neutron.log.
 */
package neutron.core.module.config;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigPaths {
    private ConfigPaths() {}

    public static Path defaultRoot() {
        return Paths.get(System.getProperty("user.home"), ".neutron");
    }

    /** The preferences file the 1.8.9 client uses under a root. */
    public static Path legacy(Path root) {
        return root.resolve("config.json");
    }
}

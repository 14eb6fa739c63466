/*
 * What the starting agent knows about the running game and hands to every adapter: the release
 * and loader it detected, the name namespace the game runs in, the game's client class, the JVM's
 * instrumentation, a way to define classes beside the game's own, the config directory and a log.
 */
package neutron.spi;

import java.io.File;
import java.lang.instrument.Instrumentation;

public interface Host {
    /** Game release, e.g. "1.8.9", "1.21.11" or "26.1". */
    String releaseId();

    /** Mod loader: "vanilla", "fabric", "quilt", "forge" or "neoforge". */
    String loader();

    /** Namespace of the game's runtime names, e.g. "srg" under Forge. */
    String namespace();

    /** The game's client class, loaded by the game's class loader. */
    Class<?> clientClass();

    Instrumentation instrumentation();

    /** Defines a class in the game's class loader; a null name is read from the bytes. */
    Class<?> defineGameClass(String name, byte[] bytes);

    /** Directory beside the config file where adapters keep their own files. */
    File configDir();

    void log(String message, Throwable error);

    default void log(String message) { log(message, null); }
}

/*
 * Key bindings as the game sees them: whether a binding is held, its display name, and controls
 * registered in the game's Controls list that report presses. tick lets a backend deliver presses
 * it polls.
 */
package neutron.spi;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

public interface InputBackend {
    boolean down(int binding);

    String displayName(int binding);

    /**
     * Adds a Controls entry; configured reads and changed stores the bound key, pressed runs on
     * each press. Closing the result removes the entry.
     */
    AutoCloseable register(String label, int defaultBinding, IntSupplier configured,
            IntConsumer changed, Runnable pressed) throws Exception;

    default void tick() {}
}

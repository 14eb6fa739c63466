/*
 * Pairs a key's description and default code with callbacks that read and write its configured
 * code, and remembers the code last marked as synced. changedInConfig then reports edits made
 * since that mark.
 */
package neutron.core.game;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

public final class ControlKey {
    final String description;
    final int defaultCode;
    private final IntSupplier read;
    private final IntConsumer write;
    private int lastSynced;

    public ControlKey(final String description, final int defaultCode,
            final IntSupplier read, final IntConsumer write) {
        this.description = description;
        this.defaultCode = defaultCode;
        this.read = read;
        this.write = write;
        // Marking sync at construction means a new key reports no change until its configured code
        // differs from the one read here.
        markSynced();
    }

    /**
     * Reads and writes go straight through the callbacks; this class stores no code of its own.
     */
    public int configuredCode() { return read.getAsInt(); }
    public void setConfiguredCode(final int code) { write.accept(code); }

    boolean changedInConfig() {
        return configuredCode() != lastSynced;
    }

    void markSynced() {
        lastSynced = configuredCode();
    }
}

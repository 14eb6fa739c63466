/*
 * Registers control keys through a modern game's InputBackend, which lists them in the game's
 * Controls and keeps the codes in step itself: a rebind made there comes back through the key's
 * write callback and is reported once by sync(), and each press the game reports is counted until
 * consumePress() takes it. remove() closes every entry. A failed registration closes the entries
 * made so far before the failure is rethrown.
 */
package neutron.core.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neutron.spi.InputBackend;

public final class InputControls implements GameAccess.Controls
{
    private final List<AutoCloseable> entries = new ArrayList<>();
    /** Presses reported and not yet consumed, per key. */
    private final Map<ControlKey, Integer> presses = new HashMap<>();
    private boolean adopted;

    public InputControls(final InputBackend input, final ControlKey... keys) throws Exception
    {
        try
        {
            for (final ControlKey key : keys)
            {
                presses.put(key, 0);
                entries.add(input.register(key.description, key.defaultCode, key::configuredCode, code -> {
                    key.setConfiguredCode(code);
                    adopted = true;
                }, () -> presses.merge(key, 1, Integer::sum)));
            }
        }
        catch (final Exception | Error failure)
        {
            remove();
            throw failure;
        }
    }

    /** True once after the game's Controls changed a configured code. */
    @Override
    public boolean sync()
    {
        final boolean changed = adopted;
        adopted = false;
        return changed;
    }

    @Override
    public boolean consumePress(final ControlKey key)
    {
        final Integer pending = presses.get(key);
        if (pending == null || pending == 0) return false;
        presses.put(key, pending - 1);
        return true;
    }

    @Override
    public void remove()
    {
        try
        {
            for (final AutoCloseable entry : entries) entry.close();
            entries.clear();
        }
        catch (final Exception exception)
        {
            throw new IllegalStateException("Could not remove Neutron bindings from Controls", exception);
        }
    }
}

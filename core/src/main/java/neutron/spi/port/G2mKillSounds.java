/*
 * Reports the local player's hits on living entities and plays sounds, so a kill can be heard.
 */
package neutron.spi.port;

import java.util.function.Consumer;

public interface G2mKillSounds {
    /** Receives each living target the local player hits; null stops it. */
    void listen(Consumer<Object> listener);

    boolean dying(Object target);

    void play(String key, float volume, float pitch);

    /** Stops the sounds play started. */
    void stopOwned();

    void close();
}

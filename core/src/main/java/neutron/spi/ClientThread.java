/*
 * The game's client thread: whether the caller is on it, and a way to run work there.
 */
package neutron.spi;

import java.util.concurrent.Future;

public interface ClientThread {
    boolean isCurrent();

    Future<?> submit(Runnable work);
}

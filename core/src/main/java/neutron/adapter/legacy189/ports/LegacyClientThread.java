/*
 * Lets callers run work on the Minecraft client thread: submit executes it immediately when the
 * caller is already on that thread and otherwise hands it to the game's scheduler. The thread
 * check is a reflectively resolved method on the client object, looked up once at construction and
 * invoked on every query.
 */
package neutron.adapter.legacy189.ports;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.spi.ClientThread;

/** Client-thread adapter that runs work inline when already on the Minecraft client thread. */
public final class LegacyClientThread implements ClientThread {
    private final BooleanSupplier current;
    private final Function<Runnable, Future<?>> schedule;

    public LegacyClientThread(GameAccessImpl game) throws NoSuchMethodException {
        this(threadCheck(game), game::schedule);
    }

    /**
     * Fails at construction with NoSuchMethodException if the mapped method is absent; a later
     * invocation failure becomes an IllegalStateException.
     */
    private static BooleanSupplier threadCheck(GameAccessImpl game) throws NoSuchMethodException {
        Object minecraft = game.visualMinecraft();
        Method check = minecraft.getClass()
                .getMethod(Mappings.Member.ON_CLIENT_THREAD.in(game.visualMappings()));
        return () -> {
            try {
                return (Boolean) check.invoke(minecraft);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not query the Minecraft client thread", e);
            }
        };
    }

    LegacyClientThread(BooleanSupplier current, Function<Runnable, Future<?>> schedule) {
        this.current = current;
        this.schedule = schedule;
    }

    @Override
    public boolean isCurrent() {
        return current.getAsBoolean();
    }

    @Override
    public Future<?> submit(Runnable work) {
        Objects.requireNonNull(work);
        if (!isCurrent()) return schedule.apply(work);
        // Wrapping in a FutureTask gives the inline path the same result shape as the scheduled
        // one: an exception thrown by work is captured and surfaces from get() as an
        // ExecutionException instead of reaching the caller.
        FutureTask<Void> task = new FutureTask<>(work, null);
        task.run();
        return task;
    }
}

/*
 * Runs tasks on the client's event loop through its same-thread check and its submit method. Both
 * handles are bound to the client object at construction, so they are called with no receiver
 * argument. A caller already on that thread has the task run inline before submit returns, so it
 * never waits on a future queued behind its own work.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import neutron.spi.ClientThread;

/** Runs work on the client thread, inline when the caller is already on it. */
public final class ClientScheduler implements ClientThread {

    private static final String LOOP = "net/minecraft/util/thread/BlockableEventLoop#";
    private final MethodHandle current;
    private final MethodHandle submit;

    public ClientScheduler(MemberBindings bindings, Object client) {
        Objects.requireNonNull(client);
        current = bindings.bind(LOOP + "isSameThread()Z", MemberBindings.Kind.VIRTUAL).bindTo(client);
        submit = bindings.bind(LOOP + "submit(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;",
                MemberBindings.Kind.VIRTUAL).bindTo(client);
    }

    @Override public boolean isCurrent() {
        // invokeExact needs the (boolean) cast to match the handle's return type exactly, or the
        // call fails.
        try { return (boolean) current.invokeExact(); }
        catch (Throwable throwable) { throw MemberBindings.invocationFailure(throwable); }
    }

    @Override public Future<?> submit(Runnable task) {
        Objects.requireNonNull(task);
        // On the inline path the FutureTask keeps any exception from the task instead of throwing
        // it, and the returned future is already done.
        if (isCurrent()) {
            var future = new FutureTask<Void>(task, null);
            future.run();
            return future;
        }
        // invoke is used here rather than invokeExact because the handle returns CompletableFuture
        // while the cast target is Future.
        try { return (Future<?>) submit.invoke(task); }
        catch (Throwable throwable) { throw MemberBindings.invocationFailure(throwable); }
    }
}

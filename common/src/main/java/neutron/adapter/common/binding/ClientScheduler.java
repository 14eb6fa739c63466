/*
 * Runs tasks on the client's event loop through its same-thread check and its submit method. Both
 * handles are bound to the client object at construction, so they are called with no receiver
 * argument. A caller already on that thread has the task run inline before submit returns, so it
 * never waits on a future queued behind its own work. Once that thread has ended, or is the one
 * waiting in the JVM's exit, it runs no more work: a task then fails at once instead of waiting in
 * the queue for ever.
 */
package neutron.adapter.common.binding;

import java.lang.invoke.MethodHandle;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import neutron.spi.ClientThread;

/** Runs work on the client thread, inline when the caller is already on it. */
public final class ClientScheduler implements ClientThread {

    private static final String LOOP = "net/minecraft/util/thread/BlockableEventLoop#";
    private final MethodHandle current;
    private final MethodHandle submit;
    /** The client thread, known once it has run a task submitted here. */
    private volatile Thread thread;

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
        Thread client = thread;
        if (client != null && (!client.isAlive() || Arrays.stream(client.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals("java.lang.Shutdown")))) {
            return CompletableFuture.failedFuture(new IllegalStateException("The client thread has stopped"));
        }
        // invoke is used here rather than invokeExact because the handle returns CompletableFuture
        // while the cast target is Future.
        try {
            return (Future<?>) submit.invoke((Runnable) () -> {
                thread = Thread.currentThread();
                task.run();
            });
        }
        catch (Throwable throwable) { throw MemberBindings.invocationFailure(throwable); }
    }
}

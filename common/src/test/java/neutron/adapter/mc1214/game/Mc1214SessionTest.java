/*
 * The game's exit closes the session from a JVM shutdown hook, whose work goes to the client thread
 * through Mc1214Session.onClient and ClientScheduler. Here a JVM of its own runs a client loop on
 * its main thread, as the game does, and stops it either by calling the exit from that thread or by
 * ending it; the hook's work then fails at once instead of waiting for a thread that runs no more.
 */
package neutron.adapter.mc1214.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import neutron.adapter.common.binding.ClientScheduler;
import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.symbols.TableNameResolver;
import org.junit.jupiter.api.Test;

class Mc1214SessionTest {
    /** The client's event loop: its thread runs what is submitted until a task stops it. */
    public static final class StoppingClient {
        private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
        private final Thread thread = Thread.currentThread();
        private boolean running = true;

        public boolean isSameThread() { return Thread.currentThread() == thread; }

        public CompletableFuture<Void> submit(Runnable task) { return CompletableFuture.runAsync(task, tasks::add); }

        /** args[0] is "exit" to call the exit on the client thread, or "end" to end that thread. */
        public static void main(String[] args) throws Exception {
            StoppingClient client = new StoppingClient();
            String owner = StoppingClient.class.getName().replace('.', '/'), loop = "net/minecraft/util/thread/BlockableEventLoop#";
            String submit = "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;";
            ClientScheduler scheduler = new ClientScheduler(new MemberBindings("1.21.4", StoppingClient.class.getClassLoader(),
                    new TableNameResolver("1.21.4", "official", Map.of(loop + "isSameThread()Z", new String[] {owner, "isSameThread", "()Z"},
                            loop + "submit" + submit, new String[] {owner, "submit", submit}))), client);
            new Thread(() -> {
                try {
                    Mc1214Session.onClient(scheduler, () -> null);
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        Mc1214Session.onClient(scheduler, () -> null);
                    } catch (Exception stopped) {
                        System.out.println("Closed: " + stopped.getMessage());
                    }
                }));
                client.tasks.add(args[0].equals("exit") ? () -> System.exit(0) : () -> client.running = false);
            }).start();
            while (client.running) client.tasks.take().run();
        }
    }

    @Test
    void aCloseAtExitWithNoClientThreadRunningFinishes() throws Exception {
        for (String stop : new String[] {"exit", "end"}) {
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), StoppingClient.class.getName(), stop)
                    .redirectErrorStream(true).start();
            String log = process.waitFor(30, TimeUnit.SECONDS)
                    ? new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "The exit hangs";
            process.destroyForcibly();
            assertTrue(log.contains("Closed: The client thread has stopped"), stop + ": " + log);
        }
    }
}

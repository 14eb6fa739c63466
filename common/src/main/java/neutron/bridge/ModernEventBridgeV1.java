/*
 * Forwards events, as a family name plus an argument array, to the sink bound for a session name;
 * events for sessions with no sink are dropped.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Routes observed events to the sink bound for a session. */
public final class ModernEventBridgeV1 {
    private static final ConcurrentHashMap<String, BiConsumer<String,Object[]>> sinks = new ConcurrentHashMap<>();
    private ModernEventBridgeV1() {}
    public static void bind(String session, BiConsumer<String,Object[]> sink) {
        // Each session name binds at most once; a second bind throws until unbind removes the
        // first sink.
        if (sinks.putIfAbsent(session, sink) != null) throw new IllegalStateException("duplicate session");
    }
    public static void unbind(String session) { sinks.remove(session); }
    public static void observe(String session, String family, Object[] args) {
        BiConsumer<String,Object[]> sink = sinks.get(session);
        if (sink != null) sink.accept(family, args);
    }
}

/*
 * Routes a pause check for each token to static callers: bind stores the predicate for a token, or
 * removes it when given null. paused reports false for any token with nothing bound.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class AtlasAnimationRelay {
    private static final ConcurrentHashMap<Long, Predicate<Object>> PAUSED =
            new ConcurrentHashMap<>();

    private AtlasAnimationRelay() {}

    public static void bind(long token, Predicate<Object> paused) {
        if (paused == null) {
            PAUSED.remove(token);
        } else {
            PAUSED.put(token, paused);
        }
    }

    public static boolean paused(Object ticker, long token) {
        Predicate<Object> paused = PAUSED.get(token);
        return paused != null && paused.test(ticker);
    }
}

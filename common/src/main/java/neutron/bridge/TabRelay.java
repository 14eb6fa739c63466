/*
 * Routes tab list hooks to a per-token array of six method handles, indexed in the order the class
 * comment lists. With no binding, each hook keeps the vanilla behavior; otherwise the handle
 * decides. invokeExact needs each handle's type to match its call site exactly, including the
 * boolean or int return that the cast declares.
 */
package neutron.bridge;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Hook order: scaled, section, heads, background, width, ping. */
public final class TabRelay {
    private static final ConcurrentHashMap<Long, MethodHandle[]> sessions = new ConcurrentHashMap<>();
    private TabRelay() {}

    public static void bind(long token, MethodHandle[] hooks) {
        if (hooks == null) sessions.remove(token);
        else sessions.put(token, hooks);
    }

    public static boolean scaled(Object hud, Object graphics, int width,
            Object tab, Object player, long token) throws Throwable {
        MethodHandle[] hooks = sessions.get(token);
        // False when unbound; otherwise true only when the handle returns true.
        return hooks != null && (boolean) hooks[0].invokeExact(hud, graphics, width, tab, player);
    }

    public static Object section(Object title, boolean scaled, long token) throws Throwable {
        MethodHandle[] hooks = sessions.get(token);
        // The title is kept when unbound or when the handle returns true for the scaled flag; a
        // false answer turns it into null.
        return hooks == null || (boolean) hooks[1].invokeExact(scaled) ? title : null;
    }

    public static boolean heads(boolean official, long token) throws Throwable {
        MethodHandle[] hooks = sessions.get(token);
        // An entry that is not official never shows heads; for an official one the handle can veto
        // them.
        return official && (hooks == null || (boolean) hooks[2].invokeExact());
    }

    public static int background(int vanilla, long token) throws Throwable {
        MethodHandle[] hooks = sessions.get(token);
        return hooks == null ? vanilla : (int) hooks[3].invokeExact(vanilla);
    }

    public static int width(int vanilla, List<?> entries, long token) throws Throwable {
        MethodHandle[] hooks = sessions.get(token);
        // The cast to List<?> makes the call site's type match the handle's declared parameter for
        // invokeExact.
        return hooks == null ? vanilla : (int) hooks[4].invokeExact(vanilla, (List<?>) entries);
    }

    public static boolean ping(Object hud, int width, int x, int y, Object entry,
            long token) throws Throwable {
        MethodHandle[] hooks = sessions.get(token);
        // Like scaled: false when unbound, otherwise the handle's answer.
        return hooks != null && (boolean) hooks[5].invokeExact(hud, width, x, y, entry);
    }
}

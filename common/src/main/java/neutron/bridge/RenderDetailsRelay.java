/*
 * Stores per-token render flags and a weather object; each hook returns its vanilla value unless
 * flags are bound for the token.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;

/** Per-session render overrides keyed by token. */
public final class RenderDetailsRelay {
	private static final ConcurrentHashMap<Long, Object[]> OPTIONS = new ConcurrentHashMap<>();
	private RenderDetailsRelay() {}
	public static void bind(long token, int[] flags, Object weather) {
		if (flags == null) OPTIONS.remove(token);
		else OPTIONS.put(token, new Object[] {flags, weather});
	}

	private static int option(int index, long token) {
		Object[] values = OPTIONS.get(token);
		// -1 means no flags are bound for the token; an index past the end of the array throws.
		return values == null ? -1 : ((int[]) values[0])[index];
	}

	public static Object clouds(Object fallback, long token) {
		Object[] values = OPTIONS.get(token);
		return values == null || values[1] == null ? fallback : values[1];
	}
	public static boolean flag(boolean vanilla, int index, long token) {
		int value = option(index, token);
		return value == -1 ? vanilla : value != 0;
	}

	public static boolean hideTooltip(long token) {
		// Index 1 equal to 0 hides the tooltip; an unbound token reads -1, so nothing is hidden.
		return option(1, token) == 0;
	}

	public static long seed(long vanilla, long token) {
		// Index 2 equal to 0 forces the seed to 0; any other value, or no binding, keeps vanilla.
		return option(2, token) == 0 ? 0L : vanilla;
	}
}

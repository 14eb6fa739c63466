/*
 * Works like a per-token foil policy, except that the policy's second argument is the model
 * wrapper that wrap places in a thread-local for the length of one render pass. foil only asks the
 * policy while such a wrapper is set on the calling thread.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.ToIntBiFunction;

/** Foil policy that sees the model wrapper of the current render pass. */
public final class PotionPassFoilRelay {
	private static final ConcurrentHashMap<Long, ToIntBiFunction<Object,Object>> policies = new ConcurrentHashMap<>();
	private static final ThreadLocal<Object> model = new ThreadLocal<>();
	private PotionPassFoilRelay() {}

	public static void bind(long token, ToIntBiFunction<Object,Object> policy) {
		if (policy == null) policies.remove(token);
		else policies.put(token, policy);
	}

	public static <T> Consumer<T> wrap(Consumer<T> renderer, Object wrapper, long token) {
		// Unbound tokens get the renderer back untouched, so no thread-local work is added.
		if (!policies.containsKey(token)) return renderer;
		return pass -> {
			Object previous = model.get();
			model.set(wrapper);
			try {
				renderer.accept(pass);
			} finally {
				// Restoring the outer wrapper keeps nested passes correct, and removing the entry
				// when none existed leaves nothing behind on the thread.
				if (previous == null) model.remove();
				else model.set(previous);
			}
		};
	}

	public static boolean foil(boolean vanilla, Object stack, long token) {
		ToIntBiFunction<Object,Object> policy = policies.get(token);
		if (policy == null) return vanilla;
		Object wrapper = model.get();
		if (wrapper == null) return vanilla;
		int result = policy.applyAsInt(stack, wrapper);
		return result < 0 ? vanilla : result != 0;
	}
}

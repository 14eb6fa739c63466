/*
 * Lets a per-token policy decide whether a potion stack shows foil, passing it the stack and an
 * extra data object.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntBiFunction;

/** Per-token potion foil policy; a negative result keeps the vanilla value. */
public final class PotionFoilRelay {
	private static final ConcurrentHashMap<Long, ToIntBiFunction<Object,Object>> policies = new ConcurrentHashMap<>();
	private PotionFoilRelay() {}

	public static void bind(long token, ToIntBiFunction<Object,Object> policy) {
		if (policy == null) policies.remove(token);
		else policies.put(token, policy);
	}

	public static boolean foil(boolean vanilla, Object stack, Object data, long token) {
		ToIntBiFunction<Object,Object> policy = policies.get(token);
		int result = policy == null ? -1 : policy.applyAsInt(stack, data);
		// No policy maps to -1, which keeps vanilla; 0 forces no foil and any positive result,
		// such as 2, forces foil.
		return result < 0 ? vanilla : result != 0;
	}
}

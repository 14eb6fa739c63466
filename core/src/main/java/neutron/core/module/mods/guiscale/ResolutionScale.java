/*
 * Gives each thread an optional scale; get falls back to the vanilla value when none is set or it
 * is zero. Handles from nested enter calls must be run in reverse order to restore correctly.
 */
package neutron.core.module.mods.guiscale;

// Thread-local scale override; enter returns a handle that restores the previous value.
final class ResolutionScale {
    private final ThreadLocal<Integer> active = new ThreadLocal<>();

    int get(int vanilla) {
        Integer stored = active.get();
        return stored == null || stored == 0 ? vanilla : stored;
    }

    Runnable enter(int scale) {
        Integer previous = active.get();
        active.set(scale);
        return () -> {
            if (previous == null) active.remove();
            else active.set(previous);
        };
    }
}

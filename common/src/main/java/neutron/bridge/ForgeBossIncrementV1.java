/*
 * Passes one int from record to the next take on the same thread; take clears it and returns 19
 * when nothing was recorded.
 */
package neutron.bridge;

public final class ForgeBossIncrementV1 {
    private static final ThreadLocal<Integer> posted = new ThreadLocal<>();

    private ForgeBossIncrementV1() {}

    public static void record(int value) {
        posted.set(value);
    }

    public static int take() {
        Integer value = posted.get();
        posted.remove();
        return value != null ? value : 19;
    }
}

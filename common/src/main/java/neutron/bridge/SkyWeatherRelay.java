/*
 * Keeps at most one sky filter and one weather filter, each tagged with the token that bound it,
 * and runs the matching filter on vanilla values passed with a component number. Hooks for another
 * token, or a filter that throws a runtime or linkage error, fall back to the vanilla value. bind
 * is synchronized so that replacing and clearing a slot cannot interleave.
 */
package neutron.bridge;

import java.util.function.DoubleBinaryOperator;

/** One active sky filter and one active weather filter replace matching vanilla values. */
public final class SkyWeatherRelay {
    private static volatile SkyWeatherRelay sky;
    private static volatile SkyWeatherRelay weather;
    private final long token;
    private final DoubleBinaryOperator filter;

    private SkyWeatherRelay(long token, DoubleBinaryOperator filter) {
        this.token = token; this.filter = filter;
    }

    public static synchronized void bind(long token, boolean sky, DoubleBinaryOperator filter) {
        SkyWeatherRelay old = sky ? SkyWeatherRelay.sky : weather;
        // A null filter clears the slot only if it belongs to this token; binding a non-null
        // filter replaces whichever token held the slot.
        if (filter == null) { if (old != null && old.token == token) old = null; else return; }
        else old = new SkyWeatherRelay(token, filter);
        if (sky) SkyWeatherRelay.sky = old; else weather = old;
    }

    private static double apply(SkyWeatherRelay relay, double vanilla, int component, long token) {
        if (relay == null || relay.token != token) return vanilla;
        try { return relay.filter.applyAsDouble(component, vanilla); }
        catch (RuntimeException | LinkageError ignored) { return vanilla; }
    }

    public static float sky(float v, int c, long t) { return (float) apply(sky, v, c, t); }
    public static float weather(float v, int c, long t) { return (float) apply(weather, v, c, t); }
    public static double horizon(double v, int c, long t) { return apply(sky, v, c, t); }
    public static int color(int v, int c, long t) { return (int) apply(weather, v, c, t); }

    public static boolean allowsPrecipitation(boolean v, int c, long t) {
        // The boolean goes in as 1 or 0, and any nonzero result counts as true.
        return apply(weather, v ? 1D : 0D, c, t) != 0D;
    }

    public static Object precipitation(Object v, Object rain, Object snow, long t) {
        // Component 10 is asked with 0: a result of 1 picks rain, 2 picks snow, and anything else,
        // including 0 from no filter, keeps v.
        return switch ((int) apply(weather, 0D, 10, t)) {
            case 1 -> rain;
            case 2 -> snow;
            default -> v;
        };
    }
}

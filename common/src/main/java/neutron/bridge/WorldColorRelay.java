/*
 * Holds per-token sky and fog RGB overrides and optional replacement vector objects; channel 0 is
 * sky and channel 1 is fog in both lookups.
 */
package neutron.bridge;

import java.util.concurrent.ConcurrentHashMap;

/** Per-token sky and fog color overrides; a negative color keeps the vanilla value. */
public final class WorldColorRelay {
    private static final ConcurrentHashMap<Long, Object[]> COLORS = new ConcurrentHashMap<>();
    private WorldColorRelay() {}
    public static void bind(long token, int sky, int fog, Object skyVector, Object fogVector) {
        // Both colors negative unbinds the token, which drops any vectors too.
        if (sky < 0 && fog < 0) COLORS.remove(token);
        else COLORS.put(token, new Object[] {sky, fog, skyVector, fogVector});
    }

    public static int color(int vanilla, int channel, long token) {
        Object[] values = COLORS.get(token);
        if (values == null) return vanilla;
        int override = (int) values[channel];
        // Keeps the vanilla alpha: vanilla 0x80112233 with override 0x445566 gives 0x80445566.
        return override < 0 ? vanilla : (vanilla & 0xff000000) | override;
    }

    public static Object attribute(Object vanilla, int channel, long token) {
        // Integer attributes go through the color override; any other value is swapped for the
        // bound vector only when one exists and vanilla is non-null.
        if (vanilla instanceof Integer rgb) return color(rgb, channel, token);
        Object[] values = COLORS.get(token);
        return values == null || values[channel + 2] == null || vanilla == null ? vanilla : values[channel + 2];
    }
}

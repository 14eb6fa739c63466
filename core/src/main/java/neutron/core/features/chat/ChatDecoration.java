/*
 * Chat looks shared by every release: the timestamp format, the line background and the slide-in
 * of a new message. The background keeps the game's alpha, which carries its opacity setting and
 * the line's fade, scaled by the chosen opacity over the chosen colour. The slide starts one line
 * (9 units) down and eases to rest over the given time.
 */
package neutron.core.features.chat;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class ChatDecoration {
    /** Height of one chat line in the chat's own units. */
    private static final float LINE_HEIGHT = 9.0F;

    private ChatDecoration() {}

    /** For example 12-hour time with seconds and AM/PM formats as "3:07:09 PM"; amPm needs twelveHour. */
    public static DateTimeFormatter timeFormat(boolean twelveHour, boolean seconds, boolean amPm, ZoneId zone) {
        String pattern = (twelveHour ? "h:mm" : "HH:mm") + (seconds ? ":ss" : "")
                + (twelveHour && amPm ? " a" : "");
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).withZone(zone);
    }

    /** For example vanilla 0x80000000, rgb 0x112233 and opacity 0.5 give 0x40112233. */
    public static int background(int vanilla, int rgb, float opacity) {
        int alpha = Math.round((vanilla >>> 24) * Math.max(0.0F, Math.min(1.0F, opacity)));
        return alpha << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * The chat's vertical offset: a full line at arrival, easing out (cubic) to 0 once durationNanos
     * have passed.
     */
    public static float slide(long elapsedNanos, double durationNanos) {
        if (!(durationNanos > 0) || elapsedNanos >= durationNanos) return 0.0F;
        double remaining = 1.0 - Math.max(0L, elapsedNanos) / durationNanos;
        return (float) (LINE_HEIGHT * remaining * remaining * remaining);
    }
}

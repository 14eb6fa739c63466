/*
 * One play of an emote: which emote, and the System.nanoTime it started at. It is active from its
 * start for the emote's length.
 */
package neutron.core.portable.emotes;

public final class EmotePlayback {
    public final Emote emote;
    public final long startNanos;

    public EmotePlayback(Emote emote, long startNanos) {
        this.emote = emote;
        this.startNanos = startNanos;
    }

    /** The nanoTime difference is compared, not the raw values, so a wrapped clock still works. */
    public boolean active(long nanos) {
        long elapsed = nanos - startNanos;
        return elapsed >= 0 && elapsed < emote.durationNanos;
    }
}

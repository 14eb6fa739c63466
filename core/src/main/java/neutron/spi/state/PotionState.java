/*
 * Snapshot of one active effect for the core: namespaced id, display name, amplifier and the
 * remaining duration in ticks (-1 for an infinite effect).
 */
package neutron.spi.state;

public final class PotionState {
    public final String id;
    public final String name;
    public final int amplifier;
    public final int durationTicks;

    public PotionState(String id, String name, int amplifier, int durationTicks) {
        this.id = id;
        this.name = name;
        this.amplifier = amplifier;
        this.durationTicks = durationTicks;
    }
}

/*
 * Holds a read-only potion effect record of id, amplifier and remaining duration in ticks, all
 * fixed by the constructor.
 */
package neutron.core.game;

/** Immutable potion-effect snapshot. */
public final class PotionState
{
    public final int id;
    public final int amplifier;
    public final int durationTicks;

    public PotionState(final int id, final int amplifier, final int durationTicks)
    {
        this.id = id;
        this.amplifier = amplifier;
        this.durationTicks = durationTicks;
    }

    /** Displayed level: amplifier zero is level one. */
    public int level()
    {
        // For example, amplifier 2 yields level 3.
        return this.amplifier + 1;
    }
}

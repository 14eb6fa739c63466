/*
 * Holds a read-only potion effect record of id, amplifier and remaining duration in ticks, all
 * fixed by the constructor, and the game's name for the effect where the game reports one.
 */
package neutron.core.game;

/** Immutable potion-effect snapshot. */
public final class PotionState
{
    public final int id;
    public final int amplifier;
    public final int durationTicks;
    /** The game's display name, or null where the core names the effect by id. */
    public final String name;

    public PotionState(final int id, final int amplifier, final int durationTicks)
    {
        this(id, null, amplifier, durationTicks);
    }

    public PotionState(final int id, final String name, final int amplifier, final int durationTicks)
    {
        this.id = id;
        this.name = name;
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

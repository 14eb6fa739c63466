/*
 * Decides, at the entry of the game's cape layer, whether the cosmetic cape takes the place of
 * the game's one. It skips players the game shows no cape for, asks the lookup for a Replacement
 * for the player or render state, and lets a player's own cape win unless the replacement
 * prefers the cosmetic one. When the replacement then draws, the hook is told to skip the game's
 * cape for this call.
 */
package neutron.adapter.common.cosmetics.capes;

import java.util.function.Function;

/** Replaces the game's cape with the cosmetic one where the wardrobe has a cape to draw. */
public final class CapeEntry {
    /**
     * One call of the cape layer: the layer, its pose stack, buffers or collector and light, the
     * partial tick when the call carries one (0 otherwise) and whether humanoid armour is worn,
     * which lifts the game's cape.
     */
    public record Invocation(Object layer, Object pose, Object destination, int light,
            float livePartialTick, boolean humanoidArmor) {}

    /** A cosmetic cape ready to draw for one player. */
    public interface Replacement {
        /** Whether it is drawn even over a cape the player has of its own. */
        boolean preferNeutron();

        /** Draws into the call's destination and reports whether anything was drawn. */
        boolean draw(Invocation call) throws Throwable;
    }

    private final CapeBindings bindings;
    private final Function<Object, Replacement> replacements;

    /** replacements maps the player or render state to its Replacement, or null for none. */
    public CapeEntry(CapeBindings bindings, Function<Object, Replacement> replacements) {
        this.bindings = bindings;
        this.replacements = replacements;
    }

    /**
     * Draws the cosmetic cape and returns true when the game's own cape must be hidden for this
     * call; false leaves the game to draw as usual. Checked failures from drawing come back as
     * IllegalStateException.
     */
    public boolean hideCosmeticCape(Object[] args) {
        if (bindings.hidden(args)) return false;
        Replacement replacement = replacements.apply(bindings.actor(args));
        if (replacement == null || !replacement.preferNeutron() && bindings.ownCape(args)) return false;
        try {
            return replacement.draw(bindings.invocation(args));
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException(failure);
        }
    }
}

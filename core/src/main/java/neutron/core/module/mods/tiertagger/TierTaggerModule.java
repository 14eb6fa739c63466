/*
 * Tier Tagger: shows each player's ranking tier beside their name. Tiers come from the profile
 * endpoint the user sets, through TierLookup, which answers from its cache and fetches misses in
 * the background; each tick hands finished lookups to the cache. The module is the decoration the
 * game's name hooks ask for a suffix, a space, a colour code and the tier (" §6HT1§r"), and
 * isDecoratedName recognises a name carrying such a suffix, so badge checks still match it.
 */
package neutron.core.module.mods.tiertagger;

import java.util.UUID;
import java.util.regex.Pattern;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.TierDisplayAccess;

public final class TierTaggerModule extends Module implements TierDisplayAccess.Decoration {
    /** The suffix form suffix writes, with the closing reset optional. */
    private static final Pattern SUFFIX = Pattern.compile(" \u00a7[0-9a-fA-F][HL]T[1-5](\u00a7r)?");
    /** Colour code per tier level 1 to 5: gold, white, yellow, green, grey. */
    private static final char[] COLORS = {'6', 'f', 'e', 'a', '7'};

    private final TierLookup lookup = new TierLookup();
    private final StringSetting endpoint = register(new StringSetting("Endpoint", "", 256));

    public TierTaggerModule(GameAccess game) {
        super(game, "Tier Tagger", "Shows each player's ranking tier beside their name.", Category.PLAYER);
    }

    @Override public void onTick() {
        lookup.configure(endpoint.get());
        lookup.publish();
    }

    /** Null while the module is off, the endpoint is unset or the player's tier is not known yet. */
    @Override public String suffix(UUID id, boolean tab, boolean compact) {
        if (!isEnabled()) return null;
        TierLookup.Tier tier = lookup.tier(id);
        if (tier == null) return null;
        return " \u00a7" + COLORS[tier.ordinal() / 2] + tier.name() + "\u00a7r";
    }

    /** True when text is shown followed by exactly one tier suffix. */
    public static boolean isDecoratedName(String text, String shown) {
        return text.length() > shown.length() && text.startsWith(shown)
                && SUFFIX.matcher(text.substring(shown.length())).matches();
    }
}

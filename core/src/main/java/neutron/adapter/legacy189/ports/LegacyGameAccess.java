/*
 * Adapts the core game facade to the SPI interfaces, passing most queries straight through and
 * rebuilding player, armor and potion snapshots as SPI types. Pitch, dimension and armor metadata
 * come from separately injected sources. The public constructor wires them to the view angles, the
 * replay bridge's current world and a LegacyArmor reader, while the package constructor accepts
 * them directly.
 */
package neutron.adapter.legacy189.ports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.spi.GameAccess;
import neutron.spi.port.GammaAccess;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

/** Game facade that converts the core's snapshots into SPI snapshots. */
public final class LegacyGameAccess implements GameAccess, GammaAccess {
    /**
     * Display names indexed by numeric effect id; index 0 and the null entries have no name, and
     * potions() falls back to "Effect <id>" for them and for ids beyond the table.
     */
    private static final String[] EFFECT_NAMES = {
        "", "Speed", "Slowness", "Haste", "Mining Fatigue", "Strength", "Instant Health",
        "Instant Damage", "Jump Boost", "Nausea", "Regeneration", "Resistance", "Fire Resistance",
        "Water Breathing", "Invisibility", "Blindness", "Night Vision", "Hunger", "Weakness",
        "Poison", "Wither", "Health Boost", "Absorption", "Saturation", "Glowing", null, null,
        "Luck", "Bad Luck"
    };

    private final neutron.core.game.GameAccess game;
    private final DoubleSupplier pitch;
    private final IntSupplier dimension;
    /**
     * Null when armor metadata could not be bound, in which case armor() always returns an empty
     * array.
     */
    private final LegacyArmor armor;

    public LegacyGameAccess(GameAccessImpl game) {
        this(game, pitchReader(game),
                () -> game.replayBridge().worldDimension(game.replayBridge().world()),
                LegacyArmor.bind(game));
    }

    LegacyGameAccess(
            neutron.core.game.GameAccess game,
            DoubleSupplier pitch,
            IntSupplier dimension,
            LegacyArmor armor) {
        this.game = game;
        this.pitch = pitch;
        this.dimension = dimension;
        this.armor = armor;
    }

    private static DoubleSupplier pitchReader(GameAccessImpl game) {
        RenderAccess.ViewAngles angles = game.viewAngles();
        // When no view angles are available, pitch reads as NaN, which playerState passes on as a
        // float NaN.
        return angles == null ? () -> Double.NaN : () -> angles.pitch(angles.player());
    }

    @Override public boolean isInWorld() { return game.isInWorld(); }
    @Override public boolean isScreenOpen() { return game.isScreenOpen(); }
    @Override public int fps() { return game.fps(); }
    @Override public String playerName() { return game.playerName(); }
    @Override public int ping() { return game.ping(); }
    @Override public String serverAddress() { return game.serverAddress(); }
    @Override public boolean isSingleplayer() { return game.isSingleplayer(); }
    @Override public double guiScale() { return game.guiScale(); }
    /**
     * The value is narrowed to float before it reaches the core.
     */
    @Override public double setGamma(double value) { return game.setGamma((float) value); }

    @Override
    public PlayerState playerState() {
        neutron.core.game.PlayerState state = game.playerState();
        if (state == null) return null;
        int id = dimension.getAsInt();
        String dimensionId;
        // Legacy numeric dimensions map to namespaced ids; any other value, such as 7, becomes
        // "legacy:dimension_7".
        switch (id) {
            case -1: dimensionId = "minecraft:the_nether"; break;
            case 0: dimensionId = "minecraft:overworld"; break;
            case 1: dimensionId = "minecraft:the_end"; break;
            default: dimensionId = "legacy:dimension_" + id; break;
        }
        return new PlayerState(state.x, state.y, state.z, state.yaw, (float) pitch.getAsDouble(),
                state.flying, state.biomeName, dimensionId);
    }

    @Override
    public ItemState[] armor() {
        if (armor == null) return new ItemState[0];
        neutron.core.game.ItemState[] items = game.armor();
        // Entries are enriched with reflected registry ids and stack sizes; a reflective failure
        // surfaces as IllegalStateException from convert.
        return items.length == 0 ? new ItemState[0] : armor.convert(items);
    }

    @Override
    public List<PotionState> potions() {
        List<neutron.core.game.PotionState> effects = game.potions();
        if (effects.isEmpty()) return Collections.emptyList();
        List<PotionState> result = new ArrayList<>(effects.size());
        for (neutron.core.game.PotionState effect : effects) {
            String name = effect.id > 0 && effect.id < EFFECT_NAMES.length ? EFFECT_NAMES[effect.id] : null;
            if (name == null) name = "Effect " + effect.id;
            // Only ids 1 through 23 get a minecraft id built from the lowercased name, so 4 gives
            // "minecraft:mining_fatigue"; 0 and ids from 24 up keep "legacy:effect_<id>" even when
            // the table names them, as with 27 and "Luck".
            boolean vanilla = effect.id >= 1 && effect.id <= 23;
            String id = vanilla ? "minecraft:" + name.toLowerCase(Locale.ROOT).replace(' ', '_')
                    : "legacy:effect_" + effect.id;
            result.add(new PotionState(id, name, effect.amplifier, effect.durationTicks));
        }
        // The result is read-only, and the empty case returns the shared empty list.
        return Collections.unmodifiableList(result);
    }
}

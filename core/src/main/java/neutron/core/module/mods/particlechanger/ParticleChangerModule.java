/*
 * Particle Changer: multiplies, resizes and recolours particles, hides them all or by kind (block
 * breaking, hits, explosions, smoke), shows critical and sharpness particles on every hit, and
 * can clear the player's own potion swirls in first person. On the modern releases the adapter's
 * ParticleChangerAccess takes the settings, and ParticleDensity turns the density into particles
 * per spawn there; disabling clears it back to the game's particles.
 */
package neutron.core.module.mods.particlechanger;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.spi.port.ParticleChangerAccess;

public final class ParticleChangerModule extends Module {
    private final NumberSetting density = register(new NumberSetting("Density", 0, 5, 0.25, 1));
    private final NumberSetting size = register(new NumberSetting("Size", 0.25, 3, 0.05, 1));
    private final BoolSetting recolor = register(new BoolSetting("Recolor", false));
    private final ColorSetting color = register(new ColorSetting("Color", 0xFFFFFFFF));
    private final BoolSetting all = register(new BoolSetting("Hide All", false));
    private final BoolSetting blocks = register(new BoolSetting("Hide Block Particles", false));
    private final BoolSetting hits = register(new BoolSetting("Hide Hit Particles", false));
    private final BoolSetting explosions = register(new BoolSetting("Hide Explosions", false));
    private final BoolSetting smokes = register(new BoolSetting("Hide Smoke", false));
    private final BoolSetting effects = register(new BoolSetting("Clear Own Effects", false));
    private final BoolSetting qualifiedHits = register(new BoolSetting("Always Critical", false));
    private final BoolSetting enchantedHits = register(new BoolSetting("Always Sharpness", false));
    private final ParticleChangerAccess particles;

    public ParticleChangerModule(GameAccess game) {
        super(game, "Particle Changer", "Change the amount, size and colour of particles.", Category.RENDER);
        particles = game.feature(ParticleChangerAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override protected void onEnable() {
        particles.configure(density.getFloat(), size.getFloat(), recolor.isOn(), color.argb() & 0xFFFFFF, all.isOn(),
                blocks.isOn(), hits.isOn(), explosions.isOn(), smokes.isOn(), effects.isOn(), qualifiedHits.isOn(),
                enchantedHits.isOn());
    }

    @Override protected void onDisable() { particles.clear(); }
}

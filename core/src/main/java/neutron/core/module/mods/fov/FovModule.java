/*
 * FOV: the dynamic field of view, with each of the game's causes (sprinting, the speed and slowness
 * effects, flying, drawing a bow) kept or left out. On the modern releases the adapter's
 * WorldFovAccess samples the player each tick; the policy works the game's modifier out again from
 * the kept causes only (flying 1.1, half the speed gain, a drawn bow up to 15% narrower), eases it
 * by half each tick as the game does, and draws the game's FOV option times that modifier.
 * Disabling withdraws the policy.
 */
package neutron.core.module.mods.fov;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.spi.port.WorldFovAccess;

public final class FovModule extends Module {
    private final BoolSetting sprinting = register(new BoolSetting("Sprinting", true));
    private final BoolSetting speed = register(new BoolSetting("Speed Effect", true));
    private final BoolSetting slowness = register(new BoolSetting("Slowness Effect", true));
    private final BoolSetting flying = register(new BoolSetting("Flying", true));
    private final BoolSetting bow = register(new BoolSetting("Bow", true));
    private final WorldFovAccess fov;

    public FovModule(GameAccess game) {
        super(game, "FOV", "Choose what changes your field of view.", Category.RENDER);
        fov = game.feature(WorldFovAccess.class).orElseThrow();
    }

    @Override protected void onEnable() { fov.setPolicy(new Policy()); }

    @Override protected void onDisable() { fov.setPolicy(null); }

    private final class Policy implements WorldFovAccess.Policy {
        /** The modifier at the last two ticks. */
        private volatile float previous = 1, current = 1;

        @Override public void sample(Object player, float delta, float prior, double movement, double baseSpeed,
                double sprintBonus, double speedBonus, double slowBonus, boolean flies, int drawTicks) {
            double kept = movement;
            if (!sprinting.isOn()) kept /= 1 + sprintBonus;
            if (!speed.isOn()) kept /= 1 + speedBonus;
            if (!slowness.isOn()) kept /= 1 + slowBonus;
            float target = player == null ? 1 : (float) ((flies && flying.isOn() ? 1.1 : 1) * (kept + 1) / 2);
            if (bow.isOn() && drawTicks > 0) {
                float drawn = Math.min(1, drawTicks / 20F);
                target *= 1 - drawn * drawn * 0.15F;
            }
            previous = current;
            current += (target - current) * 0.5F;
        }

        @Override public double degrees(Object player, float original, int base, float partial) {
            return base * (previous + (current - previous) * partial);
        }
    }
}

/*
 * Shows the entity the local player last hit, read live from the melee feed: its name, health,
 * distance and, for entities that wear armour, the armour it wears from head to feet. The panel
 * stays for the chosen time after the hit, and while the entity is visible.
 */
package neutron.core.module.mods.pvpinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.MeleeObservation;

/** The last hit target's name, health, distance and armour. */
public final class PvpInfoModule extends HudElement implements MeleeObservation.Listener {
    private final NumberSetting duration = register(new NumberSetting("Duration", 1, 30, 1, 5));
    private final MeleeObservation feed;
    private volatile UUID target;
    private int age;

    public PvpInfoModule(GameAccess game) {
        super(game, "PvP Info", "Shows the health, distance and armour of the player you hit.", Category.HUD,
                0, 48, HudLayout.Anchor.TOP_LEFT, 8, 296, 0xFFFFFFFF);
        this.feed = game.feature(MeleeObservation.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        feed.addListener(this);
    }

    @Override
    protected void onDisable() {
        feed.removeListener(this);
        target = null;
    }

    @Override
    public void attacked(UUID hit, double x, double y, double z, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        target = hit;
        age = 0;
    }

    @Override
    public void onTick() {
        if (target != null && ++age > duration.getDouble() * 20) target = null;
    }

    /** The target's rows while it is shown and visible. */
    public String[] lines() {
        UUID id = target;
        MeleeObservation.Target view = id == null ? null : feed.resolve(id);
        if (view == null || !view.visible()) return new String[0];
        List<String> lines = new ArrayList<>();
        lines.add(view.name());
        lines.add(String.format(Locale.ROOT, "Health: %.1f / %.1f", view.health(), view.maxHealth()));
        lines.add(String.format(Locale.ROOT, "Distance: %.1f", view.distance()));
        if (view.rendersArmor()) {
            for (int slot = 3; slot >= 0; slot--) {
                String armor = view.armorName(slot);
                if (armor != null) lines.add(armor);
            }
        }
        return lines.toArray(new String[0]);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}

/*
 * Hitboxes: outlines the hit box of each rendered entity in a chosen colour and width, with a line
 * along where it looks. On 1.8.9 the world pass hands the entities' boxes to drawHitboxes, which
 * draws them through OpenGlWorldOverlay; on the modern releases the adapter's EntityBoxesAccess
 * outlines them in the module's style while the module is on.
 */
package neutron.core.module.mods.hitboxes;

import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.OpenGlWorldOverlay;
import neutron.spi.port.EntityBoxesAccess;

public final class HitboxesModule extends Module {
    private final ColorSetting color = register(new ColorSetting("Color", 0xFFFFFFFF));
    private final NumberSetting width = register(new NumberSetting("Line Width", 1, 5, 0.5, 1));
    private final BoolSetting look = register(new BoolSetting("Look Line", true));
    /** The adapter's entity boxes port on the modern releases; null on 1.8.9. */
    private final EntityBoxesAccess boxes;

    public HitboxesModule(GameAccess game) {
        super(game, "Hitboxes", "Outline the hit boxes of entities.", Category.RENDER);
        boxes = game.feature(EntityBoxesAccess.class).orElse(null);
    }

    @Override protected void onEnable() {
        if (boxes == null) return;
        boxes.setListener(new EntityBoxesAccess.Listener() {
            @Override public int color() { return color.argb() & 0xFFFFFF; }
            @Override public float lineWidth() { return width.getFloat(); }
            @Override public boolean look() { return look.isOn(); }
        });
    }

    @Override protected void onDisable() {
        if (boxes != null) boxes.setListener(null);
    }

    /** Outlines the 1.8.9 entities the world pass reports; the look line only where Look Line is on. */
    public void drawHitboxes(Consumer<RenderAccess.EntityBoxConsumer> entities) {
        if (!isEnabled() || boxes != null) return;
        OpenGlWorldOverlay.hitboxes(color.argb() & 0xFFFFFF, width.getFloat(), sink -> entities.accept(
                (box, eye, direction) -> sink.accept(box, eye, look.isOn() ? direction : null)));
    }
}

/*
 * TNT Countdown: a label above each lit TNT with the seconds its fuse has left (FuseCountdown),
 * after a "TNT " prefix in a chosen colour, with an optional background box and text shadow. On
 * the modern releases the labels are recorded through the adapter's TntLabelAccess each tick; on
 * 1.8.9 the world pass has TntLabelRenderer draw them each frame.
 */
package neutron.core.module.mods.tntcountdown;

import neutron.core.features.tntcountdown.FuseCountdown;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.spi.port.TntLabelAccess;

public final class TntCountdownModule extends Module {
    private final ColorSetting prefixColor = register(new ColorSetting("Prefix Color", 0xFFFF5555));
    private final BoolSetting background = register(new BoolSetting("Background", true));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));

    private TntLabelRenderer renderer;

    public TntCountdownModule(GameAccess game) {
        super(game, "TNT Countdown", "Shows the fuse time left above lit TNT.", Category.WORLD);
    }

    @Override
    public void onTick() {
        TntLabelAccess labels = game.feature(TntLabelAccess.class).orElse(null);
        if (labels == null) return;
        labels.visible(1f, (fuse, x, y, z) -> {
            FuseCountdown reading = new FuseCountdown(fuse);
            labels.label(x, y, z, "TNT ", prefixColor.get(), reading.text, reading.color,
                    shadow.isOn(), background.isOn());
        });
    }

    /** A pass that records nothing takes the last labels away. */
    @Override
    protected void onDisable() {
        game.feature(TntLabelAccess.class).ifPresent(labels -> labels.visible(1f, (fuse, x, y, z) -> { }));
        if (renderer != null) renderer.dispose();
        renderer = null;
    }

    /** The 1.8.9 world pass: draws the labels while the world's matrices are loaded. */
    public void renderWorld(RenderAccess.TntCountdown tnt, float partialTicks) {
        if (!isEnabled()) return;
        if (renderer == null) renderer = new TntLabelRenderer(game);
        renderer.draw(tnt, partialTicks, FuseCountdown::new, prefixColor.get(), background.isOn(),
                shadow.isOn());
    }
}

/*
 * Motion Blur: blends each world frame with the frames before it, the history's share set by the
 * strength. On 1.8.9 the world pass calls afterWorld, which runs OpenGlMotionBlur over the frame
 * just drawn; on the modern releases the adapter's WorldFrameHistory asks the module's blend, whose
 * weight MotionBlurHistory gives, every world frame while the module is on.
 */
package neutron.core.module.mods.motionblur;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.core.render.MotionBlurHistory;
import neutron.core.replay.spi.GameBridge;
import neutron.core.ui.render.OpenGlMotionBlur;
import neutron.spi.port.WorldFrameHistory;

public final class MotionBlurModule extends Module {
    private final NumberSetting strength = register(new NumberSetting("Strength", 0, 0.95, 0.05, 0.5));
    /** The adapter's frame history on the modern releases; null on 1.8.9, where the GL pass draws. */
    private final WorldFrameHistory frames;
    private final MotionBlurHistory history = new MotionBlurHistory();
    private OpenGlMotionBlur pass;

    public MotionBlurModule(GameAccess game) {
        super(game, "Motion Blur", "Blur the world as the camera moves.", Category.RENDER);
        frames = game.feature(WorldFrameHistory.class).orElse(null);
    }

    @Override protected void onEnable() {
        if (frames == null) return;
        history.reset();
        frames.onWorldFrame((token, now) -> history.nextWeight(token, now, strength.get()));
    }

    @Override protected void onDisable() {
        if (frames != null) frames.onWorldFrame(null);
        else if (pass != null) { pass.close(); pass = null; }
    }

    /** Blends the 1.8.9 frame the world pass just drew; called once a frame after the world. */
    public void afterWorld() {
        if (!isEnabled() || frames != null) return;
        if (pass == null) pass = new OpenGlMotionBlur();
        GameBridge bridge = game.replayBridge();
        pass.frame(bridge == null ? null : bridge.world(), System.nanoTime(), strength.get());
    }
}

/*
 * Color Saturation: grades the world image by saturation, contrast, brightness and a hue turn. On
 * 1.8.9 the world pass calls afterWorld, which runs WorldColorPass over what the world drew; on the
 * modern releases each tick hands the adapter's WorldPostEffects the saturation and a colour matrix
 * doing what the pass's shader does after it: the hue turn about the gray axis, then contrast
 * around 0.5, then brightness.
 */
package neutron.core.module.mods.colorsaturation;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.WorldPostEffects;

public final class ColorSaturationModule extends Module {
	private final NumberSetting saturation = register(new NumberSetting("Saturation", 0, 2, 0.05, 1.2));
	private final NumberSetting contrast = register(new NumberSetting("Contrast", 0, 2, 0.05, 1));
	private final NumberSetting brightness = register(new NumberSetting("Brightness", 0, 2, 0.05, 1));
	private final NumberSetting hue = register(new NumberSetting("Hue", 0, 1, 0.01, 0));
	/** The adapter's post effects on the modern releases; null on 1.8.9, where the pass draws. */
	private final WorldPostEffects effects;
	private WorldColorPass pass;

	public ColorSaturationModule(GameAccess game) {
		super(game, "Color Saturation", "Change the saturation, contrast, brightness and hue of the world.",
				Category.RENDER);
		effects = game.feature(WorldPostEffects.class).orElse(null);
	}

	@Override public void onTick() {
		if (effects != null) effects.colorWorld(saturation.getFloat(),
				matrix(contrast.getFloat(), brightness.getFloat(), hue.getFloat()));
	}

	@Override protected void onDisable() {
		if (effects != null) effects.colorWorld(1, null);
		else if (pass != null) { pass.release(); pass = null; }
	}

	/** Grades what the 1.8.9 world pass drew; the world pass calls it once a frame after the world. */
	public void afterWorld() {
		if (!isEnabled() || effects != null) return;
		if (pass == null) pass = new WorldColorPass();
		pass.draw(saturation.getFloat(), contrast.getFloat(), brightness.getFloat(), hue.getFloat());
	}

	/**
	 * Row-major 4x4 matrix on (r, g, b, 1): the hue rotation by turns of a full circle about the
	 * gray axis, then ((c - 0.5) * contrast + 0.5) * brightness.
	 */
	static float[] matrix(float contrast, float brightness, float hueTurns) {
		double radians = hueTurns * Math.PI * 2, cos = Math.cos(radians), sin = Math.sin(radians) / Math.sqrt(3);
		double same = cos + (1 - cos) / 3, scale = contrast * brightness;
		double[] rotation = {same, (1 - cos) / 3 - sin, (1 - cos) / 3 + sin};
		float offset = 0.5F * brightness * (1 - contrast);
		float[] m = new float[16];
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) m[row * 4 + column] = (float) (scale * rotation[(column - row + 3) % 3]);
			m[row * 4 + 3] = offset;
		}
		m[15] = 1;
		return m;
	}
}

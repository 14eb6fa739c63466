/*
 * Fog: the module for the game's fog, and the Access a fog driver needs from the game: the kind of
 * fog at the camera and the GL fog and clear-colour state it sets (FogAccess answers it by
 * reflection). Its settings scale the fog: Distance Fog for the open-air and dimension fog, Liquid
 * Fog under water and lava (0 removes it, 1 is the game's, 2 brings it twice as close), and Fog
 * Start moves where linear fog begins; blindness and cloud fog stay the game's. On 1.8.9 the
 * world pass hands fog the values the game just set up; on the modern releases the fog start and
 * end pass through the filter the module binds on the adapter's FogControl.
 */
package neutron.core.module.mods.fog;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.FogControl;

public final class FogModule extends Module {
    /** What the game offers for fog. */
    public interface Access {
        /** The fog case at the camera, or null before a world and camera exist. */
        FogAccess.FogType typeAtCamera(Object renderer, float time);

        void setMode(int mode);

        void setDensity(float density);

        void setStart(float start);

        void setEnd(float end);

        void setClearColor(float red, float green, float blue, float alpha);
    }

    /** GL_LINEAR, the mode of the modern releases' fog. */
    private static final int LINEAR = 9729;
    /** The fog control relay's codes for the fog start and end values. */
    private static final int START = 2, END = 3;

    private final NumberSetting distance = register(new NumberSetting("Distance Fog", 0, 4, 0.05, 1));
    private final NumberSetting liquid = register(new NumberSetting("Liquid Fog", 0, 4, 0.05, 1));
    private final NumberSetting start = register(new NumberSetting("Fog Start", 0, 1, 0.05, 1));

    public FogModule(GameAccess game) {
        super(game, "Fog", "Changes the game's fog.", Category.RENDER);
    }

    @Override
    protected void onEnable() {
        game.feature(FogControl.class).ifPresent(control -> control.filter(this::filter, color -> color));
    }

    @Override
    protected void onDisable() {
        game.feature(FogControl.class).ifPresent(control -> control.filter(null, null));
    }

    /** The fog after the settings, from the game's values for the case at the camera. */
    FogParameters adjust(FogAccess.FogType type, FogParameters vanilla) {
        if (type == null || type == FogAccess.FogType.BLINDNESS || type == FogAccess.FogType.CLOUD) return vanilla;
        boolean fluid = type == FogAccess.FogType.WATER || type == FogAccess.FogType.LAVA;
        return vanilla.scaleStart(start.getFloat()).scale((fluid ? liquid : distance).getFloat());
    }

    /** 1.8.9: replaces the fog the game just set up with the adjusted one. */
    public void fog(Access access, Object renderer, float time, int mode, float density, float start,
                    float end) {
        if (!isEnabled()) return;
        FogParameters vanilla = new FogParameters(mode, density, start, end);
        FogParameters fog = adjust(access.typeAtCamera(renderer, time), vanilla);
        if (fog == vanilla) return;
        access.setMode(fog.mode);
        access.setDensity(fog.density);
        access.setStart(fog.start);
        access.setEnd(fog.end);
    }

    /**
     * The modern releases' fog start and end, as linear open-air fog; with no fog left (an
     * exponential result of zero density) both are pushed out of sight.
     */
    private Object filter(Integer method, Object[] values) {
        if ((method != START && method != END) || !(values[0] instanceof Float)) return values[0];
        float value = (Float) values[0];
        FogParameters fog = adjust(FogAccess.FogType.DISTANCE, new FogParameters(LINEAR, 0, value, value));
        if (fog.mode != LINEAR) return Float.MAX_VALUE;
        return method == START ? fog.start : fog.end;
    }
}

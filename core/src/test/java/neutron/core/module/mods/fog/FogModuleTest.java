package neutron.core.module.mods.fog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.NumberSetting;
import org.junit.jupiter.api.Test;

/** The 1.8.9 fog the game just set up, changed by the settings for the case at the camera. */
class FogModuleTest {
    private final List<String> set = new ArrayList<>();
    private FogAccess.FogType type;

    private final FogModule.Access access = new FogModule.Access() {
        @Override public FogAccess.FogType typeAtCamera(Object renderer, float time) { return type; }
        @Override public void setMode(int mode) { set.add("mode " + mode); }
        @Override public void setDensity(float density) { set.add("density " + density); }
        @Override public void setStart(float start) { set.add("start " + start); }
        @Override public void setEnd(float end) { set.add("end " + end); }
        @Override public void setClearColor(float red, float green, float blue, float alpha) { }
    };

    @Test
    void distanceAndLiquidFogFollowTheirSettingsAndBlindnessStays() {
        GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
                new Class<?>[] {GameAccess.class}, (proxy, method, args) ->
                        method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                                : method.getReturnType() == boolean.class ? false : null);
        ModuleManager modules = new ModuleManager(game);
        modules.register(new FogModule(game));
        FogModule fog = (FogModule) modules.get("Fog");
        fog.setEnabled(true);
        fog.<NumberSetting>getSetting("Distance Fog").set(2.0);
        fog.<NumberSetting>getSetting("Liquid Fog").set(0.0);

        type = FogAccess.FogType.DISTANCE;
        fog.fog(access, "renderer", 0.5f, 9729, 0, 20, 80);
        type = FogAccess.FogType.WATER;
        fog.fog(access, "renderer", 0.5f, 2048, 0.1f, 0, 0);
        type = FogAccess.FogType.BLINDNESS;
        fog.fog(access, "renderer", 0.5f, 9729, 0, 1, 5);
        // Linear fog twice as close; no liquid fog at all (exponential at zero density).
        assertEquals(List.of("mode 9729", "density 0.0", "start 10.0", "end 40.0",
                "mode 2048", "density 0.0", "start 0.0", "end 0.0"), set);
    }
}

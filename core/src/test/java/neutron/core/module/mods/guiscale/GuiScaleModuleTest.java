package neutron.core.module.mods.guiscale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;

import neutron.bridge.Bridge;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.NumberSetting;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GuiScaleModuleTest {
    @AfterEach
    void unbind() {
        Bridge.bindGuiScale(null);
    }

    @Test
    void the189HudPassReadsTheHudScaleOnItsOwnThreadAndRestoresInReverse() throws Exception {
        ModuleManager modules = new ModuleManager(null);
        GuiScaleModule.register(modules, null, true);
        GuiScaleModule module = (GuiScaleModule) modules.definition("GUI Scale");
        Bridge.guiScaleEnter();
        assertEquals(2, Bridge.guiScale(2));
        Bridge.guiScaleExit();

        module.setEnabled(true);
        ((NumberSetting) module.getSetting("HUD Scale")).set(3.0);
        Bridge.guiScaleEnter();
        assertEquals(3, Bridge.guiScale(2));
        assertEquals(2, CompletableFuture.supplyAsync(() -> Bridge.guiScale(2)).get());
        ((NumberSetting) module.getSetting("HUD Scale")).set(1.0);
        Bridge.guiScaleEnter();
        assertEquals(1, Bridge.guiScale(2));
        Bridge.guiScaleExit();
        assertEquals(3, Bridge.guiScale(2));
        Bridge.guiScaleExit();
        assertEquals(2, Bridge.guiScale(2));
    }
}

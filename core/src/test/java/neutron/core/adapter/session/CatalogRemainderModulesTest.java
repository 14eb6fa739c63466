package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.InGameUi;
import neutron.spi.port.ChatAccess;
import neutron.spi.port.DisplayChatFilter;
import neutron.spi.port.G2mGuiScale;
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.ScreenshotAccess;
import neutron.spi.port.SidebarAccess;
import neutron.spi.port.SoundVolumeAccess;
import org.junit.jupiter.api.Test;

/** The catalog's remaining modules as the modern session registers them over the adapter's ports. */
class CatalogRemainderModulesTest {
    private final List<Object[]> handed = new ArrayList<>();
    private final PortSession game = new PortSession();

    /** Records each call on a port: the method name, then its arguments. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            if (args != null) call.addAll(java.util.Arrays.asList(args));
            handed.add(call.toArray());
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == Optional.class) return Optional.empty();
            return null;
        }));
    }

    private Module registered(String name, Class<?>... served) {
        for (Class<?> type : served) game.ports.put(type, recorder(type));
        ModernSession session = new ModernSession(game.adapter, access -> game.part(InGameUi.class));
        ModuleManager modules = new ModuleManager(session);
        ModernModules.register(modules, session);
        handed.clear();
        return modules.get(name);
    }

    private Object[] last(String method) {
        for (int i = handed.size() - 1; i >= 0; i--) if (handed.get(i)[0].equals(method)) return handed.get(i);
        return null;
    }

    @Test
    void unservedPortsLeaveTheirModulesOut() {
        assertNull(registered("Chat"));
        assertNull(registered("Sound Changer"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void chatHandsItsPresentationAndHiddenTextToThePorts() {
        Module chat = registered("Chat", ChatAccess.class, DisplayChatFilter.class);
        ((NumberSetting) chat.getSetting("Scale")).set(1.5);
        ((ColorSetting) chat.getSetting("Background Color")).set(0xFF112233);
        ((NumberSetting) chat.getSetting("Background Opacity")).set(0.5);
        chat.setEnabled(true);
        ChatAccess.Presentation presentation = (ChatAccess.Presentation) last("presentation")[1];
        assertEquals(1.5, presentation.scale(1.0));
        assertEquals(1000, presentation.limit(100));
        assertEquals(0x40112233, presentation.background(0x80000000));
        ((StringSetting) chat.getSetting("Hide Messages Containing")).set("spam");
        Predicate<String> hidden = (Predicate<String>) last("filter")[1];
        assertTrue(hidden.test("\u00A7aSPAM here"));
        assertFalse(hidden.test("hello"));
        chat.setEnabled(false);
        assertNull(last("presentation")[1]);
        assertNull(last("filter")[1]);
    }

    @Test
    void settingsReachTheScaleRawInputPackAndSoundPorts() {
        Module scale = registered("GUI Scale", G2mGuiScale.class);
        scale.setEnabled(true);
        ((NumberSetting) scale.getSetting("Menu Scale")).set(3.0);
        assertEquals(List.of("setScales", 0, 3), List.of(last("setScales")));
        scale.setEnabled(false);
        assertEquals(List.of("setScales", 0, 0), List.of(last("setScales")));

        Module raw = registered("Raw Input", RawInputAccess.class);
        raw.setEnabled(true);
        raw.setEnabled(false);
        assertEquals(List.of("enable", "restore"), handed.stream().map(call -> call[0]).toList());

        Module packs = registered("Pack Organizer", PackOrganizerAccess.class);
        packs.setEnabled(true);
        ((ModeSetting) packs.getSetting("Sort")).set("Recent");
        ((BoolSetting) packs.getSetting("Show Incompatible")).set(false);
        packs.onTick();
        assertEquals(List.of("update", PackOrganizerAccess.Sort.RECENT, false), List.of(last("update")));
        packs.setEnabled(false);
        assertNotNull(last("restore"));

        Module sound = registered("Sound Changer", SoundVolumeAccess.class);
        sound.setEnabled(true);
        ((NumberSetting) sound.getSetting("Bow")).set(50.0);
        assertEquals(Map.of("minecraft:random.bow", 0.5F), last("volumes")[1]);
        sound.setEnabled(false);
        assertEquals(Map.of(), last("volumes")[1]);
    }

    @Test
    void theScoreboardTakesTheSidebarAndTheScreenshotPolicyNamesTheFolder() {
        Module scoreboard = registered("Scoreboard", SidebarAccess.class);
        scoreboard.setEnabled(true);
        SidebarAccess.Replacement replacement = (SidebarAccess.Replacement) last("replacement")[1];
        assertTrue(replacement.replace("Bed Wars", List.of(new SidebarAccess.Row("Red", "3"))));
        scoreboard.setEnabled(false);
        assertNull(last("replacement")[1]);

        Module screenshot = registered("Screenshot", ScreenshotAccess.class);
        ((BoolSetting) screenshot.getSetting("Copy to Clipboard")).set(false);
        ((StringSetting) screenshot.getSetting("Folder")).set("shots");
        screenshot.setEnabled(true);
        ScreenshotAccess.Policy policy = (ScreenshotAccess.Policy) last("policy")[1];
        assertEquals(new java.io.File("shots"), policy.directory());
        screenshot.setEnabled(false);
        assertNull(last("policy")[1]);
    }
}

package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.emotes.Emote;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.FoodValues;
import neutron.spi.port.G2mInventory;
import neutron.spi.port.ConsumableInventory;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.TierDisplayAccess;
import neutron.spi.port.TrackedInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModernModulesTest {
    @TempDir Path directory;
    private final PortSession game = new PortSession();
    private final List<Object> calls = new ArrayList<>();
    private Supplier<?> sampler;
    private BadgePresence.Lookup lookup;

    /** Records each call on a port; capture answers an origin, movement is key 17. */
    private <T> T port(Class<T> type) {
        T port = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("sampler")) sampler = (Supplier<?>) args[0];
            if (method.getName().equals("setLookup")) lookup = (BadgePresence.Lookup) args[0];
            calls.add(args == null ? method.getName() : method.getName() + Arrays.asList(args));
            if (method.getName().equals("capture")) return new LocalEmotes.Origin("player", "world", "session", null, 0, 64, 0);
            if (method.getName().equals("movement")) return args[0].equals(17);
            return method.getReturnType() == boolean.class ? false : null;
        }));
        game.ports.put(type, port);
        return port;
    }

    @Test
    void modulesRegisterOnlyWhereTheirPortsAreServed() {
        String[] names = {"Saturation", "Item Counter", "Potion Counter", "Item Tracker", "Emotes", "Tier Tagger",
                "Neutron Badges"};
        ModuleManager without = new PortSession().open(directory);
        for (String name : names) assertNull(without.get(name), name);
        for (Class<?> type : List.of(FoodValues.class, G2mInventory.class, ConsumableInventory.class,
                TrackedInventory.class, LocalEmotes.class, TierDisplayAccess.class, BadgePresence.class)) port(type);
        ModuleManager with = game.open(directory);
        for (String name : names) assertNotNull(with.get(name), name);
    }

    @Test
    void anEmotePosesThePlayerThroughThePortUntilAMovementKey() {
        port(LocalEmotes.class);
        EmotesModule emotes = (EmotesModule) game.open(directory).get("Emotes");
        assertNull(sampler.get());
        emotes.choose(Emote.WAVE);
        assertNotNull(sampler.get());
        emotes.onKeyPressed(17);
        assertNull(sampler.get());
    }

    @Test
    void theTierTaggerDecoratesNamesThroughThePort() {
        port(TierDisplayAccess.class);
        Module tiers = game.open(directory).get("Tier Tagger");
        assertEquals(List.of("decorate" + List.of(tiers)), calls);
    }

    @Test
    void theBadgeWorkerAnswersThePresencePortWhileOn() throws Exception {
        port(BadgePresence.class);
        Module badges = game.open(directory).get("Neutron Badges");
        int closed;
        try (ServerSocket unused = new ServerSocket(0)) { closed = unused.getLocalPort(); }
        badges.<StringSetting>getSetting("Service URL").set("http://localhost:" + closed + "/");
        badges.setEnabled(true);
        assertEquals("configure[true, true, false, true, Classic, true]", calls.get(0));
        assertEquals(Map.of(), lookup.cosmetics(1, UUID.randomUUID()));
        assertNull(lookup.badge(1, UUID.randomUUID(), true));
        calls.clear();
        badges.setEnabled(false);
        assertEquals(List.of("setLookup[null]", "configure[false, false, false, false, Classic, false]"), calls);
    }
}

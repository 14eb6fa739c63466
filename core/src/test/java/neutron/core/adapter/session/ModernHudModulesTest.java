package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.Setting;
import neutron.core.render.TextureStore;
import neutron.core.render.UiCanvas;
import neutron.core.render.UiResources;
import neutron.core.render.UiSubmission;
import neutron.spi.Frame;
import neutron.spi.port.ActionBarAccess;
import neutron.spi.port.BossFeed;
import neutron.spi.port.ChatOutput;
import neutron.spi.port.CombatFeed;
import neutron.spi.port.DebugRowsAccess;
import neutron.spi.port.G2mKillSounds;
import neutron.spi.port.G2mKnockback;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.HypixelAnnouncements;
import neutron.spi.port.HypixelMessages;
import neutron.spi.port.IncomingChat;
import neutron.spi.port.InventoryPresentation;
import neutron.spi.port.ItemUseFeed;
import neutron.spi.port.MeleeObservation;
import neutron.spi.port.NametagAccess;
import neutron.spi.port.NicknameAccess;
import neutron.spi.port.ScrollableTooltipAccess;
import neutron.spi.port.ServerConnections;
import neutron.spi.port.SubtitleFeed;
import neutron.spi.port.TabStyleAccess;
import neutron.spi.port.TargetHudAccess;
import neutron.spi.port.TextFieldCalculator;
import neutron.spi.port.TitleStyleAccess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The modules of the HUD, chat, inventory and server ports, as the modern session registers them. */
class ModernHudModulesTest {
    private static final List<Class<?>> PORTS = List.of(ActionBarAccess.class, BossFeed.class, CombatFeed.class,
            MeleeObservation.class, DebugRowsAccess.class, IncomingChat.class, HypixelAnnouncements.class,
            HypixelMessages.class, ItemUseFeed.class, ServerConnections.class, SubtitleFeed.class,
            TargetHudAccess.class, HealthIndicatorAccess.class, TitleStyleAccess.class, TextFieldCalculator.class,
            ScrollableTooltipAccess.class, InventoryPresentation.class, TabStyleAccess.class, G2mKillSounds.class,
            G2mKnockback.class, NametagAccess.class, NicknameAccess.class, ChatOutput.class);

    @TempDir Path dir;
    private final List<String> calls = new ArrayList<>();
    /** The arguments of each port method's latest call. */
    private final Map<String, Object[]> handed = new HashMap<>();
    private final PortSession game = new PortSession();
    /** What a port or the game answers, by method name. */
    private final Map<String, Object> answers = game.answers;
    private ModernSession session;

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.asList(args)));
            handed.put(method.getName(), args);
            if (answers.containsKey(method.getName())) return answers.get(method.getName());
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == int.class) return 0;
            if (method.getReturnType() == Optional.class) return Optional.empty();
            if (method.getReturnType() == List.class) return List.of();
            return null;
        }));
    }

    /** The session's modules, built as NeutronAgent builds them. */
    private ModuleManager modules(boolean served) {
        if (served) for (Class<?> port : PORTS) game.ports.put(port, recorder(port));
        ModuleManager modules = game.open(dir);
        session = game.session;
        return modules;
    }

    @AfterEach
    void close() throws Exception {
        if (session != null) session.close();
    }

    @Test
    void modulesAreMissingWhereTheirPortIsNotServed() {
        ModuleManager modules = modules(false);
        for (String name : List.of("Action Bar", "Bossbar", "Combo", "Reach Display", "PvP Info", "F3 Display",
                "Auto Text Actions", "Hypixel Mod", "Skyblock", "Cooldowns", "Server Connections", "Audio Subtitles",
                "Target HUD", "Health Indicator", "Titles", "Text Field Calculator", "Scrollable Tooltips",
                "Inventory", "Tab", "Kill Sounds", "Knockback Trainer", "Nametag", "Nick Hider"))
            assertNull(modules.get(name), name);
    }

    static Stream<Arguments> styles() {
        return Stream.of(
                Arguments.of("Action Bar", "setStyle", "Scale", 1.5,
                        (Function<Object[], Object>) a -> ((ActionBarAccess.Style) a[0]).scale, "setStyle[null]"),
                Arguments.of("Titles", "policy", "Offset", 20.0,
                        (Function<Object[], Object>) a -> ((TitleStyleAccess.Policy) a[0]).offsetPixels(), "policy[null]"),
                Arguments.of("Inventory", "apply", "Tooltip Scale", 1.5,
                        (Function<Object[], Object>) a -> a[2], "clear"),
                Arguments.of("Nametag", "policy", "Show Own", true,
                        (Function<Object[], Object>) a -> ((NametagAccess.Policy) a[0]).visible(true, false), "policy[null]"),
                Arguments.of("Nick Hider", "policy", "Nickname", "Ghost",
                        (Function<Object[], Object>) a -> ((UnaryOperator<String>) a[0]).apply("Steve joined")
                                .replace(" joined", ""), "policy[null, null]"),
                Arguments.of("Server Connections", "proxy", "Proxy Host", "localhost",
                        (Function<Object[], Object>) a -> a[0], "bypassBlocklist[false]"),
                Arguments.of("Tab", "policy", "Numeric Ping", false,
                        (Function<Object[], Object>) a -> ((TabStyleAccess.Policy) a[0]).latency(42) != null, "policy[null]"),
                Arguments.of("F3 Display", "setStyle", "Left Side", false,
                        (Function<Object[], Object>) a -> !((DebugRowsAccess.Style) a[0]).rows(List.of("XYZ"), false).isEmpty(),
                        "setStyle[null]"),
                Arguments.of("Scrollable Tooltips", "policy", "Scale", 0.75,
                        (Function<Object[], Object>) a -> ((ScrollableTooltipAccess.Policy) a[0]).scale(), "policy[null]"),
                Arguments.of("Health Indicator", "policy", "Mobs", true,
                        (Function<Object[], Object>) a -> ((HealthIndicatorAccess.Policy) a[0]).accepts(false, false),
                        "policy[null]"),
                Arguments.of("Hypixel Mod", "filter", "Hide Lobby Joins", false,
                        (Function<Object[], Object>) a -> ((Predicate<String>) a[0]).test("Alex joined the lobby!"),
                        "filter[null]"),
                Arguments.of("Text Field Calculator", "setEnabled", null, true,
                        (Function<Object[], Object>) a -> a[0], "setEnabled[false]"));
    }

    @SuppressWarnings("unchecked")
    @ParameterizedTest(name = "{0}")
    @MethodSource("styles")
    void enablingHandsThePortWhatTheSettingsSayAndDisablingWithdrawsIt(String name, String method, String setting,
            Object value, Function<Object[], Object> read, String withdrawal) {
        answers.put("playerName", "Steve");
        answers.put("supportsProxy", true);
        answers.put("supportsBlocklist", true);
        Object expected = value instanceof Double d ? (Object) d.floatValue() : value;
        Module module = modules(true).get(name);
        module.toggle();
        if (setting != null) {
            assertNotEquals(expected, read.apply(handed.get(method)), name + " starts from another value");
            ((Setting<Object>) module.getSetting(setting)).set(value);
        }
        assertEquals(expected, read.apply(handed.get(method)));
        module.toggle();
        assertEquals(withdrawal, calls.get(calls.size() - 1));
    }

    static Stream<Arguments> feeds() {
        UUID hit = UUID.randomUUID();
        return Stream.of(
                Arguments.of("Bossbar", "setRenderer", (Consumer<Object>) l -> ((BossFeed.Renderer) l).draw(null, null,
                        List.of(new BossFeed.Bar("Wither", 0.5f))), new String[] {"Wither 50%"}),
                Arguments.of("Combo", "setAttackListener", (Consumer<Object>) l -> {
                    ((Consumer<Object>) l).accept("Zombie");
                    ((Consumer<Object>) l).accept("Zombie");
                }, new String[] {"Combo: 2"}),
                Arguments.of("Reach Display", "addListener", (Consumer<Object>) l -> ((MeleeObservation.Listener) l)
                        .attacked(hit, 0, 1.6, 0, 3, 0, -0.3, 3.6, 1.8, 0.3), new String[] {"Reach: 3.00 blocks"}),
                Arguments.of("PvP Info", "addListener", (Consumer<Object>) l -> ((MeleeObservation.Listener) l)
                        .attacked(hit, 0, 0, 0, 0, 0, 0, 0, 0, 0), new String[] {"Alex", "Health: 10.0 / 20.0",
                        "Distance: 2.5", "Iron Helmet", "Iron Helmet", "Iron Helmet", "Iron Helmet"}),
                Arguments.of("Cooldowns", "setUseListener", (Consumer<Object>) l -> ((Consumer<String>) l)
                        .accept("minecraft:ender_pearl"), new String[] {"ender_pearl 1.0s"}),
                Arguments.of("Audio Subtitles", "setListener", (Consumer<Object>) l -> {
                    ((SubtitleFeed.Listener) l).played("Zombie groans", 0, 0, 0);
                    ((SubtitleFeed.Listener) l).played("Door creaks", 0, 0, 0);
                }, new String[] {"Door creaks", "Zombie groans"}),
                Arguments.of("Knockback Trainer", "listen", (Consumer<Object>) l -> {
                    ((G2mKnockback.Listener) l).hurt();
                    ((G2mKnockback.Listener) l).motion(0.3, 0.4, 0.4);
                }, new String[] {"Horizontal: 0.500", "Vertical: 0.400"}),
                Arguments.of("Target HUD", null, null, new String[] {"Alex", "Health: 10.0 / 20.0"}),
                Arguments.of("Skyblock", null, null, new String[] {"Sold 64 Wheat"}));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("feeds")
    void feedModulesShowWhatTheirFeedReports(String name, String subscribe, Consumer<Object> report, String[] lines)
            throws Exception {
        MeleeObservation.Target target = recorder(MeleeObservation.Target.class);
        answers.putAll(Map.of("resolve", target, "visible", true, "name", "Alex", "health", 10f, "maxHealth", 20f,
                "distance", 2.5f, "rendersArmor", true, "armorName", "Iron Helmet", "recent",
                List.of(new HypixelMessages.Message("Sold 64 Wheat"))));
        answers.put("nearest", new TargetHudAccess.Target(null, null, "Alex", 10f, 20f, 0f));
        Module module = modules(true).get(name);
        module.toggle();
        if (report != null) report.accept(handed.get(subscribe)[0]);
        String[] shown = (String[]) module.getClass().getMethod("lines").invoke(module);
        assertArrayEquals(lines, shown);
        if (subscribe == null) return;
        module.toggle();
        String stop = calls.get(calls.size() - 1);
        assertTrue(stop.endsWith("[null]") || stop.startsWith("removeListener"), stop);
    }

    /** On the game's canvas the ports draw the target's face and its health as hearts: 4.5 red, 2 absorbing. */
    @Test
    void theTargetHudDrawsTheFaceAndHeartsOnTheLentCanvas() {
        Frame frame = new Frame() {
            @Override public int pixelWidth() { return 1920; }
            @Override public int pixelHeight() { return 1080; }
            @Override public int guiWidth() { return 960; }
            @Override public int guiHeight() { return 540; }
        };
        answers.putAll(Map.of("isInWorld", true, "rootPose", UiSubmission.Pose.IDENTITY,
                "nearest", new TargetHudAccess.Target(null, "skin", "Alex", 9f, 20f, 4f)));
        answers.put("begin", new UiCanvas(frame, recorder(UiSubmission.class), new UiResources(getClass().getClassLoader(), recorder(TextureStore.class)), null));
        Module hud = modules(true).get("Target HUD");
        hud.<Setting<Double>>getSetting("Background Width").set(200.0);
        hud.toggle();
        session.hud(frame);
        assertEquals("skin", handed.get("face")[1]);
        List<String> hearts = calls.stream().filter(call -> call.startsWith("heart"))
                .map(call -> call.split(", ")[1]).filter(kind -> !kind.equals("CONTAINER")).toList();
        assertEquals(List.of("FULL", "FULL", "FULL", "FULL", "HALF", "ABSORBING_FULL", "ABSORBING_FULL"), hearts);
    }

    @Test
    void chatAndKillFeedsActOnTheNextTick() {
        ModuleManager modules = modules(true);
        Module replies = modules.get("Auto Text Actions");
        replies.<Setting<String>>getSetting("Trigger").set("GG?");
        replies.<Setting<String>>getSetting("Reply").set("gg");
        replies.toggle();
        ((Consumer<String>) handed.get("listen")[0]).accept("Alex: GG?");
        modules.get("Kill Sounds").toggle();
        answers.put("dying", true);
        ((Consumer<Object>) handed.get("listen")[0]).accept("Zombie");
        calls.clear();
        session.tick();
        assertTrue(calls.contains("send[gg]"), calls.toString());
        assertTrue(calls.contains("play[minecraft:entity.experience_orb.pickup, 1.0, 1.0]"), calls.toString());
    }
}

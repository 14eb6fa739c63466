package neutron.core.adapter.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.Slot;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.emotes.Emote;
import neutron.spi.Canvas;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.BlockingShieldSource;
import neutron.spi.port.FoodValues;
import neutron.spi.port.ConsumableInventory;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.G2mInventory;
import neutron.spi.port.G2mPlayerContext;
import neutron.spi.port.HypixelTabRows;
import neutron.spi.port.SidebarAccess;
import neutron.spi.port.HypixelSidebar;
import neutron.spi.port.HypixelTabStats;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.LocatorBarAccess;
import neutron.spi.port.LocatorTeammates;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.PlayerViewAccess;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.TabStyleAccess;
import neutron.spi.port.TierDisplayAccess;
import neutron.spi.port.TrackedInventory;
import neutron.spi.port.WardrobePreview;
import neutron.spi.port.WorldDayAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModernModulesTest {
    @TempDir Path directory;
    private final PortSession game = new PortSession();
    private final List<Object> calls = new ArrayList<>();
    private Supplier<?> sampler;
    private BadgePresence.Lookup lookup;
    private PlayerWearables.Source source;

    /** Records each call on a port; capture answers an origin, movement is key 17. */
    private <T> T port(Class<T> type) {
        T port = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("sampler")) sampler = (Supplier<?>) args[0];
            if (method.getName().equals("setLookup")) lookup = (BadgePresence.Lookup) args[0];
            if (method.getName().equals("setSource")) source = (PlayerWearables.Source) args[0];
            calls.add(args == null ? method.getName() : method.getName() + Arrays.asList(args));
            if (method.getName().equals("capture")) return new LocalEmotes.Origin("player", "world", "session", null, 0, 64, 0);
            if (method.getName().equals("movement")) return args[0].equals(17);
            return method.getReturnType() == boolean.class ? false : null;
        }));
        game.ports.put(type, port);
        return port;
    }

    /** Menu Style is the adapter's painter while enabled, and paints a button on the canvas lent for it. */
    @Test
    void menuStylePaintsTheGameButtonsOnTheLentCanvas() {
        MenuStyleAccess.Painter[] painter = new MenuStyleAccess.Painter[1];
        game.ports.put(MenuStyleAccess.class, (MenuStyleAccess) set -> painter[0] = set);
        Module style = game.open(directory).get("Menu Style");
        style.setEnabled(true);
        List<String> drawn = new ArrayList<>();
        Canvas canvas = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[] {Canvas.class},
                (proxy, method, args) -> {
                    drawn.add(method.getName());
                    return method.getReturnType() == float.class ? 0f : null;
                });
        assertTrue(painter[0].paint(canvas, null, MenuStyleAccess.Part.BUTTON, 10, 20, 200, 20, 3, "Play"));
        assertTrue(drawn.containsAll(List.of("rounded", "ring")), drawn.toString());
        style.setEnabled(false);
        assertNull(painter[0]);
    }

    @Test
    void modulesRegisterOnlyWhereTheirPortsAreServed() {
        String[] names = {"Saturation", "Item Counter", "Potion Counter", "Item Tracker", "Day Counter", "Pack Display",
                "Locator Bar", "Hypixel Bedwars", "Momentum", "Quickplay", "View Angles", "Emotes", "Tier Tagger",
                "Neutron Badges", "Cosmetics"};
        ModuleManager without = new PortSession().open(directory);
        for (String name : names) assertNull(without.get(name), name);
        for (Class<?> type : List.of(FoodValues.class, G2mInventory.class, ConsumableInventory.class,
                TrackedInventory.class, WorldDayAccess.class, SelectedPackAccess.class, QuickplayAccess.class,
                LocatorTeammates.class, G2mPlayerContext.class, PlayerViewAccess.class, LocalEmotes.class,
                TierDisplayAccess.class, BadgePresence.class, PlayerWearables.class)) port(type);
        ModuleManager with = game.open(directory);
        for (String name : names) assertNotNull(with.get(name), name);
    }

    /**
     * Day, playtime server, pack folder, teammates, Bed Wars iron, speed and pitch; the locator bar
     * shows the game's own in the experience bar's place; Quickplay's key sends through its port.
     */
    @Test
    void theHudModulesReadTheirPorts() {
        game.ports.put(WorldDayAccess.class, (WorldDayAccess) () -> OptionalLong.of(12));
        game.ports.put(PlaytimeAccess.class, new PlaytimeAccess() {
            @Override public Object connection() { return null; }
            @Override public String peerAddress() { return "play.example:25565"; }
            @Override public Path gameDirectory() { return directory; }
        });
        port(SelectedPackAccess.class);
        List<String> sent = new ArrayList<>();
        game.ports.put(QuickplayAccess.class, new QuickplayAccess() {
            @Override public Object activeWorld() { return "world"; }
            @Override public Path gameDirectory() { return directory; }
            @Override public void sendCommand(String command) { sent.add(command); }
        });
        game.ports.put(LocatorTeammates.class, (LocatorTeammates) (partial, visitor) -> visitor.marker(3, 64, -4));
        game.ports.put(G2mInventory.class, new G2mInventory() {
            @Override public void visit(Visitor visitor) { visitor.stack(265, 7, false, false); visitor.stack(266, 1, false, false); }
            @Override public String name(int group) { return null; }
        });
        game.ports.put(G2mPlayerContext.class, (G2mPlayerContext) () -> "context");
        game.ports.put(PlayerViewAccess.class, new PlayerViewAccess() {
            @Override public boolean firstPerson() { return true; }
            @Override public double speed() { return 4.0; }
        });
        port(LocatorBarAccess.class);
        ModuleManager modules = game.open(directory);
        Module quickplay = modules.get("Quickplay");
        ModernSession session = game.session;
        modules.get("Locator Bar").setEnabled(true);
        assertEquals(List.of("suppress[true]"), calls);
        assertEquals(12, session.dayCounterAccess().day().getAsLong());
        assertEquals("play.example:25565", session.playtimeAccess().peerAddress());
        assertEquals(directory.toFile(), session.packDisplay().gameDirectory());
        List<String> marks = new ArrayList<>();
        session.locatorBar().players((name, x, z) -> marks.add(x + "," + z));
        assertEquals(List.of("3.0,-4.0"), marks);
        assertEquals(7, session.bedwarsAccess().carried(265));
        assertEquals(0.2, session.momentumAccess().tickDistance());
        assertNull(session.viewAngles().player());
        quickplay.<KeybindSetting>getSetting("Join Key").set(30);
        quickplay.onKeyPressed(30);
        assertEquals(List.of("play bedwars_eight_one"), sent);
    }

    /** Tab draws the ping in the client's own font while the UI's font family is Neutron, else in the game's. */
    @Test
    void tabDrawsThePingInTheNeutronFontOnlyWhileTheUiFamilyIsNeutron() {
        TabStyleAccess.Policy[] policy = new TabStyleAccess.Policy[1];
        game.ports.put(TabStyleAccess.class, (TabStyleAccess) set -> policy[0] = set);
        ModuleManager modules = game.open(directory);
        modules.get("Tab").setEnabled(true);
        assertTrue(policy[0].neutronFont());
        Module font = modules.get("Font");
        font.<ModeSetting>getSetting("Family").set("Minecraft");
        font.setEnabled(true);
        assertFalse(policy[0].neutronFont());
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

    /** The worn cap, and another player's goggles in their tint, as head geometry; the outfit shared. */
    @Test
    void theWardrobeHandsItsOutfitToTheWearablesPort() {
        port(PlayerWearables.class);
        ModuleManager modules = game.open(directory);
        CosmeticsModule wardrobe = (CosmeticsModule) modules.get("Cosmetics");
        wardrobe.equip(Slot.HEAD, "cap");
        wardrobe.setEnabled(true);
        List<CosmeticGeometry> worn = source.local(1, null);
        assertEquals(CosmeticGeometry.Part.HEAD, worn.get(0).part());
        assertEquals(9 * 24, worn.get(0).vertices());
        assertEquals("cap", source.sharedEquipment().get("head"));
        List<Integer> colors = new ArrayList<>();
        source.remote(1, UUID.randomUUID(), Map.of("face", "goggles", "tint", "ff0000"), null).get(0)
                .emit((x, y, z, nx, ny, nz, u, v, argb, textured) -> colors.add(argb));
        assertEquals(true, colors.contains(0xFFFF0000));
    }

    /** The rigid and the wavy cape, the wings and the pet as geometry on the body; the shield held up on the blocking arm. */
    @Test
    void theWardrobesCapeWingsAndShieldReachTheWearablesPort() {
        port(PlayerWearables.class);
        ModuleManager modules = game.open(directory);
        CosmeticsModule wardrobe = (CosmeticsModule) modules.get("Cosmetics");
        wardrobe.equip(Slot.CAPE, "ember");
        wardrobe.equip(Slot.WINGS, "shard");
        wardrobe.equip(Slot.SHIELD, "kite");
        wardrobe.equip(Slot.PET, "wisp");
        wardrobe.setEnabled(true);
        CosmeticGeometry cape = source.cape(1, null, Map.of(), null, 0);
        assertEquals("ember", cape.texture());
        assertEquals(24, cape.vertices());
        assertEquals(2.5f, cape.offsetZ());
        ((ModeSetting) wardrobe.getSetting("Cape Style")).cycle(1); // wavy: two caps and four sides per cloth segment
        assertEquals(4 * (2 + 4 * 16), source.cape(1, null, Map.of(), null, 0).vertices());
        List<CosmeticGeometry> worn = source.local(1, null);
        assertEquals(CosmeticGeometry.Part.BODY, worn.get(0).part());
        assertEquals(2 * 5 * 4, worn.get(0).vertices());
        assertEquals("wisp", worn.get(1).texture()); // the pet beside the body, its GL calls captured
        assertEquals(6f, worn.get(1).offsetX());
        assertEquals(224, worn.get(1).vertices());
        BlockingShieldSource shields = (BlockingShieldSource) source;
        assertEquals(CosmeticGeometry.Part.LEFT_ARM, shields.blockingShield(null, Map.of(), true).part());
        assertEquals(CosmeticGeometry.Part.RIGHT_ARM,
                shields.blockingShield(UUID.randomUUID(), Map.of("shield", "buckler"), false).part());
        assertNull(shields.blockingShield(UUID.randomUUID(), Map.of(), false));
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

    /**
     * Hypixel Bedwars, enabled, watches the sidebar and, in a Bed Wars game, suffixes a tab row with
     * the star level fetched with Hypixel Stats' key; Tab Stats off takes both back.
     */
    @Test
    void hypixelBedwarsFeedsTabStatsAndSidebarWhileItsSettingIsOn() throws InterruptedException {
        port(G2mInventory.class);
        port(G2mPlayerContext.class);
        HypixelTabRows.Decoration[] decoration = new HypixelTabRows.Decoration[1];
        SidebarAccess.Replacement[] sidebar = new SidebarAccess.Replacement[1];
        List<String> fetched = new ArrayList<>();
        game.ports.put(HypixelTabStats.class, new HypixelTabStats() {
            @Override public void decorate(Decoration set) { decoration[0] = set; }
            @Override public Response fetch(UUID id, String key) {
                fetched.add(id + " " + key);
                return new Response(Map.of("success", true, "player", Map.of("achievements", Map.of("bedwars_level", 123.0))), 0);
            }
        });
        game.ports.put(HypixelSidebar.class, (HypixelSidebar) set -> sidebar[0] = set);
        ModuleManager modules = game.open(directory);
        modules.get("Hypixel Stats").<StringSetting>getSetting("API Key").set("key");
        Module bedwars = modules.get("Hypixel Bedwars");
        bedwars.setEnabled(true);
        UUID id = UUID.randomUUID();
        assertTrue(!sidebar[0].replace("BED WARS", List.of()));
        assertNull(decoration[0].suffix(id, "Steve", "Steve", true));
        bedwars.onTick();
        for (int i = 0; i < 200 && decoration[0].suffix(id, "Steve", "Steve", true) == null; i++) Thread.sleep(10);
        assertEquals(" [123\u272B]", decoration[0].suffix(id, "Steve", "Steve", true));
        assertEquals(List.of(id + " key"), fetched);
        bedwars.<BoolSetting>getSetting("Tab Stats").set(false);
        assertNull(decoration[0]);
        assertNull(sidebar[0]);
    }

    /**
     * A cape and a hat imported into the store NeutronAgent hands the menu, with the Cosmetics package
     * installed later, are what the local player wears through the port, with their images among its local images, and the cape stands in the
     * wardrobe preview's outfit with the same image.
     */
    @Test
    void importedCosmeticsReachTheWearablesAndThePreviewFromTheMenusStore() throws Exception {
        port(PlayerWearables.class);
        List<WardrobePreview.Model> shown = new ArrayList<>();
        game.ports.put(WardrobePreview.class, Proxy.newProxyInstance(WardrobePreview.class.getClassLoader(),
                new Class<?>[] {WardrobePreview.class}, (proxy, method, args) -> {
                    if (method.getName().equals("outfit")) for (Object model : (List<?>) args[1]) shown.add((WardrobePreview.Model) model);
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        ModuleManager modules = game.open(directory);
        CosmeticsModule wardrobe = (CosmeticsModule) modules.get("Cosmetics");
        Path png = directory.resolve("cape.png"), obj = Files.writeString(directory.resolve("hat.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        LocalCosmeticStore store = new LocalCosmeticStore(directory.resolve("capes"));
        modules.reconcileOfficialPackages(Set.of()); // the Cosmetics package is installed after the start
        game.ui.getClickGui().localCosmetics(store);
        modules.reconcileOfficialPackages(Set.of("Cosmetics"));
        store.load(Slot.CAPE, null, png.toString());
        store.load(Slot.HEAD, obj.toString(), png.toString());
        wardrobe.setEnabled(true);

        Map<String, BufferedImage> images = source.localImages();
        assertEquals(2, images.size());
        CosmeticGeometry cape = source.cape(1, null, Map.of(), null, 0);
        assertSame(images.get(cape.texture()), cape.localImage());
        assertEquals(24, cape.vertices());
        CosmeticGeometry hat = source.local(1, null).get(0);
        assertSame(images.get(hat.texture()), hat.localImage());
        assertEquals(4, hat.vertices());
        wardrobe.canvasPreview().draw(null, wardrobe, 0, 0, 1, 0);
        assertSame(cape.localImage(), shown.get(0).localImage());
    }
}

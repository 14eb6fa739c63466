package neutron.core.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import neutron.core.module.ModuleRegistry;
import neutron.core.ui.theme.Theme;
import org.junit.jupiter.api.Test;

/** The 1.8.9 modules as the registry builds them over GameAccessImpl and a client the test makes. */
class LegacyModulesTest {
    private final Game189.Minecraft client = new Game189.Minecraft();
    private final Game189.Player player = new Game189.Player();

    LegacyModulesTest() {
        client.theWorld = new Game189.World();
        client.thePlayer = player;
    }

    private GameAccessImpl game() throws Exception {
        return new GameAccessImpl(client, Mappings.MCP, bytes -> null);
    }

    @Test
    void eachModuleRegistersWithItsHandleAndShowsTheGamesValue() throws Exception {
        GameAccessImpl game = game();
        ModuleManager modules = ModuleRegistry.create(game, new Theme());
        for (String name : List.of("Saturation", "Item Counter", "Potion Counter", "Item Tracker", "Playtime",
                "Day Counter", "Pack Display", "Locator Bar", "Hypixel Bedwars", "Momentum", "Quickplay")) {
            assertNotNull(modules.definition(name), name);
        }

        Game189.Item iron = new Game189.Item(265, "minecraft:iron_ingot");
        player.inventory.mainInventory[0] = new Game189.Stack(iron, 64, 0);
        player.inventory.mainInventory[5] = new Game189.Stack(iron, 3, 0);
        player.inventory.mainInventory[6] = new Game189.Stack(iron, 0, 0);
        assertEquals(67, game.bedwarsAccess().carried(265));
        assertEquals(0, game.bedwarsAccess().carried(266));

        client.theWorld.time = 3 * 24000 + 23999;
        assertEquals(OptionalLong.of(3), game.dayCounterAccess().day());

        client.mcDataDir = new File("game");
        assertEquals(new File("game"), game.packDisplay().gameDirectory());

        client.myNetworkManager = new Game189.Network();
        client.myNetworkManager.address = new InetSocketAddress("127.0.0.1", 25565);
        assertEquals("127.0.0.1:25565", game.playtimeAccess().peerAddress());

        player.posX = 3;
        player.posZ = 4;
        assertEquals(5.0, game.momentumAccess().tickDistance(), 1e-9);

        Game189.Player other = new Game189.Player();
        other.name = "Alex";
        other.posX = 10;
        other.posZ = -2;
        client.theWorld.playerEntities.add(player);
        client.theWorld.playerEntities.add(other);
        List<String> seen = new ArrayList<>();
        game.locatorBar().players((name, x, z) -> seen.add(name + " " + x + " " + z));
        assertEquals(List.of("Alex 10.0 -2.0"), seen);
    }

    @Test
    void quickplaySendsTheJoinCommandOnlyInAMultiplayerWorldWithoutAScreen() throws Exception {
        ModuleManager modules = ModuleRegistry.create(game(), new Theme());
        client.integrated = true;
        modules.definition("Quickplay").onKeyPressed(0);
        client.integrated = false;
        client.currentScreen = new Game189.Screen();
        modules.definition("Quickplay").onKeyPressed(0);
        client.currentScreen = null;
        modules.definition("Quickplay").onKeyPressed(0);
        assertEquals(List.of("/play bedwars_eight_one"), player.said);
    }

    @Test
    void handlesAnswerNothingWithoutAWorldOrPlayer() throws Exception {
        GameAccessImpl game = game();
        client.theWorld = null;
        client.thePlayer = null;
        assertEquals(OptionalLong.empty(), game.dayCounterAccess().day());
        assertTrue(Double.isNaN(game.momentumAccess().tickDistance()));
        assertEquals(-1, game.bedwarsAccess().carried(265));
        assertNull(game.playtimeAccess().peerAddress());
        assertNull(game.quickplayAccess().activeWorld());
    }

    @Test
    void countsAddStacksOfOneItemAndHealingPotionsBySplash() throws Exception {
        GameAccessImpl game = game();
        Game189.ItemPotion potion = new Game189.ItemPotion(373, "minecraft:potion");
        player.inventory.mainInventory[0] = new Game189.Stack(potion, 1, 8197);
        player.inventory.mainInventory[1] = new Game189.Stack(potion, 2, 16389);
        player.inventory.mainInventory[2] = new Game189.Stack(potion, 1, 16386);
        assertEquals(2, game.itemCounterInventory().countSplashHealing());
        assertEquals(3, game.itemCounterInventory().countPotions(6));
        assertEquals(4, game.itemCounterInventory().countItem(373));
    }

    @Test
    void tntAndHitboxesAreReportedBetweenTicksRelativeToTheCamera() throws Exception {
        GameAccessImpl game = game();
        client.renderViewEntity = player;
        player.lastTickPosX = 10;
        player.posX = 12;
        Game189.TntPrimed tnt = new Game189.TntPrimed();
        tnt.lastTickPosX = 20;
        tnt.posX = 20;
        tnt.lastTickPosY = 64;
        tnt.posY = 63;
        tnt.fuse = 40;
        tnt.height = 0.98f;
        client.theWorld.loadedEntityList.add(player);
        client.theWorld.loadedEntityList.add(tnt);
        List<String> fuses = new ArrayList<>();
        game.tntCountdown().forEach(0.5f, (feet, height, fuse) ->
                fuses.add(feet.x + " " + feet.y + " " + feet.z + " " + height + " " + fuse));
        assertEquals(List.of("9.0 63.5 0.0 0.98 40"), fuses);

        client.timer.renderPartialTicks = 0.5f;
        List<double[]> boxes = new ArrayList<>();
        game.entityBoxes().accept((box, eye, look) ->
                boxes.add(new double[] {box.minX, box.minY, box.maxY, eye.y, look == null ? 0 : 1}));
        assertEquals(1, boxes.size());
        assertArrayEquals(new double[] {8.7, 63.5, 64.48, 65.12, 0}, boxes.get(0), 1e-6);
    }

    @Test
    void aChatLineWrapsBottomFirstWithItsPrefixSuffixCounterAndId() throws Exception {
        RenderAccess.Chat chat = game().chatAccess();
        Game189.ChatLine source = new Game189.ChatLine(7, new Game189.ChatText("hello world"), 3);
        List<Object> out = new ArrayList<>();
        chat.wrap(out, source, 6, "[1] ", " (x2)");
        List<String> lines = new ArrayList<>();
        for (Object line : out) {
            Game189.ChatLine wrapped = (Game189.ChatLine) line;
            lines.add(chat.plain(chat.content(wrapped)) + "|" + wrapped.getUpdatedCounter() + "|" + chat.id(wrapped));
        }
        assertEquals(List.of("2)|7|3", "rld (x|7|3", "llo wo|7|3", "[1] he|7|3"), lines);
    }

    @Test
    void anIpv6PeerIsBracketedAndAMissingMemberLeavesItsModuleOut() throws Exception {
        client.myNetworkManager = new Game189.Network();
        client.myNetworkManager.address = new InetSocketAddress("::1", 25565);
        assertEquals("[0:0:0:0:0:0:0:1]:25565", game().playtimeAccess().peerAddress());
        // The test table names the armor readers but not the server address field.
        ModuleManager modules = ModuleRegistry.create(game(), new Theme());
        assertNotNull(modules.definition("Armor Status"));
        assertNull(modules.definition("Server Address"));
    }
}

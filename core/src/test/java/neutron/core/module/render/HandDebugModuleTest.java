package neutron.core.module.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import neutron.bridge.Bridge;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import org.junit.jupiter.api.Test;

class HandDebugModuleTest {
    @Test
    void onePatchedHandPassIsReportedAfterEnabling() throws Exception {
        Game189.Minecraft client = new Game189.Minecraft();
        client.theWorld = new Game189.World();
        client.thePlayer = new Game189.Player();
        GameAccessImpl game = new GameAccessImpl(client, Mappings.MCP, bytes -> null);
        ModuleManager modules = new ModuleManager(game);
        HandDebugModule.register(modules, game, true);
        modules.definition("Held Item Debug").setEnabled(true);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // What the patched renderHand and item renderer call, in their order.
            Bridge.handCapture(0, new Object(), 0.5F, 2);
            Bridge.handFov(70F);
            Bridge.handCapture(1, new Object(), 0.5F, 2);
            Bridge.handPose(false);
            Bridge.handCapture(2, new Object(), 0.5F, 2);
        } finally {
            System.setOut(out);
            Bridge.bindHand(null);
        }
        String report = log.toString();
        assertTrue(report.contains("BEGIN HELD ITEM\nenabled=[Held Item Debug]"), report);
        assertTrue(report.contains("[entry] partialTicks=0.5 pass=2"), report);
        assertTrue(report.contains("hand FOV degrees=70.0\n[before item]"), report);
        assertTrue(report.contains("held model draw modelview"), report);
        assertTrue(report.contains("item call reached=true\nEND HELD ITEM"), report);
    }
}

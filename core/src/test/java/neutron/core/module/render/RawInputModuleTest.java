package neutron.core.module.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayDeque;
import java.util.Deque;

import neutron.bridge.Bridge;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RawInputModuleTest {
    /** The 1.8.9 mouse helper's delta, as the test mappings name it. */
    public static class Helper {
        public int deltaX, deltaY;
    }

    @AfterEach
    void unbind() {
        Bridge.bindMouse(null);
    }

    @Test
    void the189DeltaIsTheRawMotionWithFractionsCarriedAndTheGamesWithoutIt() throws Exception {
        GameAccessImpl game = new GameAccessImpl(new Game189.Minecraft(), Mappings.MCP, bytes -> null);
        Deque<double[]> polls = new ArrayDeque<>();
        RawInputModule module = new RawInputModule(game, null, null, game.mouseDelta(),
                () -> polls.isEmpty() ? new double[] {0, 0, 0} : polls.poll());
        Bridge.bindMouse(module::moved);
        module.setEnabled(true);
        Helper helper = new Helper();
        helper.deltaX = 5;
        polls.add(new double[] {2, 1.4, 0.6});
        Bridge.mouseMotion(helper);
        assertEquals(1, helper.deltaX);
        assertEquals(-1, helper.deltaY);
        polls.add(new double[] {1, 1.4, 0});
        Bridge.mouseMotion(helper);
        assertEquals(2, helper.deltaX);

        Thread.sleep(30);
        helper.deltaX = 7;
        Bridge.mouseMotion(helper);
        assertEquals(7, helper.deltaX);
    }
}

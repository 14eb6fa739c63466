/*
 * Raw Input: while enabled, the game reads unaccelerated mouse motion. On the modern releases the
 * RawInputAccess port switches the game's raw mouse motion on and back, and where the game runs on
 * SDL the RawInputScalingAccess port also sets whether the system's pointer scaling applies. On
 * 1.8.9 each mouse delta the game reads (Bridge.mouseMotion) is replaced by the motion the mice
 * report through JInput, as RawMouseMotion picks it; the game's own delta stays while raw motion
 * is missing.
 */
package neutron.core.module.render;

import java.util.ArrayList;
import java.util.List;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

/** Raw mouse input through the game's ports; either port may be missing. */
public final class RawInputModule extends Module {
    /** Raw motion since the last poll: the event count (negative without raw mice) and the summed x and y. */
    interface RawSource {
        double[] poll();
    }

    private BoolSetting acceleration;
    private final RawInputAccess raw;
    private final RawInputScalingAccess scaling;
    /** 1.8.9: the game's delta, the raw mice and the choice between them; null on the modern releases. */
    private final RenderAccess.MouseDelta delta;
    private final RawSource source;
    private final RawMouseMotion motion = new RawMouseMotion();
    private boolean reported;

    public RawInputModule(GameAccess game, RawInputAccess raw, RawInputScalingAccess scaling) {
        this(game, raw, scaling, null, null);
    }

    RawInputModule(GameAccess game, RawInputAccess raw, RawInputScalingAccess scaling,
                   RenderAccess.MouseDelta delta, RawSource source) {
        super(game, "Raw Input", "Reads mouse motion without the system's pointer acceleration.", Category.PLAYER);
        this.raw = raw;
        this.scaling = scaling;
        this.delta = delta;
        this.source = source;
        if (scaling == null) return;
        acceleration = register(new BoolSetting("System Acceleration", false));
        acceleration.onChange(() -> { if (isEnabled()) scaling.enable(acceleration.isOn()); });
    }

    /** 1.8.9: registers where the mouse helper is patched, and binds it to Bridge. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        if (game.mouseDelta() == null || !patched) {
            modules.reject("Raw Input", "The mouse helper is not patched");
            return;
        }
        RawInputModule module = new RawInputModule(game, null, null, game.mouseDelta(), new JInputMice());
        modules.register(module);
        Bridge.bindMouse(module::moved);
    }

    /** 1.8.9: the game has just read its delta into helper. */
    void moved(Object helper) {
        if (!isEnabled()) return;
        double[] polled = source.poll();
        boolean vanillaMoved = delta.x(helper) != 0 || delta.y(helper) != 0;
        RawMouseMotion.Source used = motion.sample((int) polled[0], polled[1], polled[2], vanillaMoved, System.nanoTime());
        if (used == RawMouseMotion.Source.RAW) {
            delta.set(helper, motion.x, motion.y);
        } else if (used == RawMouseMotion.Source.UNAVAILABLE && !reported) {
            reported = true;
            System.out.println("[Neutron] Raw Input: no raw mouse motion, the game's own is used");
        }
    }

    @Override protected void onEnable() {
        if (source != null) {
            // Motion from before enabling is dropped.
            source.poll();
            motion.reset();
            reported = false;
        }
        if (raw != null) raw.enable();
        if (scaling != null) scaling.enable(acceleration.isOn());
    }

    /** The mice JInput finds, their relative x and y events summed per poll. */
    private static final class JInputMice implements RawSource {
        private final Event event = new Event();
        private Controller[] mice;

        @Override public double[] poll() {
            if (mice == null) mice = find();
            if (mice.length == 0) return new double[] {-1, 0, 0};
            int events = 0;
            double dx = 0, dy = 0;
            for (Controller mouse : mice) {
                if (!mouse.poll()) continue;
                EventQueue queue = mouse.getEventQueue();
                while (queue.getNextEvent(event)) {
                    Component.Identifier id = event.getComponent().getIdentifier();
                    if (id == Component.Identifier.Axis.X) dx += event.getValue();
                    else if (id == Component.Identifier.Axis.Y) dy += event.getValue();
                    else continue;
                    events++;
                }
            }
            return new double[] {events, dx, dy};
        }

        private static Controller[] find() {
            List<Controller> found = new ArrayList<>();
            try {
                for (Controller c : ControllerEnvironment.getDefaultEnvironment().getControllers()) {
                    if (c.getType() == Controller.Type.MOUSE) found.add(c);
                }
            } catch (LinkageError | RuntimeException unavailable) {
                System.out.println("[Neutron] Raw Input: JInput is unavailable: " + unavailable);
            }
            return found.toArray(new Controller[0]);
        }
    }

    @Override protected void onDisable() {
        if (raw != null) raw.restore();
        if (scaling != null) scaling.restore();
    }
}

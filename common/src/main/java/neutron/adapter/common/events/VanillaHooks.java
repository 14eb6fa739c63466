/*
 * Builds the three hook specs every supported release gets: the client tick, which calls
 * events.tick at each normal return, the keyboard press gate, and the HUD pass at its last normal
 * return. Method signatures are chosen by release id.
 */
package neutron.adapter.common.events;

import java.util.List;

/**
 * The observed vanilla Minecraft hooks.
 */
public final class VanillaHooks {

    private static final String CLIENT = "net/minecraft/client/";

    private VanillaHooks() {}

    /** Hooks for the client tick, key presses and HUD rendering on the given release. */
    public static List<HookSpec> forRelease(String releaseId,
                                            HookSpec.Observer keyboard,
                                            HookSpec.Observer rendered) {
        // 1.20.1 and 1.21.4 pass the key as raw ints; later releases pass a KeyEvent.
        boolean oldKey = releaseId.equals("1.20.1") || releaseId.equals("1.21.4");
        String key = oldKey ? "(JIIII)V" : "(JILnet/minecraft/client/input/KeyEvent;)V";
        String gui = "net/minecraft/client/gui/";
        String hud = switch (releaseId) {
            case "1.20.1" -> gui + "Gui#render(L" + gui + "GuiGraphics;F)V";
            case "1.21.4", "1.21.11" -> gui + "Gui#render(L" + gui + "GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V";
            // 26.2 and 26.3 move the HUD pass to Hud, while the other 26.x ids keep Gui; all of
            // them use the extractor signature.
            case "26.1", "26.1.1", "26.1.2", "26.2", "26.3" -> gui
                + (releaseId.equals("26.2") || releaseId.equals("26.3") ? "Hud" : "Gui")
                + "#extractRenderState(L" + gui
                + "GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V";
            // Any release id not listed fails here instead of returning a partial list.
            default -> throw new IllegalArgumentException("unsupported release " + releaseId);
        };
        // Each integer list has one entry per declared parameter of the hooked method: five for
        // (JIIII)V, three for the KeyEvent form and two for the HUD pass.
        return List.of(
            new HookSpec("tick", CLIENT + "Minecraft#tick()V", HookSpec.Site.NORMAL_RETURNS, 1,
                    List.of(), true, (events, state) -> events.tick()),
            new HookSpec("key", CLIENT + "KeyboardHandler#keyPress" + key, HookSpec.Site.KEY_GATE, 1,
                    oldKey ? List.of(0, 1, 2, 3, 4) : List.of(0, 1, 2), true, keyboard),
            new HookSpec("hud", hud, HookSpec.Site.LAST_NORMAL_RETURN, 1,
                    List.of(0, 1), true, rendered));
    }
}

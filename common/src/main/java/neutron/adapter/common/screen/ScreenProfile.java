/*
 * Maps a supported release string to a generation number, turns it into feature flags, and builds
 * the method symbols a screen adapter must override for that release. Each symbol is written as
 * internal owner name, "#", then member name and JVM descriptor, and is paired with a short event
 * key. The constructor fills the override list once. `getters` then gives, for the same event
 * keys, the accessor symbols on record-style input events. The `owner`, `setter` and `current`
 * methods give the symbols for whichever class holds the current screen.
 */
package neutron.adapter.common.screen;

import java.util.ArrayList;
import java.util.List;

final class ScreenProfile {

    static final String MC = "net/minecraft/client/Minecraft";

    static final String SCREEN = "net/minecraft/client/gui/screens/Screen";

    static final String COMPONENT = "net/minecraft/network/chat/Component";

    static final String GUI = "net/minecraft/client/gui/Gui";

    static final String LISTENER = "net/minecraft/client/gui/components/events/GuiEventListener";

    static final String INPUT = "net/minecraft/client/input/";

    /**
     * Constructor symbol in the shared format: owner, "#", "<init>", then a descriptor taking one
     * Component and returning void.
     */
    static final String CTOR = SCREEN + "#<init>(L" + COMPONENT + ";)V";

    static final String TITLE = COMPONENT + "#literal(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;";

    final boolean records;

    final boolean extraction;

    final boolean guiOwner;

    final boolean sdl;

    /**
     * Filled only by the constructor through `add`, in registration order, so entries follow the
     * sequence of `add` calls below.
     */
    final List<OverrideSpec> overrides = new ArrayList<>();

    ScreenProfile(String release) {
        // Any other string throws, so a profile exists only for listed releases; the three "26.1"
        // patch strings share generation 3.
        int generation = switch (release) {
            case "1.20.1" -> 0;
            case "1.21.4" -> 1;
            case "1.21.11" -> 2;
            case "26.1", "26.1.1", "26.1.2" -> 3;
            case "26.2" -> 4;
            case "26.3" -> 5;
            default -> throw new IllegalArgumentException("Unsupported screen release " + release);
        };
        // The flags are cumulative thresholds except `sdl`: for example "26.2" gives generation 4,
        // so `records`, `extraction` and `guiOwner` are true and `sdl` is false.
        this.records = generation >= 2;
        this.extraction = generation >= 3;
        this.guiOwner = generation >= 4;
        this.sdl = generation == 5;

        // With `extraction` true this yields "Lnet/minecraft/client/gui/GuiGraphicsExtractor;",
        // otherwise the plain GuiGraphics descriptor.
        String graphics = "Lnet/minecraft/client/gui/GuiGraphics" + (extraction ? "Extractor;" : ";");
        add("draw", SCREEN, extraction ? "extractRenderState" : "render", "(" + graphics + "IIF)V");
        // Generation 0 registers no background override at all.
        if (generation > 0) {
            add("background", SCREEN, extraction ? "extractBackground" : "renderBackground", "(" + graphics + "IIF)V");
        }
        add("closed", SCREEN, "removed", "()V");
        add("close", SCREEN, "onClose", "()V");
        add("pause", SCREEN, "isPauseScreen", "()Z");
        // Example: with `records` false, "press" becomes "...GuiEventListener#keyPressed(III)Z";
        // with it true, "...#keyPressed(Lnet/minecraft/client/input/KeyEvent;)Z".
        String key = records ? "Lnet/minecraft/client/input/KeyEvent;" : "III";
        String button = records ? "Lnet/minecraft/client/input/MouseButtonEvent;" : "DDI";
        add("press", LISTENER, "keyPressed", "(" + key + ")Z");
        add("release", LISTENER, "keyReleased", "(" + key + ")Z");
        add("character", LISTENER, "charTyped", records ? "(Lnet/minecraft/client/input/CharacterEvent;)Z" : "(CI)Z");
        // Only the record form gains a trailing boolean parameter after the button event.
        add("click", LISTENER, "mouseClicked", "(" + button + (records ? "Z" : "") + ")Z");
        add("up", LISTENER, "mouseReleased", "(" + button + ")Z");
        add("drag", LISTENER, "mouseDragged", "(" + button + "DD)Z");
        add("move", LISTENER, "mouseMoved", "(DD)V");
        // Generation 0 scrolls with three doubles, every later one with four.
        add("scroll", LISTENER, "mouseScrolled", generation == 0 ? "(DDD)Z" : "(DDDD)Z");
        if (extraction) {
            add("preedit", LISTENER, "preeditUpdated", "(Lnet/minecraft/client/input/PreeditEvent;)Z");
        }
        if (sdl) {
            add("capture", SCREEN, "isInputCaptured", "()Z");
        }
    }

    String owner() {
        return guiOwner ? GUI : MC;
    }

    String setter() {
        return owner() + "#setScreen(L" + SCREEN + ";)V";
    }

    /**
     * With `guiOwner` this is an accessor method symbol with a descriptor; otherwise it is a bare
     * member name with no descriptor.
     */
    String current() {
        return owner() + (guiOwner ? "#screen()Lnet/minecraft/client/gui/screens/Screen;" : "#screen");
    }

    private void add(String event, String owner, String name, String descriptor) {
        this.overrides.add(new OverrideSpec(event, owner + "#" + name + descriptor));
    }

    /**
     * Gives an empty list below generation 2 and for events with no record accessors, such as
     * "draw", "move" or "scroll".
     */
    List<String> getters(String event) {
        if (!records) {
            return List.of();
        }
        return switch (event) {
            // `sdl` swaps the second accessor from scancode to keycode; order is key, code,
            // modifiers.
            case "press", "release" -> accessors("KeyEvent", "key()I", sdl ? "keycode()I" : "scancode()I", "modifiers()I");
            case "character" -> extraction
                    ? accessors("CharacterEvent", "codepoint()I")
                    : accessors("CharacterEvent", "codepoint()I", "modifiers()I");
            case "click", "up", "drag" -> accessors("MouseButtonEvent", "x()D", "y()D", "button()I", "modifiers()I");
            case "preedit" -> accessors("PreeditEvent", "fullText()Ljava/lang/String;", "caretPosition()I");
            default -> List.of();
        };
    }

    /**
     * Example: accessors("KeyEvent", "key()I") gives
     * ["net/minecraft/client/input/KeyEvent#key()I"], a mutable list, unlike the `List.of()`
     * fallbacks.
     */
    private static List<String> accessors(String type, String... methods) {
        List<String> ids = new ArrayList<>();
        for (String method : methods) {
            ids.add(INPUT + type + "#" + method);
        }
        return ids;
    }

    /**
     * `event` is the same short key that `getters` accepts.
     */
    record OverrideSpec(String event, String symbol) {
    }
}

/*
 * Immutable description of one hook, checked on construction. It holds the target method symbol in
 * owner#method(descriptor) form, a Site kind, the expected site count, the capture indices and the
 * Observer that receives the captured values along with the session events.
 */
package neutron.adapter.common.events;

import java.util.List;
import java.util.Objects;

import neutron.spi.SessionEvents;

// Describes one hook: the target method, how its sites are found, the captured inputs and the observer.
public record HookSpec(
    String id,
    String methodSymbol,
    Site site,
    int expectedSites,
    List<Integer> inputs,
    boolean required,
    Observer observer
) {
    /**
     * Capture index for the method receiver; it is the only negative value the constructor
     * accepts.
     */
    public static final int RECEIVER = -1;

    /**
     * Closed set of site kinds; each constant names one placement pattern within a target method.
     */
    public enum Site {
        LOOK_MODE, LOOK_TURN, LOOK_YAW, LOOK_PITCH, CHAT_BACKGROUND,
        CHAT_SLIDE, CHAT_SHADOW, CHAT_MOUSE, CHAT_LIMIT, CHAT_SCALE,
        TITLES, NAMETAG, FONT_ARGUMENT, SKIN_RESULT, MENU_PAINT, DEBUG_ROWS,
        FORGE_DEBUG_ROWS, ITEM_COUNT, ITEM_AMOUNT, ITEM_DROP, ITEM_MODEL,
        ITEM_OFFSET, ITEM_MAP, WORLD_FRAME_12111, WORLD_FRAME_PEARL,
        TOOLTIP_TEXT, LOADER_TOOLTIP_WHEEL, INVENTORY_BACKGROUND,
        INVENTORY_PLACEMENT, INVENTORY_DRAW, ARMOR_SOURCE, ARMOR_RGB,
        ARMOR_COLOR, BOW_POSE, CAMERA_EYE, HAND_DRAW,
        FIRE_HEIGHT, FIRE_COLOR, FIRE_ALPHA, BLOCKED_HOST, OVERLAY_ENTRY,
        SCREENSHOT_DIRECTORY, SCREENSHOT_SUCCESS, WORLD_FRAME_REBIND, SELECTION,
        BOSS_ROWS, FORGE_BOSS_ROW, FORGE_NULL_BOSS_ROW, FORGE_BOSS_DISPATCH, SYSTEM_CHAT,
        SYSTEM_CHAT_SPLIT, SIDEBAR, ACTION_BAR, ACTION_BAR_EXTRACTION, RETICLE, LOCAL_MELEE,
        ITEM_USE, MOVEMENT_KEY, FLIGHT_SPEED, LOCATOR_PRESENT, SOUND_GAIN,
        SOUND_INITIAL_GAIN, SOUND_SPLIT_GAIN, SUBTITLE_OPTION, DAMAGE_STRENGTH,
        REPLAY_ENTITY_ITERATION, ENTRY, SHIELD_ENTRY, KEY_GATE, CAPE_ENTRY,
        NORMAL_RETURNS, LAST_NORMAL_RETURN, FOV_SAMPLE, GUI_SCALE, ZOOM_WORLD_DOUBLE,
        ZOOM_WORLD_FLOAT, ZOOM_TURN, ZOOM_SCROLL, ZOOM_WORLD_26, ZOOM_TURN_26, ZOOM_SCROLL_26
    }

    @FunctionalInterface
    public interface Observer {
        /**
         * Receives the session's events and the captured values as an Object array.
         */
        void accept(SessionEvents events, Object[] values);
    }

    /**
     * Rejects a blank id, a symbol lacking '#' or '(', a null site or observer, expectedSites
     * below 1, and any capture below RECEIVER. For example, inputs [-1, 0, 2] pass while [-2]
     * throws.
     */
    public HookSpec {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("empty event ID");
        if (methodSymbol == null || !methodSymbol.contains("#") || !methodSymbol.contains("("))
            throw new IllegalArgumentException("expected owner#method(descriptor): " + methodSymbol);
        Objects.requireNonNull(site); Objects.requireNonNull(observer);
        if (expectedSites < 1) throw new IllegalArgumentException("expectedSites must be positive");
        // List.copyOf stores an unmodifiable list and throws NullPointerException for a null list
        // or a null element.
        inputs = List.copyOf(inputs);
        for (int input : inputs) if (input < RECEIVER)
            throw new IllegalArgumentException("invalid capture " + input);
    }
}

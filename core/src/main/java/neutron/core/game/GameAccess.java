/*
 * Declares what the core needs from the running game: screen and GUI control, player, armour and
 * potion state, server details, held movement controls, and optional handles for individual
 * modules. The host supplies the implementation. Many methods have defaults that return null or a
 * fixed value, or do nothing, so a host overrides only what it backs and callers must check
 * optional handles for null. supports tells which Feature groups are backed.
 */
package neutron.core.game;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.core.module.mods.itemcounter.ItemCounterInventory;
import neutron.core.module.mods.itemtracker.ItemTrackerInventory;
import neutron.core.module.mods.saturation.SaturationAccess;
import neutron.core.replay.spi.GameBridge;
import neutron.spi.Canvas;
import neutron.core.replay.spi.ReplayScreenHost;
import neutron.spi.GameText;

/**
 * Game-facing operations used by the core; the host provides the implementation.
 */
public interface GameAccess {
    /** Handle for a set of registered {@link ControlKey}s. */
    interface Controls {
        boolean sync();
        boolean consumePress(ControlKey key);
        /** Removes the registration. */
        void remove();
    }

    /**
     * Flags passed to supports to ask which capabilities the host backs.
     */
    enum Feature { PLAYER_STATE, KEYBINDS, FLIGHT, ARMOR, POTIONS, PING, SERVER_ADDRESS }

    /**
     * The default returns no handle, so callers must cope with a null Controls when the host does
     * not register keys.
     */
    default Controls registerControls(final ControlKey... keys) { return null; }

    /**
     * The canvas the game lends for the frame being drawn, where the core draws through the game's
     * renderer rather than with OpenGL; null where it draws with OpenGL.
     */
    default Canvas canvas() { return null; }

    /** Current UI text, or null when the host provides none. */
    default GameText gameText() { return null; }

    /** Configured text family; "Neutron" by default. */
    default String textFamily() { return "Neutron"; }

    /** Sets the source of the text family selection. */
    default void textFamily(final Supplier<String> selection) {
    }

    void openClickGui();

    void closeScreen();
    /** Whether the click GUI is itself the open screen. */
    boolean isClickGuiOpen();

    boolean isInWorld();

    int fps();

    /** Current GUI scale. */
    int guiScale();

    /** Current scaled GUI size as {width, height}. */
    int[] scaledSize();

    /** GL framebuffer size as {width, height}. */
    int[] framebufferSize();

    String playerName();

    float setGamma(float gamma);

    /**
     * Hosts answer per Feature, so callers can test this before relying on a group.
     */
    boolean supports(Feature feature);

    boolean isScreenOpen();

    PlayerState playerState();

    /**
     * Each entry carries a name and durability; ItemState.fraction gives 1.0 for items without
     * durability.
     */
    ItemState[] armor();

    /** Active potion effects. */
    List<PotionState> potions();

    /** Refreshes the server ping. */
    default void updateServerPing() {
    }

    /** Stops refreshing the server ping. */
    default void stopServerPing() {
    }

    /** Current ping to the active server. */
    int ping();

    /** Address of the active multiplayer server. */
    String serverAddress();

    /** True in singleplayer worlds. */
    boolean isSingleplayer();

    /** Holds or releases the sprint control. */
    boolean setSprintPressed(boolean pressed);

    /** Holds or releases the sneak control. */
    boolean setSneakPressed(boolean pressed);

    /** Sets the client's flight-speed multiplier. */
    void setFlySpeedMultiplier(float multiplier);

    /** The host's replay capture bridge, or {@code null} when unavailable. */
    default GameBridge replayBridge() {
        // Every optional module handle in this interface defaults to null, so a host that does not
        // back a module needs no code for it.
        return null;
    }

    /**
     * Opens the core's replay screen, whose draws, clicks and keys go to host; on 1.8.9 the replay
     * bridge has the screen instead.
     */
    default void openReplayScreen(ReplayScreenHost host) {
        throw new IllegalStateException("No replay screen on this game");
    }

    /** Whether the screen openReplayScreen opened is the current one. */
    default boolean isReplayScreenOpen() {
        return false;
    }

    /** Access to the player's food and saturation, or {@code null} when unavailable. */
    default SaturationAccess saturationAccess() {
        return null;
    }

    /** Inventory view for the Item Counter feature, or {@code null} when unavailable. */
    default ItemCounterInventory itemCounterInventory() {
        return null;
    }

    /** Inventory access for the Item Tracker feature, or {@code null} when unavailable. */
    default ItemTrackerInventory itemTrackerInventory() {
        return null;
    }

    /** File holding the radio URLs, or {@code null}. */
    default Path radioUrlFile() { return null; }

    /** Playtime access, or null. */
    default RenderAccess.Playtime playtimeAccess() {
        return null;
    }

    /** Time source for Day Counter, or null. */
    default RenderAccess.DayCounter dayCounterAccess() {
        return null;
    }

    /** Resource-pack access, or null. */
    default RenderAccess.PackDisplay packDisplay() {
        return null;
    }

    /** Crosshair-target resolver (Block Info), or null. */
    default RenderAccess.Waila waila() {
        return null;
    }

    /** Locator bar target resolver, or null. */
    default RenderAccess.LocatorBar locatorBar() {
        return null;
    }

    /** Chat sender for the chat-emitting modules, or null. */
    default Consumer<String> chatSender() {
        return null;
    }

    /** Ridden-mount handles for the Horse Stats overlay, or null. */
    default RenderAccess.HorseStats horseStats() {
        return null;
    }

    /** Handles for the Bedwars overlay, or null. */
    default RenderAccess.Bedwars bedwarsAccess() {
        return null;
    }

    /** Use-key handle for Fast Use, or null. */
    default RenderAccess.FastUse fastUse() {
        return null;
    }

    /** Handles for Momentum, or null. */
    default RenderAccess.Momentum momentumAccess() {
        return null;
    }

    /** Handles for Quickplay, or null. */
    default RenderAccess.Quickplay quickplayAccess() {
        return null;
    }

    /** Chat lines and the chat module's view GUI, or null. */
    default RenderAccess.Chat chatAccess() {
        return null;
    }

    /** The game's mouse delta for Raw Input, or null. */
    default RenderAccess.MouseDelta mouseDelta() {
        return null;
    }

    /** The pack screen's entries for the Pack Organizer, or null. */
    default RenderAccess.Packs packs() {
        return null;
    }

    /** The sidebar's scores for the Scoreboard module, or null. */
    default RenderAccess.Scoreboard scoreboard() {
        return null;
    }

    /** The event name a playing sound was started with (as "minecraft:random.bow"), for Sound Changer, or null. */
    default Function<Object, String> soundEvent() {
        return null;
    }

    /** Primed TNT for the TNT countdown labels, or null. */
    default RenderAccess.TntCountdown tntCountdown() {
        return null;
    }

    /** Reports each rendered entity's hitbox to the consumer it is given, or null. */
    default Consumer<RenderAccess.EntityBoxConsumer> entityBoxes() {
        return null;
    }

    /** Camera yaw/pitch for the View Angles overlay, or null. */
    default RenderAccess.ViewAngles viewAngles() {
        return null;
    }

    /** An adapter port (neutron.spi.port) the host serves; none where the host has no adapter. */
    default <T> Optional<T> feature(Class<T> type) {
        return Optional.empty();
    }
}

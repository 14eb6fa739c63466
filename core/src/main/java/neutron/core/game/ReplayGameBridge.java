/*
 * Connects replay playback to the running Minecraft client through mapped reflective reads, writes
 * and calls, and swaps the client's world, player and network fields for one replay session at a
 * time. A handle from createReplaySession owns an embedded channel and net handler.
 * enterReplaySession pairs it with a SavedState from saveGameState and feeds it a join packet.
 * Recorded packets then go through dispatchPacket, and the client's outbound writes are drained
 * and discarded after each packet and tick. exitReplaySession runs the saved restore steps and
 * disposes the handle. The fields active and activeState hold the single entered session, and most
 * session methods reject any other handle.
 */
package neutron.core.game;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import neutron.core.mapping.Mappings;
import neutron.core.replay.spi.GameBridge;
import neutron.core.replay.spi.ReplayScreenHost;

/**
 * Implements the replay game bridge against Minecraft through mapped
 * reflective access.
 *
 * <ol>
 *   <li>{@link #createReplaySession} builds an embedded-channel network manager
 *       and a client net handler in the play state.</li>
 *   <li>{@link #enterReplaySession} saves nothing new, refuses to start while a
 *       world is loaded, and feeds a synthetic join-game packet to the handler.</li>
 *   <li>{@link #exitReplaySession} restores the saved client fields and closes
 *       the embedded channel.</li>
 * </ol>
 */
public final class ReplayGameBridge implements GameBridge {

    /**
     * Shared game access; screen, size and in-world queries are delegated to it rather than read
     * through mapped fields here.
     */
    private final GameAccessImpl game;
    /**
     * Every mapped read, write, call, constructor and type lookup in this class goes through this
     * object.
     */
    private final RenderAccess.ReplayViewer access;
    private ReplayScreenHost host;
    /**
     * The one entered session, or null. enterReplaySession sets it before its checks so that its
     * failure path can call exitReplaySession on this handle.
     */
    private SessionHandle active;
    /**
     * Saved client state paired with active; exitReplaySession sets both to null together.
     */
    private SavedState activeState;

    /**
     * The button this bridge added and the exact list it was added to. They are kept together so
     * the button can be relabeled in place or removed from that list even after the screen
     * changes.
     */
    private Object menuButton;
    private List<Object> menuButtons;

    /**
     * Creates a bridge backed by the given game and renderer access.
     *
     * @param game   shared game access
     * @param access renderer access used for mapped reads, writes and calls
     */
    public ReplayGameBridge(GameAccessImpl game, RenderAccess.ReplayViewer access) {
        this.game = game;
        this.access = access;
    }

    /**
     * The Minecraft instance is looked up again on every read, so no receiver is cached in this
     * class.
     */
    private Object mc(Mappings.Member field) {
        return access.read(Mappings.GameClass.MINECRAFT, field, minecraft());
    }

    private void setMc(Mappings.Member field, Object value) {
        access.write(Mappings.GameClass.MINECRAFT, field, minecraft(), value);
    }

    @Override
    public Object minecraft() {
        return access.minecraft();
    }

    @Override
    public File dataDirectory() {
        // The cast assumes the mapped data-directory field holds a File.
        return (File) mc(Mappings.Member.DATA_DIRECTORY);
    }

    @Override
    public boolean isInWorld() {
        return game.isInWorld();
    }

    /**
     * Marks a running integrated server whose thread could not be read; its
     * shutdown state is reported as {@link ShutdownState#UNAVAILABLE}.
     */
    private static final Object UNKNOWN_SERVER = new Object();

    /** The integrated server and its thread, paired at capture. */
    private static final class ServerShutdown {
        final Object server;
        final Thread thread;

        ServerShutdown(Object server, Thread thread) {
            this.server = server;
            this.thread = thread;
        }
    }

    @Override
    public Object captureServerShutdown() {
        try {
            // The result has three forms: null when there is no integrated server, a
            // ServerShutdown when the thread field holds a Thread, and UNKNOWN_SERVER when it does
            // not. Any runtime or linkage failure also yields UNKNOWN_SERVER, so callers always
            // get a value to poll instead of an exception.
            Object server = call(Mappings.GameClass.MINECRAFT, Mappings.Member.GET_INTEGRATED_SERVER, minecraft());
            if (server == null) return null;
            Object thread = access.read(Mappings.GameClass.MINECRAFT_SERVER, Mappings.Member.SERVER_THREAD, server);
            return thread instanceof Thread ? new ServerShutdown(server, (Thread) thread) : UNKNOWN_SERVER;
        } catch (RuntimeException | LinkageError e) {
            return UNKNOWN_SERVER;
        }
    }

    @Override
    public ShutdownState serverShutdownState(Object captured) {
        // The state is worked out again on each call from the captured object. null gives READY,
        // UNKNOWN_SERVER gives UNAVAILABLE, and a ServerShutdown gives WAITING while its thread is
        // alive and READY once it has ended, so a caller can poll until READY.
        if (captured == null) return ShutdownState.READY;
        if (!(captured instanceof ServerShutdown)) return ShutdownState.UNAVAILABLE;
        return ((ServerShutdown) captured).thread.isAlive() ? ShutdownState.WAITING : ShutdownState.READY;
    }

    @Override
    public Object world() {
        return mc(Mappings.Member.WORLD);
    }

    @Override
    public Object player() {
        return mc(Mappings.Member.PLAYER);
    }

    @Override
    public int[] scaledSize() {
        return game.scaledSize();
    }

    @Override
    public int[] framebufferSize() {
        return game.framebufferSize();
    }

    @Override
    public int guiScale() {
        return game.guiScale();
    }

    @Override
    public void openReplayScreen() {
        game.openReplayScreen();
    }

    @Override
    public void closeScreen() {
        game.closeScreen();
    }

    @Override
    public boolean isReplayScreenOpen() {
        // Reads the current-screen field on each call and lets the game access decide whether that
        // screen is the replay screen.
        return game.isCurrentReplayScreen(mc(Mappings.Member.CURRENT_SCREEN));
    }

    @Override
    public void setReplayScreenHost(ReplayScreenHost host) {
        this.host = host;
    }

    /**
     * The host most recently registered through {@link #setReplayScreenHost}.
     *
     * @return the replay host, or {@code null}
     */
    public ReplayScreenHost screenHost() {
        return host;
    }

    /**
     * State for one embedded replay session. Opaque to callers of {@link #createReplaySession}.
     */
    public static final class SessionHandle {
        /**
         * Fixed at creation; enterReplaySession passes it to the synthetic join packet.
         */
        private final int dimension;
        /** Embedded-channel {@code NetworkManager} for this replay. */
        public Object networkManager;
        /** Client net handler receiving decoded packets. */
        public Object netHandler;
        /** The embedded channel; client-originated writes are captured here. */
        private Object channel;
        /** The attached Forge dispatcher channel, if any. */
        private Object forgeHandshakeChannel;
        /** The client world for this replay; mirrored from the live
         *  field after each packet. */
        public Object world;
        /** The local player; mirrored from the live field after each packet. */
        public Object player;
        /** The recorded player's avatar entity, created on demand. */
        private Object avatar;
        /**
         * False right after recordedAvatar spawns a new avatar, and set true by the first
         * setEntityPose on it. While false, the pose also writes the last-position and
         * previous-yaw fields so the avatar does not interpolate in from its spawn values.
         */
        private boolean avatarPositioned;

        /** Profile of the recorded player, or {@code null} until set; absent one
         *  the avatar uses the local profile. */
        private Object recordedProfile;

        /**
         * True only while tickReplayWorld runs. skipWorldTick returns false while it is set, and
         * tickReplayWorld refuses to start again while it is set.
         */
        private boolean stepping;

        /** The entity id the recording last named the local player by
         *  ({@code -1} before the first join packet). */
        private int recordedId = -1;

        /**
         * Handles are only created by createReplaySession, so the casts in the other session
         * methods rely on that.
         */
        private SessionHandle(int dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * Client state captured before replay replaces any client field, with the
     * steps that put it back.
     */
    private final class SavedState {
        /**
         * Field initializers run in declaration order when the object is constructed, so every
         * value is captured before enterReplaySession changes anything. settings must come before
         * difficulty because difficulty is read from it.
         */
        final Object world = world();
        final Object player = player();
        final Object controller = mc(Mappings.Member.VIEW_PLAYER_CONTROLLER);
        final Object view = mc(Mappings.Member.VIEW_RENDER_VIEW_ENTITY);
        final Object network = mc(Mappings.Member.VIEW_MY_NETWORK_MANAGER);
        final Object screen = mc(Mappings.Member.CURRENT_SCREEN);
        final Object settings = mc(Mappings.Member.SETTINGS);
        final Object difficulty = access.read(Mappings.GameClass.SETTINGS, Mappings.Member.VIEW_DIFFICULTY, settings);
        /**
         * Read through fov(), which reads the settings object again.
         */
        final float fov = fov();
        /** Set once replay starts replacing client fields. */
        boolean swapping;
        /**
         * Set once the world unload succeeds, so a retried restore neither unloads again nor
         * queues the view-entity and network-manager steps a second time.
         */
        boolean worldUnloaded;
        /**
         * restorePending, pendingWorld and pendingNetwork record the world and network manager
         * that were present when a restore failed; restore() compares against them before
         * retrying.
         */
        boolean restorePending;
        Object pendingWorld;
        Object pendingNetwork;
        /** Restore steps still to run; a failed step stays for the next attempt. */
        final List<Runnable> pendingRestores = new ArrayList<>();

        /**
         * Restore steps are queued in run order: detach the world renderer, clear effects, put
         * back world, player and controller, then difficulty and fov, and finally the saved
         * screen. Each lambda uses the value captured at construction.
         */
        SavedState() {
            // The null world is passed with the client-world parameter type so that the bind step
            // can find the one-argument method.
            pendingRestores.add(() -> call1(Mappings.GameClass.RENDER_GLOBAL,
                    Mappings.Member.VIEW_SET_WORLD_AND_LOAD_RENDERERS, mc(Mappings.Member.RENDER_GLOBAL),
                    type(Mappings.GameClass.WORLD_CLIENT), null));
            pendingRestores.add(() -> call1(Mappings.GameClass.EFFECT_RENDERER,
                    Mappings.Member.VIEW_CLEAR_EFFECTS, mc(Mappings.Member.VIEW_EFFECT_RENDERER),
                    type(Mappings.GameClass.WORLD), null));
            pendingRestores.add(() -> setMc(Mappings.Member.WORLD, world));
            pendingRestores.add(() -> setMc(Mappings.Member.PLAYER, player));
            pendingRestores.add(() -> setMc(Mappings.Member.VIEW_PLAYER_CONTROLLER, controller));
            pendingRestores.add(() -> access.write(
                    Mappings.GameClass.SETTINGS, Mappings.Member.VIEW_DIFFICULTY, settings, difficulty));
            pendingRestores.add(() -> setFov(fov));
            pendingRestores.add(() -> show(screen));
        }

        /**
         * Unloads the world first, then runs every queued step in order and gathers each failure
         * as a suppressed exception on one IllegalStateException. If anything failed, that
         * exception is thrown and the failed steps stay queued for the next call.
         */
        void restore() {
            // After a failed restore, retry only while the client still holds the state it failed in.
            if (restorePending && (world() != pendingWorld
                    || mc(Mappings.Member.VIEW_MY_NETWORK_MANAGER) != pendingNetwork)) {
                return;
            }
            IllegalStateException failures = new IllegalStateException(
                    "Unable to restore Minecraft after replay");
            // Skipped once an earlier attempt has unloaded the world.
            if (!worldUnloaded) {
                try {
                    // A failure here is recorded and the remaining restore steps still run.
                    call1(Mappings.GameClass.MINECRAFT, Mappings.Member.VIEW_LOAD_WORLD,
                            minecraft(), type(Mappings.GameClass.WORLD_CLIENT), null);
                    worldUnloaded = true;
                    // Once the world is unloaded, the view entity and network manager are restored first.
                    pendingRestores.add(0, () -> setMc(Mappings.Member.VIEW_RENDER_VIEW_ENTITY, view));
                    pendingRestores.add(0, () -> setMc(Mappings.Member.VIEW_MY_NETWORK_MANAGER, network));
                } catch (RuntimeException | LinkageError e) {
                    failures.addSuppressed(e);
                }
            }
            // A step is removed only after it succeeds. A failing step stays in the list, and the
            // loop still runs the steps after it, so one broken field does not keep the others
            // from being restored.
            for (Iterator<Runnable> remaining = pendingRestores.iterator(); remaining.hasNext(); ) {
                Runnable restore = remaining.next();
                try {
                    restore.run();
                    remaining.remove();
                } catch (RuntimeException | LinkageError e) {
                    failures.addSuppressed(e);
                }
            }
            // The state at the moment of failure is recorded so that a later retry can tell
            // whether the client has moved on.
            if (failures.getSuppressed().length != 0) {
                pendingWorld = world();
                pendingNetwork = mc(Mappings.Member.VIEW_MY_NETWORK_MANAGER);
                restorePending = true;
                throw failures;
            }
        }
    }

    @Override
    public Object saveGameState() {
        // Constructing the object captures the current client fields immediately, so this must be
        // called before entering a session.
        return new SavedState();
    }

    @Override
    public Object gameProfile() {
        // The logged-in session's profile. The net handler is built with it, and recordedAvatar
        // falls back to it when no recorded profile was set.
        Object session = call(Mappings.GameClass.MINECRAFT, Mappings.Member.GET_SESSION, minecraft());
        return call(Mappings.GameClass.SESSION, Mappings.Member.VIEW_GET_PROFILE, session);
    }

    @Override
    public Object createReplaySession(int dimension) throws Exception {
        SessionHandle h = new SessionHandle(dimension);
        // A static mapped field, read with a null target, gives the clientbound direction that the
        // network manager is constructed with.
        Object inbound = access.read(
                Mappings.GameClass.PACKET_DIRECTION, Mappings.Member.CLIENTBOUND_DIRECTION, null);
        // The manager is built first because the net handler constructor takes it.
        h.networkManager = newInstance(type(Mappings.GameClass.NETWORK_MANAGER), inbound);
        h.netHandler = newInstance(type(Mappings.GameClass.NET_HANDLER), minecraft(),
                null, h.networkManager, gameProfile());
        // The embedded channel is attached to the manager. The client's writes to it collect in
        // its outbound queue until drain discards them.
        h.channel = access.embeddedChannel(h.networkManager);
        try {
            // The manager is switched to the play connection state and then given the handler. The
            // open-channel check afterwards confirms the embedded channel actually became active.
            call1(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.VIEW_SET_CONNECTION_STATE, h.networkManager,
                    type(Mappings.GameClass.CONNECTION_STATE),
                    access.read(Mappings.GameClass.CONNECTION_STATE, Mappings.Member.PLAY_STATE, null));
            call1(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.VIEW_SET_NET_HANDLER,
                    h.networkManager, type(Mappings.GameClass.NET_HANDLER_INTERFACE), h.netHandler);
            if (!(Boolean) call(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.IS_CHANNEL_OPEN, h.networkManager)) {
                throw new IllegalStateException("Embedded replay channel did not activate");
            }
            return h;
        } catch (RuntimeException | LinkageError failure) {
            try {
                dispose(h);
            } catch (RuntimeException cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }

    /**
     * Attaches the optional Forge dispatcher to the session's network manager.
     */
    private void prepareJoin(SessionHandle session) throws ReflectiveOperationException {
        // Stored so that dispose can finish this channel as well. It is null when no dispatcher
        // was attached.
        session.forgeHandshakeChannel = access.attachForgeDispatcher(session.networkManager);
    }

    @Override
    public void enterReplaySession(Object state, Object handle) {
        // Only one session may be entered at a time; call exitReplaySession before entering
        // another.
        if (active != null) throw new IllegalStateException("Replay session already active");
        SavedState saved = (SavedState) state; SessionHandle session = (SessionHandle) handle;
        // Assigned before the checks so that the catch block's exitReplaySession treats this
        // handle as active and clears both fields.
        active = session; activeState = saved;
        try {
            // Refuses entry if a world or player exists now or existed at save time, or if the
            // saved network manager's channel is still open. swapping is still false here, so this
            // failure only disposes the handle and restores nothing.
            if (world() != null || player() != null
                    || saved.world != null || saved.player != null
                    || (saved.network != null && (Boolean) call(
                    Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.IS_CHANNEL_OPEN, saved.network))) {
                throw new IllegalStateException("Open replays from a disconnected menu");
            }
            prepareJoin(session);
            // Set before the first client field is written. From here on, any failure makes
            // exitReplaySession run the saved restore steps.
            saved.swapping = true;
            // The client player and network manager are cleared so the join packet's handling
            // starts without either of them.
            setMc(Mappings.Member.PLAYER, null);
            setMc(Mappings.Member.VIEW_MY_NETWORK_MANAGER, null);
            // Synthetic join-game packet that sets up the client world for the replay's dimension.
            Object initialJoin = newInstance(type(Mappings.GameClass.S01_PACKET_JOIN_GAME),
                    -1, access.read(Mappings.GameClass.WORLD_SETTINGS_GAME_TYPE, Mappings.Member.VIEW_SURVIVAL, null),
                    false, session.dimension, saved.difficulty, 1,
                    access.read(Mappings.GameClass.WORLD_TYPE, Mappings.Member.VIEW_DEFAULT, null),
                    false);
            // The join packet goes through the same path as recorded packets, so its fresh-join
            // handling records the player id and turns the player into the hidden camera.
            dispatchPacket(handle, initialJoin);
        } catch (Exception | LinkageError failure) {
            try {
                exitReplaySession(state, handle);
            } catch (RuntimeException cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw new IllegalStateException("Unable to enter replay", failure);
        }
    }

    /**
     * Closes the session's embedded channels and clears all of its fields.
     */
    private void dispose(SessionHandle h) {
        // The nested finally blocks make each step run even if an earlier one throws: close
        // through the manager if the channel is open, finish the dispatcher channel, finish the
        // embedded channel, then drain. The outer finally clears every field even on failure, and
        // only reflective failures are wrapped.
        try {
            // The channel is null if createReplaySession failed before attaching it or if the
            // handle was already disposed; in those cases only the fields are cleared.
            if (h.channel != null) {
                try {
                    if ((Boolean) call(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.IS_CHANNEL_OPEN, h.networkManager)) {
                        // The close reason is passed to the mapped close method as a text chat
                        // component.
                        Object reason = newInstance(type(Mappings.GameClass.CHAT_TEXT), "Replay closed");
                        call1(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.VIEW_CLOSE_CHANNEL, h.networkManager,
                                type(Mappings.GameClass.CHAT_COMPONENT), reason);
                    }
                } finally {
                    try {
                        if (h.forgeHandshakeChannel != null) {
                            access.finish(h.forgeHandshakeChannel);
                        }
                    } finally {
                        try {
                            access.finish(h.channel);
                        } finally {
                            // Closing can leave outbound packets behind; discard them.
                            drain(h);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to close embedded replay channel", e);
        } finally {
            h.channel = null;
            h.forgeHandshakeChannel = null;
            h.netHandler = null;
            h.networkManager = null;
            h.world = null;
            h.player = null;
            h.avatar = null;
            h.recordedProfile = null;
        }
    }

    /** Removes the menu button, leaves any active replay and closes the replay screen. */
    public void dispose() {
        // The menu button is removed first. Exiting the active session then restores the client,
        // and only after that is a replay screen still open closed.
        clearMenuButton();
        if (active != null) exitReplaySession(activeState, active);
        if (isReplayScreenOpen()) closeScreen();
        host = null;
    }

    /**
     * Removes this bridge's title-menu button, if one is installed.
     */
    public void clearMenuButton() {
        // The button is removed from the list it was added to, not from the current screen's list,
        // so it leaves the old menu even after the screen has changed.
        if (menuButtons != null) menuButtons.remove(menuButton);
        menuButton = null; menuButtons = null;
    }

    /**
     * Reports whether a click belongs to this bridge's menu button.
     *
     * @param widget the reported widget, if any
     * @return {@code true} for the owned menu button
     */
    public boolean isMenuButton(Object widget) {
        // Identity comparison with a null guard, so a null widget never matches, even when no
        // button is installed.
        return widget != null && widget == menuButton;
    }

    /**
     * Adds or relabels the Replay Center button on the title screen, placing
     * it in the first free slot along the right edge.
     *
     * @param status current status, or an empty string when healthy
     */
    public void updateMenuButton(String status) {
        Object screen = mc(Mappings.Member.CURRENT_SCREEN);
        // On any screen other than the title menu, the button is dropped and nothing is added.
        if (!type(Mappings.GameClass.MAIN_MENU).isInstance(screen)) {
            clearMenuButton();
            return;
        }
        @SuppressWarnings("unchecked") List<Object> buttons = (List<Object>)
                access.read(Mappings.GameClass.SCREEN, Mappings.Member.BUTTON_LIST, screen);
        // Any non-empty status switches the label to the failure text.
        String label = status.isEmpty() ? "Replay Center" : "Replay failed";
        // When the screen still uses the same list and still holds the button, only the label
        // changes. A new title-screen instance has a new list, so the button is rebuilt there.
        if (buttons == menuButtons && buttons.contains(menuButton)) {
            access.write(Mappings.GameClass.BUTTON, Mappings.Member.BUTTON_LABEL, menuButton, label);
            return;
        }
        clearMenuButton();
        int width = (Integer) access.read(Mappings.GameClass.SCREEN, Mappings.Member.SCREEN_WIDTH, screen);
        int height = (Integer) access.read(Mappings.GameClass.SCREEN, Mappings.Member.SCREEN_HEIGHT, screen);
        // The button is 80 wide and placed 84 from the right edge, leaving a 4-pixel margin;
        // candidates start at y 4 and step by 24, which is 20 high plus a 4 gap. Example: width
        // 320 and height 240 give x 236 and candidates 4, 28, ..., up to 220. If every candidate
        // overlaps a button, none is added and menuButton stays null.
        int x = Math.max(0, width - 84), y = 4;
        while (y + 20 <= height) {
            if (overlapsButton(buttons, x, y)) { y += 24; continue; }
            try {
                // The 80 by 20 size matches the area that overlapsButton tests.
                menuButton = newInstance(type(Mappings.GameClass.BUTTON), 0x4E5250, x, y, 80, 20, label);
                buttons.add(menuButton);
                menuButtons = buttons;
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to add Replay Center menu button", e);
            }
        }
    }

    /**
     * Finds whether a candidate button overlaps an existing widget.
     *
     * @param buttons existing screen buttons
     * @param x left coordinate
     * @param y top coordinate
     * @return {@code true} when the candidate area is occupied
     */
    private boolean overlapsButton(List<Object> buttons, int x, int y) {
        // Uses a rectangle intersection with strict comparisons, so buttons that only touch edges
        // do not count. Example: a button at x 200, width 40 spans 200..240, and a candidate at
        // 236..316 overlaps it because 236 < 240 and 316 > 200.
        for (Object b : buttons) {
            int bx = (Integer) access.read(Mappings.GameClass.BUTTON, Mappings.Member.VIEW_BUTTON_X, b);
            int by = (Integer) access.read(Mappings.GameClass.BUTTON, Mappings.Member.VIEW_BUTTON_Y, b);
            int bw = (Integer) access.read(Mappings.GameClass.BUTTON, Mappings.Member.VIEW_BUTTON_WIDTH, b);
            int bh = (Integer) access.read(Mappings.GameClass.BUTTON, Mappings.Member.VIEW_BUTTON_HEIGHT, b);
            if (x < bx + bw && x + 80 > bx && y < by + bh && y + 20 > by) return true;
        }
        return false;
    }

    /**
     * Drains the active session's outbound packets.
     */
    public void endTick() {
        // Does nothing when no session is active, and wraps reflective failures as unchecked
        // exceptions.
        if (active != null) {
            try {
                drain(active);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * Discards packets the client wrote to the embedded channel, releasing the
     * buffers of custom-payload packets.
     */
    private void drain(SessionHandle h) throws ReflectiveOperationException {
        // Polls until the queue is empty. Only packets whose class is exactly the client
        // custom-payload class have their buffer released; all other packets are simply dropped.
        Queue<?> out = access.outbound(h.channel);
        Object packet;
        while ((packet = out.poll()) != null) {
            if (packet.getClass() == type(Mappings.GameClass.CLIENT_CUSTOM_PAYLOAD)) {
                access.release(call(Mappings.GameClass.CLIENT_CUSTOM_PAYLOAD,
                        Mappings.Member.VIEW_CLIENT_PAYLOAD_BUFFER, packet));
            }
        }
    }

    @Override
    public void exitReplaySession(Object ignored, Object handle) {
        // The first argument is never read; the saved state always comes from activeState.
        SessionHandle h = (SessionHandle) handle;
        if (active != h) {
            // A handle that is not active owns only its embedded channel.
            dispose(h);
            return;
        }
        SavedState saved = activeState;
        // Restore runs only if entry got far enough to swap fields. If restore throws, the dispose
        // and field clearing below are skipped, so the session stays active and a later exit
        // retries the restore.
        if (saved.swapping) saved.restore();
        dispose(h); saved.swapping = false; activeState = null; active = null;
    }

    /**
     * Shows a screen through Minecraft.
     *
     * @param screen screen to display, or {@code null} to close
     */
    private void show(Object screen) {
        // Passing null closes the current screen.
        call1(Mappings.GameClass.MINECRAFT, Mappings.Member.SHOW_SCREEN, minecraft(),
                type(Mappings.GameClass.SCREEN), screen);
    }

    @Override
    public Object sessionNetHandler(Object handle) {
        return ((SessionHandle) handle).netHandler;
    }

    // The active session reads the live client fields; any other reads its last mirrored values.
    @Override public Object sessionWorld(Object handle) {
        // The active session reads the live client fields, while an inactive handle returns the
        // values mirrored after its last dispatched packet.
        return active != null && active == handle ? world() : ((SessionHandle) handle).world;
    }

    @Override public Object sessionPlayer(Object handle) {
        return active != null && active == handle ? player() : ((SessionHandle) handle).player;
    }

    private Class<?> type(Mappings.GameClass name) {
        return access.resolve(name);
    }

    @Override
    public Class<?> gameClass(String name) {
        try {
            // Names that are not constants of the mapping enum make valueOf throw
            // IllegalArgumentException, which is turned into null here.
            return type(Mappings.GameClass.valueOf(name));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Override
    public Class<?> gameClassMcp(String dotted) {
        try {
            // A dotted name that cannot be resolved gives null instead of an exception.
            return access.resolveMcp(dotted);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public Object newInstance(Class<?> c, Object... args) throws ReflectiveOperationException {
        return access.construct(c, args);
    }

    @Override
    public Object invoke(Object target, String name) throws Exception {
        return access.invokeMapped(target, name);
    }

    /**
     * Invokes a mapped zero-argument method.
     *
     * @param owner member owner
     * @param method member descriptor
     * @param target receiver
     * @return result
     */
    private Object call(Mappings.GameClass owner, Mappings.Member method, Object target) {
        // Binds the mapped zero-argument method on the owner and invokes it on the target.
        return GameAccessImpl.invoke(access.bind(owner, method), target);
    }

    /**
     * Invokes a mapped method with one typed argument.
     *
     * @param owner member owner
     * @param method member descriptor
     * @param target receiver
     * @param parameterType one-argument type
     * @param arg argument
     * @return result
     */
    private Object call1(Mappings.GameClass owner, Mappings.Member method,
                         Object target, Class<?> parameterType, Object arg) {
        return GameAccessImpl.invoke(access.bind(owner, method, parameterType), target, arg);
    }

    /**
     * Null-tolerant snapshot of a reflected {@code Collection}.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> list(Object collection) {
        // Copies the collection, so callers iterate a snapshot that later game changes do not
        // alter. A null collection becomes an empty immutable list.
        return collection == null ? Collections.emptyList() : new ArrayList<>((Collection<Object>) collection);
    }

    @Override public List<Object> loadedChunks(Object world) {
        // Only client worlds have a client chunk provider.
        if (!type(Mappings.GameClass.WORLD_CLIENT).isInstance(world)) return Collections.emptyList();
        Object provider = access.read(
                Mappings.GameClass.WORLD_CLIENT, Mappings.Member.VIEW_CLIENT_CHUNK_PROVIDER, world);
        return list(access.read(Mappings.GameClass.CHUNK_PROVIDER_CLIENT, Mappings.Member.VIEW_CHUNK_LISTING, provider));
    }

    @Override public Object chunkAt(Object world, int chunkX, int chunkZ) {
        // The method is bound with two int parameters and called with the chunk coordinates.
        return GameAccessImpl.invoke(access.bind(Mappings.GameClass.WORLD,
                Mappings.Member.CHUNK_AT, int.class, int.class), world, chunkX, chunkZ);
    }

    @Override public int[] chunkCoords(Object chunk) {
        return new int[]{
                (Integer) access.read(Mappings.GameClass.CHUNK, Mappings.Member.VIEW_X_POSITION, chunk),
                (Integer) access.read(Mappings.GameClass.CHUNK, Mappings.Member.VIEW_Z_POSITION, chunk)};
    }

    @Override public List<Object> worldEntitiesOf(Object world) {
        return world == null ? Collections.emptyList() : list(access.read(
                Mappings.GameClass.WORLD, Mappings.Member.VIEW_LOADED_ENTITY_LIST, world));
    }

    @Override public Object worldProvider(Object world) {
        return access.read(Mappings.GameClass.WORLD, Mappings.Member.WORLD_PROVIDER_FIELD, world);
    }

    @Override public int worldDimension(Object world) {
        // The dimension comes from the world's provider, read through worldProvider.
        return (Integer) call(Mappings.GameClass.WORLD_PROVIDER,
                Mappings.Member.PROVIDER_DIMENSION, worldProvider(world));
    }

    @Override public long worldSeed(Object world) {
        return (Long) call(Mappings.GameClass.WORLD, Mappings.Member.VIEW_GET_SEED, world);
    }

    @Override public long worldTime(Object world) {
        return (Long) call(Mappings.GameClass.WORLD, Mappings.Member.WORLD_TIME, world);
    }

    @Override public float worldRainStrength(Object world) {
        // Passes a fixed 1.0F argument to the mapped rain-strength method.
        return (Float) call1(Mappings.GameClass.WORLD,
                Mappings.Member.GET_RAIN_STRENGTH, world, float.class, 1.0F);
    }

    @Override public int worldDifficulty(Object world) {
        // Returns the ordinal of the world's difficulty enum, or -1 for a null world.
        return world == null ? -1 : ((Enum<?>) call(
                Mappings.GameClass.WORLD, Mappings.Member.VIEW_GET_DIFFICULTY, world)).ordinal();
    }

    @Override public int playerGameMode(Object player) {
        Object controller = mc(Mappings.Member.VIEW_PLAYER_CONTROLLER);
        // Returns 0 when there is no player or no controller. The mode always comes from the
        // client's own controller; the player argument is only checked for null.
        if (player == null || controller == null) return 0;
        Object mode = call(Mappings.GameClass.PLAYER_CONTROLLER,
                Mappings.Member.VIEW_GET_CURRENT_GAME_TYPE, controller);
        return (Integer) call(Mappings.GameClass.WORLD_SETTINGS_GAME_TYPE,
                Mappings.Member.VIEW_GAME_MODE_ID, mode);
    }

    @Override
    public Object decodePacket(byte[] frame) throws Exception {
        // The buffer wraps the frame and is released in finally, even when decoding throws.
        Object buf = access.buffer(frame);
        try { return access.decode(buf); }
        finally { access.release(buf); }
    }

    @Override
    public void dispatchPacket(Object handle, Object packet) throws Exception {
        SessionHandle h = (SessionHandle) handle;
        // Only the active session with a live net handler may receive packets, so a disposed or
        // inactive handle is rejected.
        if (h != active || h.netHandler == null) throw new IllegalStateException("Inactive replay");
        // Custom payloads are dropped, only their buffer is released.
        if (packet.getClass() == type(Mappings.GameClass.SERVER_CUSTOM_PAYLOAD)) {
            access.release(call(Mappings.GameClass.SERVER_CUSTOM_PAYLOAD, Mappings.Member.PAYLOAD_DATA, packet));
            return;
        }
        // Resource-pack, position, camera, disconnect and compression packets are skipped.
        if (packet.getClass() == type(Mappings.GameClass.S48_PACKET_RESOURCE_PACK_SEND)
                || packet.getClass() == type(Mappings.GameClass.S08_PACKET_PLAYER_POS_LOOK)
                || packet.getClass() == type(Mappings.GameClass.S43_PACKET_CAMERA)
                || packet.getClass() == type(Mappings.GameClass.S40_PACKET_DISCONNECT)
                || packet.getClass() == type(Mappings.GameClass.S46_PACKET_SET_COMPRESSION_LEVEL)) return;
        // A join packet starts a fresh client player, so the old one is cleared before the handler
        // runs.
        boolean fresh = packet.getClass() == type(Mappings.GameClass.S01_PACKET_JOIN_GAME);
        if (fresh) setMc(Mappings.Member.PLAYER, null);
        try {
            // The packet processes itself against the session's net handler, passed with the
            // handler interface type.
            call1(Mappings.GameClass.PACKET, Mappings.Member.PROCESS_PACKET, packet, type(Mappings.GameClass.NET_HANDLER_INTERFACE), h.netHandler);
            boolean respawn = packet.getClass() == type(Mappings.GameClass.S07_PACKET_RESPAWN);
            if (fresh || respawn) {
                // The recorded id is read before the player's id is overwritten with
                // Integer.MIN_VALUE below; recordedAvatar later uses it as the avatar's id.
                if (fresh) h.recordedId = entityId(player());
                // A new world drops the avatar that lived in the old one.
                if (h.world != world()) h.avatar = null;
                // The viewing player takes an id no recorded entity uses and becomes an invisible no-clip camera.
                call1(Mappings.GameClass.ENTITY, Mappings.Member.VIEW_SET_ENTITY_ID, player(),
                        int.class, Integer.MIN_VALUE);
                // After a join or respawn, the new player is turned into the no-clip, invisible
                // camera.
                setNoClip(player(), true);
                setInvisible(player(), true);
                // Closes any screen the join or respawn left open.
                show(null);
            }
        } finally {
            // Runs even when processing throws: the session mirrors the live world and player,
            // then discards whatever the client wrote in response.
            h.world = world(); h.player = player();
            drain(h);
        }
    }

    @Override
    public byte[] encodePacket(Object packet) {
        // Returns null on any encoding failure instead of throwing.
        try { return access.encode(packet); }
        catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    @Override
    public byte[] encodeItemStack(Object stack) {
        // A null stack becomes an empty array, and decodeItemStack maps an empty or null array
        // back to null, so the two round-trip.
        if (stack == null) return new byte[0];
        try {
            Object buf = access.buffer(null);
            try {
                call1(Mappings.GameClass.PACKET_BUFFER, Mappings.Member.VIEW_WRITE_ITEM_STACK_TO_BUFFER, buf,
                        type(Mappings.GameClass.ITEMSTACK), stack);
                // The bytes are copied out before the buffer is released in finally.
                return access.copy(buf);
            } finally { access.release(buf); }
        } catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    @Override
    public Object decodeItemStack(byte[] wire) {
        if (wire == null || wire.length == 0) return null;
        try {
            Object buf = access.buffer(wire);
            try { return call(Mappings.GameClass.PACKET_BUFFER, Mappings.Member.VIEW_READ_ITEM_STACK_FROM_BUFFER, buf); }
            finally { access.release(buf); }
        } catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    @Override
    public Object entityById(Object handle, int id) {
        // Goes through sessionWorld, so an inactive handle looks up entities in its last mirrored
        // world.
        Object w = sessionWorld(handle);
        return w == null ? null : call1(Mappings.GameClass.WORLD, Mappings.Member.ENTITY_BY_ID, w, int.class, id);
    }

    @Override public List<Object> worldEntities(Object handle) {
        return worldEntitiesOf(sessionWorld(handle));
    }

    @Override public List<Object> worldPlayers(Object handle) {
        Object w = sessionWorld(handle);
        return w == null ? Collections.emptyList() : list(access.read(Mappings.GameClass.WORLD, Mappings.Member.WORLD_PLAYERS, w));
    }

    @Override public int entityId(Object e) {
        return (Integer) call(Mappings.GameClass.ENTITY, Mappings.Member.ENTITY_ID, e);
    }

    @Override public String entityName(Object e) {
        // Returns a name only for player entities and null for everything else.
        return type(Mappings.GameClass.ENTITY_PLAYER).isInstance(e)
                ? (String) call(Mappings.GameClass.ENTITY, Mappings.Member.PLAYER_NAME, e) : null;
    }

    @Override public double[] entityPos(Object e) {
        return new double[]{
                (Double) access.read(Mappings.GameClass.ENTITY, Mappings.Member.POS_X, e),
                (Double) access.read(Mappings.GameClass.ENTITY, Mappings.Member.POS_Y, e),
                (Double) access.read(Mappings.GameClass.ENTITY, Mappings.Member.POS_Z, e)};
    }

    @Override public float entityYaw(Object e) {
        return (Float) access.read(Mappings.GameClass.ENTITY, Mappings.Member.ROTATION_YAW, e);
    }

    @Override public float entityPitch(Object e) {
        return (Float) access.read(Mappings.GameClass.ENTITY, Mappings.Member.ROTATION_PITCH, e);
    }

    @Override
    public void setEntityPose(Object e, double x, double y, double z, float yaw, float pitch) {
        // The pose is always applied; the extra field writes below happen only while a session is
        // active.
        GameAccessImpl.invoke(access.bind(Mappings.GameClass.ENTITY,
                Mappings.Member.VIEW_SET_POSITION_AND_ROTATION, double.class, double.class, double.class,
                float.class, float.class), e, x, y, z, yaw, pitch);
        if (active == null) return;
        // The viewer and a newly placed avatar jump to the pose instead of interpolating to it.
        if (e == active.player || (e == active.avatar && !active.avatarPositioned)) {
            // Setting the last position equal to the new one stops the renderer from interpolating
            // from the previous position.
            access.write(Mappings.GameClass.ENTITY, Mappings.Member.LAST_X, e, x);
            access.write(Mappings.GameClass.ENTITY, Mappings.Member.LAST_Y, e, y);
            access.write(Mappings.GameClass.ENTITY, Mappings.Member.LAST_Z, e, z);
        }
        // The avatar's head and body yaw are written every time it is posed.
        if (e == active.avatar) {
            // The avatar's head and body follow the pose's yaw.
            access.write(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_HEAD_YAW, e, yaw);
            access.write(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_BODY_YAW, e, yaw);
            // The previous-yaw fields are written only on the first pose, so a newly spawned
            // avatar does not turn in from its spawn yaw.
            if (!active.avatarPositioned) {
                access.write(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_PREV_HEAD_YAW, e, yaw);
                access.write(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_PREV_BODY_YAW, e, yaw);
            }
            // Later poses of this avatar interpolate normally.
            active.avatarPositioned = true;
        }
    }

    @Override public void setNoClip(Object e, boolean on) {
        access.write(Mappings.GameClass.ENTITY, Mappings.Member.VIEW_NO_CLIP, e, on);
    }

    @Override public void setInvisible(Object e, boolean invisible) {
        call1(Mappings.GameClass.ENTITY, Mappings.Member.VIEW_SET_INVISIBLE, e, boolean.class, invisible);
    }

    @Override public void setSneaking(Object e, boolean sneaking) {
        call1(Mappings.GameClass.ENTITY, Mappings.Member.VIEW_SET_SNEAKING, e, boolean.class, sneaking);
    }

    @Override
    public void setEquipment(Object e, int slot, Object stack) {
        // Slot 0 is the held item and slots 1 to 4 are armor. For players, armor goes to index 4 -
        // slot, so slot 1 maps to index 3 and slot 4 to index 0. Other living entities use 5 -
        // slot, so slot 1 maps to 4 and slot 0 to 0. Entities that are neither are ignored.
        if (slot < 0 || slot > 4) throw new IllegalArgumentException("Invalid equipment slot " + slot);
        if (type(Mappings.GameClass.ENTITY_PLAYER).isInstance(e)) {
            Object inv = access.read(Mappings.GameClass.ENTITY_PLAYER, Mappings.Member.PLAYER_INVENTORY_FIELD, e);
            if (slot == 0) {
                Object main = access.read(Mappings.GameClass.PLAYER_INVENTORY, Mappings.Member.MAIN_INVENTORY, inv);
                // The held item is written into the main inventory at the currently selected
                // index.
                int index = (Integer) access.read(Mappings.GameClass.PLAYER_INVENTORY, Mappings.Member.VIEW_CURRENT_ITEM, inv);
                Array.set(main, index, stack);
            } else {
                Object armor = access.read(Mappings.GameClass.PLAYER_INVENTORY, Mappings.Member.ARMOR_INVENTORY, inv);
                Array.set(armor, 4 - slot, stack);
            }
        } else if (type(Mappings.GameClass.ENTITY_LIVING_BASE).isInstance(e)) {
            GameAccessImpl.invoke(access.bind(Mappings.GameClass.ENTITY_LIVING_BASE,
                    Mappings.Member.VIEW_SET_CURRENT_ITEM_OR_ARMOR, int.class, type(Mappings.GameClass.ITEMSTACK)), e,
                    slot == 0 ? 0 : 5 - slot, stack);
        }
    }

    /**
     * Whether the client's own tick should skip this world because the active
     * replay advances it through {@link #tickReplayWorld}.
     */
    public boolean skipWorldTick(Object world) {
        SessionHandle h = active;
        // Tells the client's own tick to skip this world only while it belongs to the active
        // session and the bridge is not stepping it itself.
        return h != null && h.world == world && !h.stepping;
    }

    @Override
    public void tickReplayWorld(Object handle) {
        SessionHandle h = (SessionHandle) handle;
        // Rejects inactive handles, handles with no world, and nested calls.
        if (h != active || h.world == null || h.stepping) throw new IllegalStateException("Replay world cannot advance");
        h.stepping = true;
        try {
            // Entities are updated first, then the client-world tick runs, both on the session's
            // mirrored world.
            call(Mappings.GameClass.WORLD, Mappings.Member.VIEW_UPDATE_ENTITIES, h.world);
            call(Mappings.GameClass.WORLD_CLIENT, Mappings.Member.VIEW_WORLD_TICK, h.world);
        } finally {
            h.stepping = false;
            // The finally block clears the stepping flag and drains whatever the client wrote
            // during the step, even if the tick failed.
            endTick();
        }
    }

    @Override
    public void setRecordedProfile(Object handle, UUID uuid, String name) {
        SessionHandle h = (SessionHandle) handle;
        // The profile can only be chosen before recordedAvatar creates the avatar, because an
        // existing avatar keeps the profile it was built with.
        if (h != active || h.avatar != null) {
            throw new IllegalStateException("Set the profile before the first pose");
        }
        // With neither a uuid nor a name, recordedProfile stays null and the avatar uses the local
        // profile.
        if (uuid == null && (name == null || name.isEmpty())) return;
        try {
            // The profile class is loaded through the library loader and built from the uuid and
            // name, either of which may be null.
            h.recordedProfile = newInstance(access.library("com.mojang.authlib.GameProfile"), uuid, name);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Unable to create the recording player's profile", failure);
        }
    }

    @Override
    public Object recordedAvatar(Object handle, int entityId) {
        SessionHandle h = (SessionHandle) handle;
        // Requires the active handle and a loaded client world.
        if (h != active || world() == null) throw new IllegalStateException("Inactive replay");
        // A new recorded id replaces the avatar spawned under the old one.
        if (entityId != Integer.MIN_VALUE && entityId != h.recordedId) {
            // The old avatar is removed from the world under the old recorded id before the id
            // changes. Example: recordedId 42 and a call with 57 remove entity 42, record 57, and
            // spawn a new avatar under 57. Integer.MIN_VALUE leaves the current id unchanged.
            if (h.avatar != null) {
                call1(Mappings.GameClass.WORLD_CLIENT, Mappings.Member.VIEW_REMOVE_ENTITY, world(),
                        int.class, h.recordedId);
                h.avatar = null;
            }
            h.recordedId = entityId;
        }
        if (h.avatar == null) {
            Object profile;
            try {
                // Falls back to the logged-in session's profile when none was recorded.
                profile = h.recordedProfile == null ? gameProfile() : h.recordedProfile;
                Object avatar = newInstance(type(Mappings.GameClass.OTHER_PLAYER), world(), profile);
                // The avatar is added to the client world under the recorded id, so entity lookups
                // by that id find it.
                GameAccessImpl.invoke(access.bind(Mappings.GameClass.WORLD_CLIENT,
                        Mappings.Member.VIEW_ADD_ENTITY, int.class, type(Mappings.GameClass.ENTITY)),
                        world(), h.recordedId, avatar);
                // Marks the new avatar as unposed, so its first setEntityPose jumps straight to
                // the pose.
                h.avatar = avatar; h.avatarPositioned = false;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Unable to create recorded replay avatar", failure);
            }
        }
        return h.avatar;
    }

    @Override
    public void setSwinging(Object entity, boolean swinging) {
        // The local boolean holds the entity's swinging flag, and nothing is done when it already
        // matches the request.
        boolean active = (Boolean) access.read(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_SWINGING, entity);
        if (swinging == active) return;
        // Starting calls the mapped swing method; stopping clears the flag and resets the swing
        // ticks to 0.
        if (swinging) {
            call(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_SWING_ITEM, entity);
        } else {
            access.write(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_SWINGING, entity, false);
            access.write(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.VIEW_SWING_TICKS, entity, 0);
        }
    }

    @Override public float fov() {
        // Reads the settings object again on every call; SavedState captures this value and
        // restores it through setFov.
        return (Float) access.read(Mappings.GameClass.SETTINGS, Mappings.Member.FOV_SETTING, mc(Mappings.Member.SETTINGS));
    }

    @Override public void setFov(float fov) {
        access.write(Mappings.GameClass.SETTINGS, Mappings.Member.FOV_SETTING, mc(Mappings.Member.SETTINGS), fov);
    }

    @Override
    public void setReplayView(Object entity) {
        if (active == null) return;
        // A null entity returns the view to the session's own player, which serves as the camera.
        Object target = entity == null ? player() : entity;
        // Only a change of view entity is applied.
        if (mc(Mappings.Member.VIEW_RENDER_VIEW_ENTITY) != target) {
            // The mapped set-render-entity method is called only when the target differs from the
            // current view entity.
            call1(Mappings.GameClass.MINECRAFT, Mappings.Member.VIEW_SET_RENDER_ENTITY, minecraft(),
                    type(Mappings.GameClass.ENTITY), target);
        }
    }

    @Override public Object framebuffer() {
        return mc(Mappings.Member.VIEW_FRAMEBUFFER_MC);
    }

    @Override public void setFramebuffer(Object fb) {
        setMc(Mappings.Member.VIEW_FRAMEBUFFER_MC, fb);
    }

    @Override public void setDisplaySize(int width, int height) {
        // Width and height are written as two separate mapped field writes.
        setMc(Mappings.Member.DISPLAY_WIDTH, width);
        setMc(Mappings.Member.DISPLAY_HEIGHT, height);
    }

    @Override
    public Object newFramebuffer(int width, int height) {
        // Reflective failures become an IllegalStateException.
        try { return newInstance(type(Mappings.GameClass.FRAMEBUFFER), width, height, true); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Unable to create replay framebuffer", e); }
    }

    @Override public void deleteFramebuffer(Object fb) {
        call(Mappings.GameClass.FRAMEBUFFER, Mappings.Member.VIEW_DELETE_FRAMEBUFFER, fb);
    }

    @Override public void bindFramebuffer(Object fb) {
        // The framebuffer is bound through its mapped method with a true argument.
        call1(Mappings.GameClass.FRAMEBUFFER, Mappings.Member.VIEW_BIND_FRAMEBUFFER, fb, boolean.class, true);
    }

    @Override public void renderWorldFrame(float partialTicks, long timeNanos) {
        // Calls the entity renderer's mapped camera-update method with the partial ticks and time,
        // on the renderer read from the client.
        GameAccessImpl.invoke(access.bind(Mappings.GameClass.ENTITY_RENDERER,
                        Mappings.Member.UPDATE_CAMERA, float.class, long.class),
                        mc(Mappings.Member.VIEW_ENTITY_RENDERER), partialTicks, timeNanos);
    }

}

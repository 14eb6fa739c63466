/*
 * Gives quickplay code a handle on the current multiplayer world and sends commands over that
 * world's connection. activeWorld checks the play conditions and caches a Context pairing the
 * world with its connection. sendCommand needs a Context from an earlier activeWorld call. It
 * calls activeWorld again and sends only if the very same Context comes back, then clears it. So
 * each successful activeWorld call allows at most one command. Both methods do nothing off the
 * client thread.
 */
package neutron.adapter.common.binding;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.spi.ClientThread;
import neutron.spi.GameAccess;
import neutron.spi.port.QuickplayAccess;

/**
 * Implements {@link QuickplayAccess} against Minecraft's client state. Every
 * method checks that it runs on the client thread; off it,
 * {@link #activeWorld()} reports no world and {@link #sendCommand} sends
 * nothing.
 *
 * <p>The context pairs the world with its connection, and a command is only
 * sent while that same context is still the active one.
 */
public final class QuickplayPort implements QuickplayAccess {
    private static final String MC = "net/minecraft/client/Minecraft#";
    private final Object client;
    private final GameAccess game;
    private final ClientThread thread;
    private final Supplier<Object> level;
    private final MethodHandle windowActive;
    private final MethodHandle mouse;
    private final MethodHandle grabbed;
    private final MethodHandle directory;
    private final MethodHandle connection;
    private final MethodHandle send;
    private final BooleanSupplier hidden;
    private Context context;

    /**
     * Weak references keep a cached context from holding the world or connection in memory. Once
     * either is collected, get returns null and matches fails for any live pair.
     */
    private record Context(WeakReference<Object> world, WeakReference<Object> listener) {
        Context(Object world, Object listener) {
            this(new WeakReference<>(world), new WeakReference<>(listener));
        }

        boolean matches(Object world, Object listener) {
            return this.world.get() == world && this.listener.get() == listener;
        }
    }

    public QuickplayPort(
            MemberBindings bindings, Object client, GameAccess game,
            ClientThread thread, Supplier<Object> level, boolean separateHud) {
        this.client = client;
        this.game = game;
        this.thread = thread;
        this.level = level;
        windowActive = bindings.bind(MC + "isWindowActive()Z", MemberBindings.Kind.VIRTUAL);
        mouse = bindings.bind(MC + "mouseHandler", MemberBindings.Kind.GET);
        grabbed = bindings.bind("net/minecraft/client/MouseHandler#isMouseGrabbed()Z",
                MemberBindings.Kind.VIRTUAL);
        // Chooses where the hidden flag is read: from the Gui's Hud object or from the hideGui
        // option. Either way it is read fresh on each check.
        if (separateHud) {
            MethodHandle gui = bindings.bind(MC + "gui", MemberBindings.Kind.GET);
            MethodHandle hud = bindings.bind("net/minecraft/client/gui/Gui#hud", MemberBindings.Kind.GET);
            MethodHandle isHidden = bindings.bind(
                    "net/minecraft/client/gui/Hud#isHidden()Z", MemberBindings.Kind.VIRTUAL);
            hidden = () -> (boolean) MemberBindings.call(
                    isHidden, MemberBindings.call(hud, MemberBindings.call(gui, client)));
        } else {
            MethodHandle options = bindings.bind(MC + "options", MemberBindings.Kind.GET);
            MethodHandle hideGui = bindings.bind(
                    "net/minecraft/client/Options#hideGui", MemberBindings.Kind.GET);
            hidden = () -> (boolean) MemberBindings.call(
                    hideGui, MemberBindings.call(options, client));
        }
        directory = bindings.bind(MC + "gameDirectory", MemberBindings.Kind.GET);
        connection = bindings.bind(MC + "getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;",
                MemberBindings.Kind.VIRTUAL);
        send = bindings.bind(
                "net/minecraft/client/multiplayer/ClientPacketListener#sendCommand(Ljava/lang/String;)V",
                MemberBindings.Kind.VIRTUAL);
    }

    public Object activeWorld() {
        if (!thread.isCurrent()) {
            return null;
        }
        // A world counts as active only in multiplayer, with no screen open,
        // the window focused, the mouse grabbed and the HUD shown.
        if (!game.isInWorld() || game.isSingleplayer() || game.isScreenOpen()
                || !(boolean) MemberBindings.call(windowActive, client)
                || !(boolean) MemberBindings.call(grabbed, MemberBindings.call(mouse, client))
                || hidden.getAsBoolean()) {
            // Clearing the context here means a later sendCommand finds nothing to send until
            // activeWorld succeeds again.
            context = null;
            return null;
        }
        Object world = level.get();
        Object listener = MemberBindings.call(connection, client);
        if (world == null || listener == null) {
            context = null;
        } else if (context == null || !context.matches(world, listener)) {
            // The same context is kept while world and connection stay the
            // same, so callers can compare it by identity.
            context = new Context(world, listener);
        }
        return context;
    }

    public Path gameDirectory() {
        // Unlike the other methods, this has no client-thread check.
        return ((File) MemberBindings.call(directory, client)).toPath();
    }

    public void sendCommand(String command) {
        if (!thread.isCurrent()) {
            return;
        }
        Context expected = context;
        if (expected == null) {
            return;
        }
        // Re-runs every check now. If the conditions fail, the result is null; if the world or
        // connection changed, a new Context is built. Either way the identity test fails.
        boolean sameContext = activeWorld() == expected;
        // Cleared whatever the outcome, so a second sendCommand without a fresh activeWorld call
        // sends nothing.
        context = null;
        // The connection may already have been collected, in which case nothing is sent.
        Object listener = expected.listener().get();
        if (sameContext && listener != null) {
            MemberBindings.call(send, listener, command);
        }
    }
}

/*
 * Lets the HUD and menus use separate GUI scales by hooking the game's resize routine. bind picks
 * release-specific symbols, builds the instance, and adds three hooks: one in the resize method
 * that overwrites its scale argument, one on frame entry and one after setScreen returns, both
 * calling refresh. setScales stores the two values on the client thread and refreshes; refresh
 * triggers a resize only when the wanted scale differs from the last one applied. If a symbol does
 * not resolve, bind logs it and returns null.
 */
package neutron.adapter.common.visual;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.concurrent.ExecutionException;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.ClientThread;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.G2mGuiScale;

public final class ModernGuiScale implements G2mGuiScale {
    private static final String CLIENT = "net/minecraft/client/";
    private final Object minecraft;
    private final ClientThread thread;
    private final MethodHandle resize;
    private final MethodHandle gui;
    private final MethodHandle screen;
    private int hud;
    private int menu;
    /**
     * Last scale written into the resize argument; 0 means the game's own scale was left alone.
     */
    private int applied;

    private ModernGuiScale(MemberBindings b, Object minecraft, ClientThread thread,
            boolean guiOwnsScreen, String resizeSymbol) {
        this.minecraft = minecraft;
        this.thread = thread;
        resize = b.bind(resizeSymbol, MemberBindings.Kind.VIRTUAL);
        // Where the Gui owns the screen, it is read through Gui.screen() instead of the Minecraft
        // field.
        gui = guiOwnsScreen ? b.bind(CLIENT + "Minecraft#gui", MemberBindings.Kind.GET) : null;
        screen = guiOwnsScreen
                ? b.bind(CLIENT + "gui/Gui#screen()Lnet/minecraft/client/gui/screens/Screen;",
                        MemberBindings.Kind.VIRTUAL)
                : b.bind(CLIENT + "Minecraft#screen", MemberBindings.Kind.GET);
    }

    public static ModernGuiScale bind(Host host, MemberBindings b, Object minecraft,
            ClientThread thread, java.util.List<HookSpec> specs) {
        // Releases starting "26." use resizeGui and renderFrame; of those, only ones not starting
        // "26.1" read the screen through Gui.
        boolean modern = host.releaseId().startsWith("26.");
        String mc = CLIENT + "Minecraft#";
        String resize = mc + (modern ? "resizeGui()V" : "resizeDisplay()V");
        try {
            boolean guiOwnsScreen = modern && !host.releaseId().startsWith("26.1");
            ModernGuiScale scale = new ModernGuiScale(b, minecraft, thread, guiOwnsScreen, resize);
            specs.add(new HookSpec("gui-scale-option", resize, HookSpec.Site.GUI_SCALE, 1,
                            java.util.List.of(), false,
                            (events, arguments) -> {
                                // applied is set before the argument is written, so refresh
                                // compares against what was really passed; a zero request leaves
                                // the argument as the game computed it.
                                scale.applied = scale.request();
                                if (scale.applied != 0) arguments[0] = (double) scale.applied;
                            }));
            specs.add(new HookSpec("gui-scale-frame",
                            mc + (modern ? "renderFrame(Z)V" : "runTick(Z)V"),
                            HookSpec.Site.ENTRY, 1, java.util.List.of(), false,
                            (events, arguments) -> scale.refresh()));
            String screenOwner = guiOwnsScreen
                    ? CLIENT + "gui/Gui#" : mc;
            specs.add(new HookSpec("gui-scale-screen",
                            screenOwner + "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
                            HookSpec.Site.LAST_NORMAL_RETURN, 1,
                            java.util.List.of(), false,
                            (events, arguments) -> scale.refresh()));
            return scale;
        } catch (UnresolvedSymbolException failure) {
            host.log("GUI Scale unavailable", failure);
            return null;
        }
    }

    public boolean available(HookInstaller hooks) {
        // The setScreen hook is optional, since the frame hook also refreshes and catches screen
        // changes one frame later.
        return hooks.active("gui-scale-option") && hooks.active("gui-scale-frame");
    }

    // Zero leaves the game's own GUI scale in effect.
    private int request() {
        // Both zero returns 0 without reading the current screen.
        if (hud == 0 && menu == 0) return 0;
        Object current = MemberBindings.call(screen,
            gui == null ? minecraft : MemberBindings.call(gui, minecraft));
        // Example: with hud 2 and menu 3, no screen gives 2, any screen gives 3, and the generated
        // ModernScreen class gives 0.
        if (current == null) return hud;
        return current.getClass().getName().equals("neutron.generated.ModernScreen")
                ? 0 : menu;
    }

    private void refresh() {
        int scale = request();
        // Example: applied is 2 and a menu opens, so request is 3; the resize runs the option
        // hook, which sets applied to 3.
        if (scale == applied) return;
        MemberBindings.call(resize, minecraft);
        // A zero request is recorded here too, so the next refresh does not resize again.
        if (scale == 0) applied = 0;
    }

    @Override public void setScales(int hud, int menu) {
        // On the client thread the values are applied inline instead of queued and awaited.
        if (thread.isCurrent()) {
            apply(hud, menu);
            return;
        }
        // Blocks the caller until the client thread has applied the new scales.
        try { thread.submit(() -> apply(hud, menu)).get(); }
        catch (InterruptedException failure) {
            // Restores the interrupt flag before reporting the failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("GUI scale update interrupted", failure);
        }
        catch (ExecutionException failure) {
            throw new IllegalStateException("GUI scale update failed", failure.getCause());
        }
    }

    private void apply(int hud, int menu) {
        this.hud = hud;
        this.menu = menu;
        refresh();
    }
}

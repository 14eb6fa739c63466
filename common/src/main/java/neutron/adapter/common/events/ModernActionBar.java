/*
 * Draws the action-bar message with a configurable style in place of the game's own rendering.
 * bind picks a layout from the host release, builds the bar and registers a hook whose observer
 * forwards the hooked call's argument array to render. setStyle may be called at any time, and
 * render reads the latest style once per call.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.DoubleSupplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ActionBarAccess;

public final class ModernActionBar implements ActionBarAccess {
    public static final String EVENT = "action-bar";
    static final String GUI = "net/minecraft/client/gui/";
    static final String GRAPHICS = GUI + "GuiGraphics";
    static final String FONT = "Lnet/minecraft/client/gui/Font;";
    static final String COMPONENT = "Lnet/minecraft/network/chat/Component;";
    static final String POSE = "com/mojang/blaze3d/vertex/" + "PoseStack";
    static final String BACKDROP = GUI + "Gui#drawBackdrop(L" + GUI + "GuiGraphics;L" + GUI + "Font;III)V";
    static final String POP = POSE + "#popPose()V";

    private final NativeHudLine renderer;
    private final MethodHandle message;
    private final DoubleSupplier guiScale;
    private volatile Style style;

    /**
     * Layouts with matrix() set use the ACTION_BAR_EXTRACTION site, and the others use ACTION_BAR.
     */
    static HookSpec hook(ActionBarLayout layout, HookSpec.Observer observer) {
        return new HookSpec(EVENT, layout.method(),
                layout.matrix() ? HookSpec.Site.ACTION_BAR_EXTRACTION : HookSpec.Site.ACTION_BAR,
                1, List.of(), false, observer);
    }

    static HookSpec forgeHook(HookSpec.Observer observer) {
        return new HookSpec(EVENT,
                "net/minecraftforge/client/gui/overlay/ForgeGui#renderRecordOverlay(IIFL" + GRAPHICS + ";)V",
                HookSpec.Site.ACTION_BAR, 1, List.of(), false, observer);
    }

    /**
     * Returns null and registers no hook in three cases: a release without a layout, a LEGACY
     * Forge or NeoForge host outside the srg namespace, or a failed binding. The hook is added
     * only after construction succeeds.
     */
    public static ModernActionBar bind(Host host, MemberBindings bindings, Object client, DoubleSupplier guiScale, List<HookSpec> hooks) {
        var layout = ActionBarLayout.forRelease(host.releaseId());
        if (layout == null) return null;
        var old = layout == ActionBarLayout.LEGACY;
        var forge = old && ("forge".equals(host.loader()) || "neoforge".equals(host.loader()));
        if (forge && !"srg".equals(host.namespace())) return null;
        try {
            var bar = new ModernActionBar(bindings, client, guiScale, layout);
            HookSpec.Observer observer = (events, args) -> bar.render(args);
            hooks.add(forge ? forgeHook(observer) : hook(layout, observer));
            return bar;
        } catch (UnresolvedSymbolException | ReflectiveOperationException | LinkageError unavailable) {
            host.log("Action Bar unavailable", unavailable);
            return null;
        }
    }

    ModernActionBar(MemberBindings bindings, Object client, DoubleSupplier guiScale, ActionBarLayout layout) throws ReflectiveOperationException {
        this.guiScale = guiScale;
        renderer = new NativeHudLine(bindings, client, layout);
        message = bindings.bind(layout.message(), MemberBindings.Kind.GET);
    }

    @Override
    public void setStyle(Style style) { this.style = style; }

    /**
     * A null style returns without touching args[0], leaving the game's own drawing in place.
     * Otherwise args[0] is always set, even when the bar is hidden or too transparent, so the hook
     * treats the event as handled.
     */
    void render(Object[] args) {
        var current = style;
        if (current == null) return;
        var color = current.color((Integer) args[5]);
        // The line is drawn only when the alpha byte is at least 4; for example, 0x03FFFFFF has
        // alpha 3 and is skipped. The pixel offset is divided by the GUI scale, so 8 pixels at
        // scale 2 become 4.0 GUI units.
        if (!current.hidden && color >>> 24 >= 4) {
            var graphics = args[2];
            renderer.drawLine(args[1], graphics, args[3], MemberBindings.call(message, args[1]),
                    (Integer) args[4], color, -4F, (float) (current.offsetPixels / guiScale.getAsDouble()),
                    current.scale, current.shadow, true);
        }
        args[0] = Boolean.TRUE;
    }
}

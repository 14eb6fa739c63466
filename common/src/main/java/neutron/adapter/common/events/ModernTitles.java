/*
 * Restyles vanilla title and subtitle lines. bind() builds the instance and registers a hook whose
 * observer passes the intercepted argument array to render(). render() reads the policy most
 * recently set through policy() and does nothing until one is set. When the styled line differs
 * from vanilla, it fetches the line's component through reflective handles and draws it with
 * NativeHudLine. When backdrop is false, it first measures the component's width with the bound
 * font handles.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.DoubleSupplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.TitleStyleAccess;

/** Restyles the title and subtitle lines according to the current policy. */
public final class ModernTitles implements TitleStyleAccess {
    public static final String EVENT = "titles";
    private final NativeHudLine renderer;
    private final MethodHandle title;
    private final MethodHandle subtitle;
    private final MethodHandle measure;
    private final MethodHandle getFont;
    private final DoubleSupplier guiScale;
    private final boolean backdrop;
    /**
     * Written by policy() and read once per render into a local, so a single render call never
     * mixes two policies.
     */
    private volatile Policy policy;

    ModernTitles(NativeHudLine renderer, MemberBindings bindings, ActionBarLayout layout,
            DoubleSupplier guiScale, boolean backdrop) throws ReflectiveOperationException {
        this.renderer = renderer; this.guiScale = guiScale; this.backdrop = backdrop;
        // The width handles are bound only when backdrop is false; with a backdrop the width is
        // taken from args[4], so measure and getFont stay null.
        measure = backdrop ? null : bindings.bind("net/minecraft/client/gui/Font#width("
                + "Lnet/minecraft/network/chat/FormattedText;)I", MemberBindings.Kind.VIRTUAL);
        getFont = backdrop ? null : bindings.bind(layout.hud() + "#getFont()Lnet/minecraft/client/gui/Font;",
                MemberBindings.Kind.VIRTUAL);
        title = bindings.bind(layout.hud() + "#title", MemberBindings.Kind.GET);
        subtitle = bindings.bind(layout.hud() + "#subtitle", MemberBindings.Kind.GET);
    }

    /** Hooks Forge's title renderer on Forge, otherwise the layout's title method. */
    static HookSpec hook(ActionBarLayout layout, boolean forge, HookSpec.Observer observer) {
        String method = forge ? "net/minecraftforge/client/gui/overlay/ForgeGui#renderTitle(IIFLnet/minecraft/client/gui/GuiGraphics;)V"
                : layout.titlesMethod();
        return new HookSpec(EVENT, method, HookSpec.Site.TITLES, 2, List.of(), false, observer);
    }

    public static ModernTitles bind(Host host, MemberBindings bindings, Object client,
            DoubleSupplier guiScale, List<HookSpec> hooks) {
        ActionBarLayout layout = ActionBarLayout.forRelease(host.releaseId());
        if (layout == null) return null;
        boolean legacy = layout == ActionBarLayout.LEGACY;
        // The Forge path applies only to the legacy layout under a forge or neoforge loader. It
        // also requires the srg namespace, otherwise no titles object is made. Forge gets backdrop
        // false; every other case gets backdrop true.
        boolean forge = legacy && ("forge".equals(host.loader()) || "neoforge".equals(host.loader()));
        if (forge && !"srg".equals(host.namespace())) return null;
        try {
            NativeHudLine renderer = new NativeHudLine(bindings, client, layout);
            ModernTitles titles = new ModernTitles(renderer, bindings, layout, guiScale, !forge);
            // The hook is added only after both constructors succeed, so a binding failure caught
            // below leaves the hook list unchanged.
            hooks.add(hook(layout, forge, (events, args) -> titles.render(args)));
            return titles;
        } catch (UnresolvedSymbolException | ReflectiveOperationException | LinkageError unavailable) {
            host.log("Titles unavailable", unavailable);
            return null;
        }
    }

    @Override
    public void policy(Policy value) { policy = value; }

    void render(Object[] args) {
        Policy current = policy;
        if (current == null) return;
        // The argument layout this relies on is: args[1] the HUD object, args[2] and args[3]
        // passed straight to drawLine, args[4] the width (backdrop case), args[5] the vanilla
        // color and args[6] the subtitle flag.
        boolean sub = (Boolean) args[6];
        int vanilla = (Integer) args[5];
        int color = current.color(sub, vanilla);
        // The top byte of color is its alpha. A value below 4 draws nothing but still sets
        // args[0]; for example 0x03FFFFFF gives 3 and skips the drawing.
        if (color >>> 24 >= 4) {
            float scale = current.scale();
            float offset = current.offsetPixels();
            boolean shadow = current.shadow();
            // An unchanged vanilla look returns before args[0] is touched.
            if (color == vanilla && scale == 1f && offset == 0f && shadow) return;
            Object hud = args[1];
            Object component = MemberBindings.call(sub ? subtitle : title, hud);
            int width = backdrop ? (Integer) args[4] : (Integer) MemberBindings.call(measure,
                    MemberBindings.call(getFont, hud), component);
            // Subtitles sit 5 units below and titles 10 above, scaled; for example scale 2 gives a
            // title baseline of -20.
            float baseline = (sub ? 5 : -10) * scale;
            // With offset 8 and GUI scale 2, the title gets 8/2/4 = 1.0 and the subtitle gets
            // 8/2/2 = 2.0.
            float lineOffset = (float) (offset / guiScale.getAsDouble() / (sub ? 2 : 4));
            renderer.drawLine(hud, args[2], args[3], component, width, color, baseline,
                    lineOffset, scale, shadow, backdrop);
        }
        // Reached both after drawing and when alpha is below 4, but not on either early return.
        args[0] = Boolean.TRUE;
    }
}

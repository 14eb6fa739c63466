/*
 * Lets the core's painter replace how the game's buttons draw. bind adds one MENU_PAINT hook per
 * painted part of AbstractButton#renderWidget: the button background call and the label call.
 * Each hook's observer is a Paint naming the call it sits before, the part and which of the
 * call's int arguments are the x, y, width and height; MenuPaintPatch packs those into the
 * observed array, and a painter that returns true skips the vanilla call. Only 1.20.1 ("mc1201")
 * and 1.21.4 ("mc1214") bind it.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.HookInstaller;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.RenderBackend;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.MenuStyleAccess;

/** Paints menu buttons through the core's painter. */
public final class ModernMenuStyle implements MenuStyleAccess {
    private static final String GUI = "net/minecraft/client/gui/";
    private static final String WIDGET = GUI + "components/AbstractWidget#";
    private final List<String> ids = new ArrayList<>();
    private volatile Painter painter;
    private ModernReticle.Frames frames;
    private Supplier<RenderBackend> backend;
    private MethodHandle x, y, width, height, active, hovered, message, text;

    /** The observer of one painted part: the call it replaces and the call's coordinate arguments. */
    record Paint(String[] calls, Part[] parts, int[] coords, HookSpec.Observer observer)
            implements HookSpec.Observer {
        @Override public void accept(neutron.spi.SessionEvents events, Object[] values) {
            observer.accept(events, values);
        }
    }

    /** Binds the widget getters and adds the hooks; a missing symbol leaves the style unavailable. */
    public void bind(Host host, NameResolver names, String release, DoubleSupplier guiScale,
            ModernReticle.Frames frames, Supplier<RenderBackend> backend, List<HookSpec> hooks) {
        boolean early = release.equals("mc1201");
        if (!early && !release.equals("mc1214")) return;
        try {
            var bindings = new MemberBindings(host, names);
            x = bindings.bind(WIDGET + "getX()I", MemberBindings.Kind.VIRTUAL);
            y = bindings.bind(WIDGET + "getY()I", MemberBindings.Kind.VIRTUAL);
            width = bindings.bind(WIDGET + "getWidth()I", MemberBindings.Kind.VIRTUAL);
            height = bindings.bind(WIDGET + "getHeight()I", MemberBindings.Kind.VIRTUAL);
            active = bindings.bind(WIDGET + "active", MemberBindings.Kind.GET);
            hovered = bindings.bind(WIDGET + "isHoveredOrFocused()Z", MemberBindings.Kind.VIRTUAL);
            message = bindings.bind(WIDGET + "getMessage()Lnet/minecraft/network/chat/Component;",
                    MemberBindings.Kind.VIRTUAL);
            text = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
                    MemberBindings.Kind.VIRTUAL);
            this.frames = frames;
            this.backend = backend;
            String method = GUI + "components/AbstractButton#renderWidget(L" + GUI + "GuiGraphics;IIF)V";
            // 1.20.1 nine-slices the widgets sheet (location, x, y, width, height, ...); 1.21.4
            // blits a sprite (render type, sprite, x, y, width, height, colour).
            String background = early
                    ? GUI + "GuiGraphics#blitNineSliced(Lnet/minecraft/resources/ResourceLocation;IIIIIIIIII)V"
                    : GUI + "GuiGraphics#blitSprite(Ljava/util/function/Function;"
                            + "Lnet/minecraft/resources/ResourceLocation;IIIII)V";
            String label = GUI + "components/AbstractButton#renderString(L" + GUI + "GuiGraphics;L"
                    + GUI + "Font;I)V";
            var parts = List.of(
                    new Paint(new String[] {background}, new Part[] {Part.BUTTON},
                            early ? new int[] {1, 2, 3, 4} : new int[] {2, 3, 4, 5}, this::paint),
                    new Paint(new String[] {label}, new Part[] {Part.LABEL}, new int[0], this::paint));
            for (int i = 0; i < parts.size(); i++) {
                String id = "menu-style-" + parts.get(i).parts()[0].name().toLowerCase();
                hooks.add(new HookSpec(id, method, HookSpec.Site.MENU_PAINT, 1, List.of(), false, parts.get(i)));
                ids.add(id);
            }
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Menu style unavailable", unavailable);
        }
    }

    @Override public void setPainter(Painter painter) { this.painter = painter; }

    /** Available once every part hook is installed. */
    public boolean available(HookInstaller installer) {
        return !ids.isEmpty() && ids.stream().allMatch(installer::active);
    }

    /**
     * values: 0 skip flag, 1 the widget, 2 graphics, 3 part name, 4 to 7 the call's coordinates
     * (the widget's own bounds for the label).
     */
    private void paint(neutron.spi.SessionEvents events, Object[] values) {
        Painter current = painter;
        if (current == null || values[1] == null) return;
        Object widget = values[1];
        Part part = Part.valueOf((String) values[3]);
        boolean own = values[4] == null;
        int left = own ? (int) MemberBindings.call(x, widget) : (Integer) values[4];
        int top = own ? (int) MemberBindings.call(y, widget) : (Integer) values[5];
        int w = own ? (int) MemberBindings.call(width, widget) : (Integer) values[6];
        int h = own ? (int) MemberBindings.call(height, widget) : (Integer) values[7];
        int state = ((boolean) MemberBindings.call(active, widget) ? 1 : 0)
                | ((boolean) MemberBindings.call(hovered, widget) ? 2 : 0);
        String label = (String) MemberBindings.call(text, MemberBindings.call(message, widget));
        RenderBackend render = backend.get();
        boolean[] painted = {false};
        frames.withFrame(values[2], 0F, frame -> {
            var canvas = render.begin(frame);
            try {
                painted[0] = current.paint(canvas, frame, part, left, top, w, h, state, label);
            } finally {
                render.end(canvas);
            }
        });
        if (painted[0]) values[0] = Boolean.TRUE;
    }
}

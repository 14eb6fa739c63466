/*
 * Draws the debug screen's left and right text rows with a configurable Style, through method
 * handles bound against the running game's graphics and font classes. bind() picks one of two
 * paths. Most releases hook the overlay's line-rendering method and call render(), while Forge or
 * NeoForge on 1.20.1 hooks the Forge HUD text method and calls renderForge(). Both paths hand each
 * row list to drawRows, which filters rows through the style, aligns them, paints an optional
 * background and splits "key: value" rows into two colours. Nothing is drawn until setStyle
 * supplies a non-null style.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.DebugRowsAccess;

/** Optional left/right debug-row ordering and styling. */
public final class ModernDebugRows implements DebugRowsAccess {
    public static final String EVENT = "debug-rows";
    private static final String OVERLAY =
            "net/minecraft/client/gui/components/DebugScreenOverlay";
    private final MethodHandle font;
    private final MethodHandle guiWidth;
    private final MethodHandle width;
    private final MethodHandle fill;
    private final MethodHandle draw;
    private final MethodHandle options;
    private final MethodHandle renderDebug;
    private final Object forgeClient;
    /**
     * Volatile so a style set from another thread is seen by the render observers; each render
     * reads it once, so one frame never mixes two styles.
     */
    private volatile Style style;

    ModernDebugRows(MemberBindings bindings, ActionBarLayout layout) {
        this(bindings, layout, null);
    }

    private ModernDebugRows(MemberBindings bindings, ActionBarLayout layout, Object forgeClient) {
        this.forgeClient = forgeClient;
        // On the Forge path the font comes from the client object, and visibility is read through
        // options and renderDebug. Otherwise the font is read from the overlay instance passed to
        // the hook, and options and renderDebug stay null.
        String source = forgeClient == null ? OVERLAY : "net/minecraft/client/Minecraft";
        font = bindings.bind(source + "#font", MemberBindings.Kind.GET);
        options = forgeClient == null ? null
                : bindings.bind("net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET);
        renderDebug = forgeClient == null ? null
                : bindings.bind("net/minecraft/client/Options#renderDebug", MemberBindings.Kind.GET);
        guiWidth = bindings.bind(layout.graphics() + "#guiWidth()I", MemberBindings.Kind.VIRTUAL);
        width = bindings.bind("net/minecraft/client/gui/Font#width(Ljava/lang/String;)I",
                MemberBindings.Kind.VIRTUAL);
        fill = bindings.bind(layout.graphics() + "#fill(IIIII)V",
                MemberBindings.Kind.VIRTUAL);
        // Layouts flagged extractor name the text call text rather than drawString, and matrix
        // layouts expect a void return instead of int; the parameter list is the same in all four
        // combinations.
        String draw = layout.extractor() ? "#text(" : "#drawString(";
        this.draw = bindings.bind(layout.graphics() + draw
                        + "Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)"
                        + (layout.matrix() ? "V" : "I"),
                MemberBindings.Kind.VIRTUAL);
    }

    static HookSpec hook(String release, HookSpec.Observer observer) {
        ActionBarLayout layout = ActionBarLayout.forRelease(release);
        // Only release 26.3 adds a trailing int to the hooked method, which also adds a fifth
        // observed value that render() uses as the width.
        boolean width = "26.3".equals(release);
        String method = layout.extractor() ? "#extractLines" : "#renderLines";
        return new HookSpec(EVENT, OVERLAY + method + "(L" + layout.graphics()
                + ";Ljava/util/List;" + (width ? "ZI)V" : "Z)V"), HookSpec.Site.DEBUG_ROWS, 1,
                width ? List.of(-1, 0, 1, 2, 3) : List.of(-1, 0, 1, 2), false, observer);
    }

    public static ModernDebugRows bind(Host host, MemberBindings bindings, List<HookSpec> hooks) {
        return bind(host, bindings, null, hooks);
    }

    public static ModernDebugRows bind(Host host, MemberBindings bindings, Object client,
            List<HookSpec> hooks) {
        ActionBarLayout layout = ActionBarLayout.forRelease(host.releaseId());
        if (layout == null) return null;
        // Forge and NeoForge on 1.20.1 take the Forge path, which needs a client object and the
        // srg namespace. If either is missing, the feature is disabled rather than falling back to
        // the overlay hook.
        boolean forge = "1.20.1".equals(host.releaseId()) && ("forge".equals(host.loader())
                || "neoforge".equals(host.loader()));
        if (forge && (client == null || !"srg".equals(host.namespace()))) return null;
        try {
            ModernDebugRows rendering = new ModernDebugRows(bindings, layout, forge ? client : null);
            hooks.add(forge ? forgeHook((events, values) -> rendering.renderForge(values))
                    : hook(host.releaseId(), (events, values) -> rendering.render(values)));
            return rendering;
        } catch (UnresolvedSymbolException | LinkageError unavailable) {
            host.log("F3 Display unavailable", unavailable);
            return null;
        }
    }

    static HookSpec forgeHook(HookSpec.Observer observer) {
        return new HookSpec(EVENT, "net/minecraftforge/client/gui/overlay/ForgeGui#renderHUDText"
                + "(IILnet/minecraft/client/gui/GuiGraphics;)V", HookSpec.Site.FORGE_DEBUG_ROWS,
                1, List.of(), false, observer);
    }

    @Override
    public void setStyle(Style value) {
        style = value;
    }

    void render(Object[] values) {
        Style current = style;
        if (current == null) return;
        // values[3] true means the left column, so right is its negation. values[0] is the overlay
        // instance the font is read from, and values[1] is the graphics object.
        boolean right = !((Boolean) values[3]);
        Object graphics = values[1], font = MemberBindings.call(this.font, values[0]);
        // Width comes from the fifth value when the 26.3 hook supplies it, otherwise from the
        // graphics gui width for the right column. The left column never uses width, so it gets 0.
        int outerWidth = values.length == 5
                ? ((Integer) values[4]) : right ? ((Integer) MemberBindings.call(guiWidth, graphics)) : 0;
        drawRows(current, (List<String>) values[2], right, graphics, font, outerWidth);
        values[0] = null;
    }

    void renderForge(Object[] values) {
        Style current = style;
        // Skips drawing unless a style is set and the client's renderDebug option is true.
        if (current == null || !((Boolean) MemberBindings.call(renderDebug, MemberBindings.call(options, forgeClient)))) return;
        Object graphics = values[0], font = MemberBindings.call(this.font, forgeClient);
        int screenWidth = ((Integer) values[1]);
        drawRows(current, (List<String>) values[2], false, graphics, font, screenWidth);
        drawRows(current, (List<String>) values[3], true, graphics, font, screenWidth);
        // After both columns are drawn, one new empty list is stored in both row slots.
        values[2] = values[3] = new ArrayList<String>(0);
    }

    private void drawRows(Style current, List<String> rows, boolean right, Object graphics,
            Object font, int outerWidth) {
        // The style decides which rows appear on each side and in what order; a null or empty
        // entry it returns becomes a blank 9-pixel gap.
        List<String> visible = current.rows(rows, right);
        int background = current.background(), label = current.labelColor(), value = current.valueColor();
        boolean shadow = current.shadow();
        int y = 2;
        for (String row : visible) {
            if (row == null || row.isEmpty()) {
                y += 9;
                continue;
            }
            int rowWidth = (Integer) MemberBindings.call(width, font, row);
            // Right rows end 2 pixels from the outer edge: with outerWidth 320 and a row 100 wide,
            // x is 218. Left rows always start at x 2.
            int x = right ? outerWidth - 2 - rowWidth : 2;
            // The fill runs only when the colour's top (alpha) byte is non-zero, so 0x90000000
            // fills but 0x00FFFFFF does not. The box pads one pixel left, right and above, and
            // reaches y + 8.
            if ((background >>> 24) != 0) MemberBindings.call(fill, graphics, x - 1, y - 1, x + rowWidth + 1, y + 8, background);
            int split = row.indexOf(": ");
            // A row is drawn whole in the label colour when both colours match, when ": " is
            // missing or sits at the start, when nothing follows it, or when the row holds a
            // section sign. For "FPS: " the split is 3 and 3 + 2 equals the length, so it is drawn
            // whole.
            if (label == value || split <= 0 || split + 2 >= row.length() || row.indexOf('\u00A7') >= 0) {
                MemberBindings.call(draw, graphics, font, row, x, y, label, shadow);
            } else {
                // The key keeps the ": " separator. For "XYZ: 1 2 3" the key is "XYZ: " in the
                // label colour, and "1 2 3" is drawn in the value colour just after the key's
                // measured width.
                String keyText = row.substring(0, split + 2);
                MemberBindings.call(draw, graphics, font, keyText, x, y, label, shadow);
                MemberBindings.call(draw, graphics, font, row.substring(split + 2),
                        x + ((Integer) MemberBindings.call(width, font, keyText)), y, value, shadow);
            }
            y += 9;
        }
    }
}

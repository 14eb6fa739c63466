/*
 * Draws a math preview after the text in an edit box, using MathPreview both to evaluate the box's
 * text and to place the result. bind binds every member handle up front and registers a hook at
 * the last normal return of the box's render method. The hook's observer passes the box (args[0])
 * and the graphics (args[1]) to draw. Nothing is drawn until setEnabled(true), and a missing
 * member makes bind log the problem and return null.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.features.calculator.MathPreview;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.TextFieldCalculator;

public final class ModernCalculator implements TextFieldCalculator {
    public static final String ID = "text-field-calculator";
    private static final String GUI = "net/minecraft/client/gui/";
    private static final String BOX = GUI + "components/EditBox#";
    private static final String WIDGET = GUI + "components/AbstractWidget#";

    private final MethodHandle visible;
    private final MethodHandle value;
    private final MethodHandle font;
    private final MethodHandle scroll;
    private final MethodHandle cursor;
    private final MethodHandle max;
    private final MethodHandle border;
    private final MethodHandle inner;
    private final MethodHandle focused;
    private final MethodHandle x, y, height, textX, textY, shadow;
    private final MethodHandle width;
    private final MethodHandle paint;
    /**
     * Written by setEnabled and read by draw; volatile makes a change visible to the thread
     * running the hook.
     */
    private volatile boolean enabled;

    public static ModernCalculator bind(Host host, MemberBindings bindings, List<HookSpec> specs) {
        try {
            var calculator = new ModernCalculator(host.releaseId(), bindings);
            specs.add(hook(host.releaseId(), (events, args) -> calculator.draw(args[0], args[1])));
            return calculator;
        } catch (UnresolvedSymbolException absent) {
            host.log("Text Field Calculator unavailable", absent);
            return null;
        }
    }

    /**
     * Releases starting with "26." hook extractWidgetRenderState on GuiGraphicsExtractor; all
     * others hook renderWidget on GuiGraphics.
     */
    static HookSpec hook(String release, HookSpec.Observer observer) {
        var method = release.startsWith("26.") ? "extractWidgetRenderState" : "renderWidget";
        return new HookSpec(ID, BOX + method + "(L" + graphics(release) + ";IIF)V",
                HookSpec.Site.LAST_NORMAL_RETURN, 1, List.of(-1, 0), false, observer);
    }

    private static String graphics(String release) {
        return GUI + (release.startsWith("26.") ? "GuiGraphicsExtractor" : "GuiGraphics");
    }

    /**
     * 1.20.1 and 1.21.4 bind getY and getHeight and leave textX, textY and shadow null, and later
     * releases do the reverse; draw chooses its positioning by which handles are null. The draw
     * call returns int on those two releases and void after them, and it is named text on 26.x
     * releases.
     */
    ModernCalculator(String release, MemberBindings b) {
        var early = release.equals("1.20.1") || release.equals("1.21.4");
        visible = b.bind(BOX + "isVisible()Z", MemberBindings.Kind.VIRTUAL);
        value = b.bind(BOX + "getValue()Ljava/lang/String;", MemberBindings.Kind.VIRTUAL);
        font = b.bind(BOX + "font", MemberBindings.Kind.GET);
        scroll = b.bind(BOX + "displayPos", MemberBindings.Kind.GET);
        cursor = b.bind(BOX + "cursorPos", MemberBindings.Kind.GET);
        max = b.bind(BOX + "maxLength", MemberBindings.Kind.GET);
        border = b.bind(BOX + "bordered", MemberBindings.Kind.GET);
        inner = b.bind(BOX + "getInnerWidth()I", MemberBindings.Kind.VIRTUAL);
        focused = b.bind(WIDGET + "isFocused()Z", MemberBindings.Kind.VIRTUAL);
        x = b.bind(WIDGET + "getX()I", MemberBindings.Kind.VIRTUAL);
        y = early ? b.bind(WIDGET + "getY()I", MemberBindings.Kind.VIRTUAL) : null;
        height = early ? b.bind(WIDGET + "getHeight()I", MemberBindings.Kind.VIRTUAL) : null;
        textX = early ? null : b.bind(BOX + "textX", MemberBindings.Kind.GET);
        textY = early ? null : b.bind(BOX + "textY", MemberBindings.Kind.GET);
        shadow = early ? null : b.bind(BOX + "textShadow", MemberBindings.Kind.GET);
        width = b.bind(GUI + "Font#width(Ljava/lang/String;)I", MemberBindings.Kind.VIRTUAL);
        paint = b.bind(graphics(release) + (release.startsWith("26.") ? "#text" : "#drawString")
                + "(L" + GUI + "Font;Ljava/lang/String;IIIZ)" + (early ? "I" : "V"), MemberBindings.Kind.VIRTUAL);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Nothing is drawn when the calculator is disabled, when the box is hidden, or when
     * MathPreview.result gives null for the text.
     */
    private void draw(Object box, Object graphics) {
        if (!enabled || !(Boolean) MemberBindings.call(visible, box)) return;
        var text = (String) MemberBindings.call(value, box);
        var ghost = MathPreview.result(text);
        if (ghost == null) return;
        var renderer = MemberBindings.call(font, box);
        var bordered = (Boolean) MemberBindings.call(border, box);
        // left is the box's X plus 4 for a bordered box, and together with the inner width it
        // bounds the visible text area. origin is where the text starts, taken from textX when
        // that field exists.
        var left = (Integer) MemberBindings.call(x, box) + (bordered ? 4 : 0);
        var origin = textX == null ? left : (Integer) MemberBindings.call(textX, box);
        // end holds only when the box is focused, the cursor sits after the last character and the
        // text is still below maxLength. It is passed to MathPreview.position along with the
        // scroll offset and a width function over the box's font.
        var end = (Boolean) MemberBindings.call(focused, box)
                && (Integer) MemberBindings.call(cursor, box) == text.length()
                && text.length() < (Integer) MemberBindings.call(max, box);
        var start = MathPreview.position(text, (Integer) MemberBindings.call(scroll, box), ghost,
                one -> (Integer) MemberBindings.call(width, renderer, one), origin,
                left + (Integer) MemberBindings.call(inner, box), end);
        // A negative start means MathPreview found no position, so nothing is drawn.
        if (start < 0) return;
        // Without textY, a bordered box centres an 8-unit line in its height, so height 20 gives y
        // + 6; an unbordered box uses y.
        var top = textY == null
                ? (Integer) MemberBindings.call(y, box) + (bordered ? ((Integer) MemberBindings.call(height, box) - 8) / 2 : 0)
                : (Integer) MemberBindings.call(textY, box);
        // Shadow is on when the release has no textShadow field; otherwise it follows the box's
        // own setting.
        MemberBindings.call(paint, graphics, renderer, ghost, start, top, 0xFFFFAA00,
                shadow == null || (Boolean) MemberBindings.call(shadow, box));
    }
}

/*
 * Builds chat components for badge icons and name suffixes through handles resolved once in the
 * constructor. The constructor picks the font id and style calls by game version and prebuilds a
 * single icon style used by every glyph. BadgePresentation uses these helpers to prefix names and
 * read siblings. valid measures the glyphs to confirm the badge font is loaded.
 */
package neutron.adapter.common.badges;

import java.lang.invoke.MethodHandle;
import java.util.List;

final class BadgeGlyphs implements BadgePresentation.Text {
    private final Object client;
    private final MethodHandle empty, literal, style, append, copy;
    private final MethodHandle siblings, width, font;
    private final Object iconStyle;
    private final MethodHandle color;
    private final Object emptyStyle;
    private static final int[] COLORS = {0x0, 0xaa, 0xaa00, 0xaaaa, 0xaa0000, 0xaa00aa, 0xffaa00, 0xaaaaaa, 0x555555,
            0x5555ff, 0x55ff55, 0x55ffff, 0xff5555, 0xff55ff, 0xffff55, 0xffffff};

    BadgeGlyphs(String version, BadgeBindings bindings, Object client) throws ReflectiveOperationException {
        this.client = client;
        var component = BadgeBindings.ref(BadgeBindings.COMPONENT);
        var mutable = BadgeBindings.ref(BadgeBindings.MUTABLE);
        var style = BadgeBindings.ref(BadgeBindings.STYLE);
        empty = bindings.factory(BadgeBindings.COMPONENT + "#empty()" + mutable);
        literal = bindings.factory(BadgeBindings.COMPONENT + "#literal(Ljava/lang/String;)" + mutable);
        copy = bindings.method(BadgeBindings.COMPONENT + "#copy()" + mutable);
        siblings = bindings.method(BadgeBindings.COMPONENT + "#getSiblings()Ljava/util/List;");
        append = bindings.method(BadgeBindings.MUTABLE + "#append(" + component + ")" + mutable);
        this.style = bindings.method(BadgeBindings.MUTABLE + "#setStyle(" + style + ")" + mutable);
        width = bindings.method(BadgeBindings.FONT + "#width(" + BadgeBindings.ref(BadgeBindings.CHAT + "FormattedText") + ")I");
        this.font = bindings.field(BadgeBindings.MC + "#font");
        // Versions 1.20.1 and 1.21.4 pass a ResourceLocation straight to withFont. Later versions
        // use Identifier wrapped in FontDescription$Resource, and only 1.20.1 builds the id with a
        // constructor rather than the factory.
        var oldFont = version.equals("1.20.1") || version.equals("1.21.4");
        var id = "net/minecraft/resources/" + (oldFont ? "ResourceLocation" : "Identifier");
        Object fontId;
        if (version.equals("1.20.1")) {
            fontId = BadgeBindings.call(bindings.constructor(id + "#<init>(Ljava/lang/String;Ljava/lang/String;)V"), "neutron", "badges");
        } else {
            fontId = BadgeBindings.call(bindings.factory(
                    id + "#fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)" + BadgeBindings.ref(id)), "neutron", "badges");
        }
        var description = oldFont ? id : "net/minecraft/network/chat/FontDescription";
        if (!oldFont)
            fontId = BadgeBindings.call(bindings.constructor(description + "$Resource#<init>(" + BadgeBindings.ref(id) + ")V"), fontId);
        emptyStyle = BadgeBindings.call(bindings.staticField(BadgeBindings.STYLE + "#EMPTY"));
        color = bindings.method(BadgeBindings.STYLE + "#withColor(I)" + style);
        var styled = BadgeBindings.call(bindings.method(
                BadgeBindings.STYLE + "#withFont(" + BadgeBindings.ref(description) + ")" + style
        ), emptyStyle, fontId);
        // Colour, bold and italic are set to fixed values on the icon style rather than left
        // unset.
        styled = BadgeBindings.call(color, styled, 0xffffff);
        styled = BadgeBindings.call(bindings.method(
                BadgeBindings.STYLE + "#withBold(Ljava/lang/Boolean;)" + style
        ), styled, false);
        iconStyle = BadgeBindings.call(bindings.method(
                BadgeBindings.STYLE + "#withItalic(Ljava/lang/Boolean;)" + style
        ), styled, false);
    }

    // Badge glyphs live in the private-use area of the badge font, with U+E106 as a trailing gap.
    public Object icon(int index, boolean trailing) {
        // Index 3 gives char 57603; with trailing, the gap glyph follows it in the same literal.
        var glyph = String.valueOf((char) (57600 + index));
        return BadgeBindings.call(style, BadgeBindings.call(literal, trailing ? glyph + "\ue106" : glyph), iconStyle);
    }

    public Object prefix(Object component, int index) {
        // A fresh empty root holds the icon and the original as siblings, so the passed component
        // is not itself modified.
        var out = BadgeBindings.call(empty);
        BadgeBindings.call(append, out, icon(index, true));
        return BadgeBindings.call(append, out, component);
    }

    Object suffix(Object component, String coloredName) {
        var out = append(empty(), component);
        // Only a value shaped like " §" plus a hex digit plus more text is coloured. For "
        // §aAB§r", digit 10 picks COLORS[10], end is 7 - 2 = 5 and the label is "AB", preceded by
        // a plain space. A non-hex code such as " §lX" falls through and is appended literally,
        // codes included.
        if (coloredName.startsWith(" §") && coloredName.length() > 3) {
            var digit = Character.digit(coloredName.charAt(2), 16);
            if (digit >= 0) {
                append(out, BadgeBindings.call(literal, " "));
                var end = coloredName.endsWith("§r") ? coloredName.length() - 2 : coloredName.length();
                var label = BadgeBindings.call(literal, coloredName.substring(3, end));
                label = BadgeBindings.call(style, label, BadgeBindings.call(color, emptyStyle, COLORS[digit]));
                return append(out, label);
            }
        }
        return append(out, BadgeBindings.call(literal, coloredName));
    }

    public Object copy(Object component) {
        return BadgeBindings.call(copy, component);
    }

    public Object empty() {
        return BadgeBindings.call(empty);
    }

    public Object append(Object component, Object suffix) {
        return BadgeBindings.call(append, component, suffix);
    }

    public Object lastSibling(Object component) {
        // Returns null when the component has no siblings.
        var children = (List<?>) BadgeBindings.call(siblings, component);
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /**
     * The font is read from the client on each call. For indices 0 to 5, a plain glyph must
     * measure 9 and a trailing one 10, so the gap adds exactly one unit; any other width means
     * false.
     */
    public boolean valid() {
        var renderer = BadgeBindings.call(font, client);
        for (var index = 0; index < 6; index++)
            if ((int) BadgeBindings.call(width, renderer, icon(index, false)) != 9 ||
                    (int) BadgeBindings.call(width, renderer, icon(index, true)) != 10)
                return false;
        return true;
    }
}

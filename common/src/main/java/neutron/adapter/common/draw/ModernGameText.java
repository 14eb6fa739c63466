/*
 * Measures and draws text through the game's font, binding the font getter, width and draw-string
 * members by symbolic name. Releases starting with 26. bind GuiGraphicsExtractor#text; others bind
 * GuiGraphics#drawString. The draw member returns void for 26. releases and for 1.21.11, and int
 * otherwise, so 1.21.4 binds drawString returning int.
 */
package neutron.adapter.common.draw;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.GameText;
import neutron.spi.UnresolvedSymbolException;

/** Text adapter over the current Mojang GUI graphics classes. */
public final class ModernGameText implements GameText {
    private static final String GUI = "net/minecraft/client/gui/";

    private final Object minecraft;
    private final MethodHandle font;
    private final MethodHandle width;
    private final MethodHandle draw;

    private ModernGameText(
        MemberBindings members, Object minecraft, String release
    ) {
        this.minecraft = minecraft;
        boolean extractor = release.startsWith("26.");
        String owner = extractor
            ? "GuiGraphicsExtractor#text" : "GuiGraphics#drawString";
        String result = extractor || release.equals("1.21.11") ? "V" : "I";
        font = members.bind(
            "net/minecraft/client/Minecraft#font", MemberBindings.Kind.GET
        );
        width = members.bind(
            GUI + "Font#width(Ljava/lang/String;)I", MemberBindings.Kind.VIRTUAL
        );
        draw = members.bind(
            GUI + owner + "(Lnet/minecraft/client/gui/Font;Ljava/lang/String;"
                + "IIIZ)" + result, MemberBindings.Kind.VIRTUAL
        );
    }

    /**
     * Returns null instead of throwing when any member cannot be resolved or linked.
     */
    public static GameText bind(
        MemberBindings members, Object minecraft, String release
    ) {
        try { return new ModernGameText(members, minecraft, release); }
        catch (UnresolvedSymbolException | LinkageError unavailable) {
            return null;
        }
    }

    @Override
    public float width(String text) {
        // The font is fetched on every call, and the integer width is widened to float.
        Object value = MemberBindings.call(font, minecraft);
        return ((Integer) MemberBindings.call(width, value, text)).intValue();
    }

    @Override
    public void draw(Object graphics, String text, int argb, boolean shadow) {
        // Text is always drawn at (0, 0), so its placement comes from the graphics' current
        // transform.
        MemberBindings.call(
            draw, graphics, MemberBindings.call(font, minecraft), text, 0, 0,
            argb, shadow
        );
    }
}

/*
 * Measures and draws text with the 1.8.9 game's own font renderer, the client's font field and the
 * renderer's width and draw members named through the mappings and looked up once. The font
 * renderer is read from the client on every call, since the game makes it after the client
 * exists. Text is drawn at (0, 0); the caller's GL matrix places and scales it.
 */
package neutron.adapter.legacy189.drawing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.spi.GameText;

/** GameText over the 1.8.9 FontRenderer. */
public final class LegacyGameText implements GameText {
    private final Object minecraft;
    private final Field font;
    private final Method width, draw, drawShadow;

    /** Null, with a log line, when a member cannot be resolved. */
    public static GameText bind(GameAccessImpl game) {
        try {
            return new LegacyGameText(game.visualMinecraft(), game.visualMappings());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            System.out.println("[Neutron] The game's font is unavailable: " + unavailable);
            return null;
        }
    }

    LegacyGameText(Object minecraft, Mappings mappings) throws ReflectiveOperationException {
        this.minecraft = minecraft;
        font = minecraft.getClass().getField(Mappings.Member.FONT_RENDERER_OBJ.in(mappings));
        Class<?> renderer = font.getType();
        width = renderer.getMethod(Mappings.Member.STRING_WIDTH.in(mappings), String.class);
        draw = renderer.getMethod(Mappings.Member.DRAW_STRING.in(mappings),
                String.class, int.class, int.class, int.class);
        drawShadow = renderer.getMethod(Mappings.Member.DRAW_STRING_WITH_SHADOW.in(mappings),
                String.class, float.class, float.class, int.class);
    }

    @Override
    public float width(String text) {
        return (Integer) GameAccessImpl.invoke(width, GameAccessImpl.get(font, minecraft), text);
    }

    /** The graphics argument is unused: 1.8.9 draws straight to GL. */
    @Override
    public void draw(Object graphics, String text, int argb, boolean shadow) {
        Object renderer = GameAccessImpl.get(font, minecraft);
        if (shadow) GameAccessImpl.invoke(drawShadow, renderer, text, 0f, 0f, argb);
        else GameAccessImpl.invoke(draw, renderer, text, 0, 0, argb);
    }
}

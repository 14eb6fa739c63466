/*
 * The game textures the health labels and the target HUD draw with: a player's skin, and the heart
 * sprites as regions of game textures. 1.20.1 keeps its hearts in gui/icons.png (256 by 256, one
 * row of 9 by 9 icons at the top); later releases keep each heart sprite in its own 9 by 9 file
 * under gui/sprites/hud/heart, which the texture manager loads like any texture.
 */
package neutron.adapter.common.world;

import java.lang.invoke.MethodHandle;
import java.util.EnumMap;
import java.util.Map;

import neutron.adapter.common.binding.MemberBindings;
import neutron.core.render.UiCanvas;
import neutron.spi.port.HealthIndicatorAccess.Heart;

/** Skins and heart sprites. */
final class HealthTextures {
    private static final String PLAYER = "net/minecraft/client/player/AbstractClientPlayer#";
    private static final String LOCATION = "Lnet/minecraft/resources/ResourceLocation;";
    /** Edge of a heart sprite in texels. */
    private static final int HEART = 9;

    /** A heart's texel rectangle in a game texture of the given size. */
    record Region(Object texture, int width, int height, int u, int v) {
        /** Draws the heart at x, y, size units wide. */
        void hud(UiCanvas canvas, float x, float y, int size) {
            canvas.gameTexture(texture, width, height, u, v, HEART, HEART, x, y, size, size);
        }
    }

    private final Map<Heart, Region> hearts = new EnumMap<>(Heart.class);
    /** getSkinTextureLocation on 1.20.1; getSkin, whose texture then gives the location, later. */
    private final MethodHandle skin, texture;

    /** client is not read: skins come from the players and hearts from fixed locations. */
    HealthTextures(String release, MemberBindings b, Object client) {
        MethodHandle parse = b.bind("net/minecraft/resources/ResourceLocation#tryParse(Ljava/lang/String;)"
                + LOCATION, MemberBindings.Kind.STATIC);
        if (release.equals("1.20.1")) {
            skin = b.bind(PLAYER + "getSkinTextureLocation()" + LOCATION, MemberBindings.Kind.VIRTUAL);
            texture = null;
            Object icons = MemberBindings.call(parse, "minecraft:textures/gui/icons.png");
            // Columns of the heart row: container, full, half, and the absorbing full and half.
            int[] columns = {16, 52, 61, 160, 169};
            for (Heart heart : Heart.values()) {
                hearts.put(heart, new Region(icons, 256, 256, columns[heart.ordinal()], 0));
            }
        } else {
            skin = b.bind(PLAYER + "getSkin()Lnet/minecraft/client/resources/PlayerSkin;", MemberBindings.Kind.VIRTUAL);
            texture = b.bind("net/minecraft/client/resources/PlayerSkin#texture()" + LOCATION,
                    MemberBindings.Kind.VIRTUAL);
            String[] files = {"container", "full", "half", "absorbing_full", "absorbing_half"};
            for (Heart heart : Heart.values()) {
                Object file = MemberBindings.call(parse,
                        "minecraft:textures/gui/sprites/hud/heart/" + files[heart.ordinal()] + ".png");
                hearts.put(heart, new Region(file, HEART, HEART, 0, 0));
            }
        }
    }

    /** The skin texture location of a client player. */
    Object skin(Object actor) {
        Object own = MemberBindings.call(skin, actor);
        return texture == null ? own : MemberBindings.call(texture, own);
    }

    Region region(Heart heart) {
        return hearts.get(heart);
    }
}

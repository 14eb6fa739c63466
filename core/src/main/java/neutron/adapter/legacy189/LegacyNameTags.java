/*
 * The badges and tier tags that the patched tab list and name labels ask Bridge for on 1.8.9. A
 * badge shows only where BadgeVisibility finds the text to be the visible player's own name: the
 * Neutron Badges module's worker names it, BadgeTabRenderer draws it before the tab row's text
 * (which moves right by its width) and BadgeHeadRenderer left of the label. Tier Tagger's suffix,
 * asked by the row's or player's id, is drawn after the name with the game's font, and the tab row
 * reserves its width.
 */
package neutron.adapter.legacy189;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import neutron.bridge.Bridge;
import neutron.core.game.BadgeVisibility;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.module.mods.badges.BadgeHeadRenderer;
import neutron.core.module.mods.badges.BadgeTabRenderer;
import neutron.core.module.mods.badges.NeutronBadgesModule;
import neutron.core.module.mods.tiertagger.TierTaggerModule;

final class LegacyNameTags implements Bridge.NameTags {
    private final Object minecraft;
    private final Field font;
    private final Method width, drawShadow, draw;
    private final BadgeVisibility visibility;
    private final NeutronBadgesModule badges;
    private final TierTaggerModule tiers;

    LegacyNameTags(GameAccessImpl game, BadgeVisibility visibility, NeutronBadgesModule badges,
                   TierTaggerModule tiers) throws ReflectiveOperationException {
        Mappings names = game.visualMappings();
        minecraft = game.visualMinecraft();
        font = minecraft.getClass().getField(Mappings.Member.FONT_RENDERER_OBJ.in(names));
        width = font.getType().getMethod(Mappings.Member.STRING_WIDTH.in(names), String.class);
        drawShadow = font.getType().getMethod(Mappings.Member.DRAW_STRING_WITH_SHADOW.in(names),
                String.class, float.class, float.class, int.class);
        draw = font.getType().getMethod(Mappings.Member.DRAW_STRING.in(names),
                String.class, int.class, int.class, int.class);
        this.visibility = visibility;
        this.badges = badges;
        this.tiers = tiers;
    }

    @Override
    public int tabWidth(String name, int width, Object info) {
        String suffix = suffix(visibility.rowId(info), true);
        return width + BadgeTabRenderer.width(tabBadge(info, name), badges.style())
                + (suffix == null ? 0 : width(suffix));
    }

    @Override
    public int tabDraw(int x, int y, Object info, String text) {
        String badge = tabBadge(info, text);
        BadgeTabRenderer.draw(badge, badges.style(), x, y);
        int textX = x + BadgeTabRenderer.width(badge, badges.style());
        String suffix = suffix(visibility.rowId(info), true);
        if (suffix != null) {
            GameAccessImpl.invoke(drawShadow, GameAccessImpl.get(font, minecraft), suffix,
                    (float) (textX + width(text)), (float) y, -1);
        }
        return textX;
    }

    @Override
    public void label(int x, int y, Object entity, String text) {
        UUID id = visibility.playerId(entity);
        if (id != null && visibility.visibleLabel(entity, text)) {
            String badge = badges.badge(id, false, id.equals(visibility.localId()));
            BadgeHeadRenderer.draw(badge, badges.style(), x - BadgeTabRenderer.ICON_SIZE - BadgeTabRenderer.GAP, y);
        }
        String suffix = suffix(id, false);
        if (suffix != null) {
            GameAccessImpl.invoke(draw, GameAccessImpl.get(font, minecraft), suffix, x + width(text), y, -1);
        }
    }

    /** The badge of the row's player where the row shows that player's own name, else null. */
    private String tabBadge(Object info, String text) {
        UUID id = visibility.rowId(info);
        if (id == null || !visibility.visibleTab(info, text)) return null;
        return badges.badge(id, true, id.equals(visibility.localId()));
    }

    private String suffix(UUID id, boolean tab) {
        return id == null ? null : tiers.suffix(id, tab, false);
    }

    private int width(String text) {
        return (Integer) GameAccessImpl.invoke(width, GameAccessImpl.get(font, minecraft), text);
    }
}

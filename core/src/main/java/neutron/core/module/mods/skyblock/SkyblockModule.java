/*
 * Shows the newest system chat messages of the current world, as the server's message feed keeps
 * them, in a movable HUD panel; the feed empties on a world change.
 */
package neutron.core.module.mods.skyblock;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.HypixelMessages;

/** The newest server messages. */
public final class SkyblockModule extends HudElement {
    private final NumberSetting count = register(new NumberSetting("Lines", 1, 10, 1, 5));
    private final HypixelMessages feed;

    public SkyblockModule(GameAccess game) {
        super(game, "Skyblock", "Shows the newest server messages in a panel.", Category.HUD,
                100, 20, HudLayout.Anchor.TOP_RIGHT, 8, 60, 0xFFFFFFFF);
        this.feed = game.feature(HypixelMessages.class).orElseThrow();
    }

    /** Up to the chosen number of messages, newest first. */
    public String[] lines() {
        List<HypixelMessages.Message> recent = feed.recent();
        String[] lines = new String[Math.min(recent.size(), (int) count.getDouble())];
        for (int i = 0; i < lines.length; i++) lines[i] = recent.get(i).text();
        return lines;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}

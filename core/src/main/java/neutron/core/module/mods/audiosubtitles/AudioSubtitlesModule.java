/*
 * Lists the subtitles of the sounds the subtitle feed reports, newest first: each stays for the
 * chosen time, and a repeated subtitle moves to the top again.
 */
package neutron.core.module.mods.audiosubtitles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.spi.port.SubtitleFeed;

/** Recent sound subtitles. */
public final class AudioSubtitlesModule extends HudElement implements SubtitleFeed.Listener {
    private final NumberSetting duration = register(new NumberSetting("Duration", 1, 10, 0.5, 3));
    private final SubtitleFeed feed;
    /** Ticks since each subtitle was last heard, oldest first. */
    private final Map<String, Integer> heard = new LinkedHashMap<>();

    public AudioSubtitlesModule(GameAccess game) {
        super(game, "Audio Subtitles", "Shows subtitles for the sounds around you.", Category.HUD,
                100, 80, HudLayout.Anchor.BOTTOM_RIGHT, 8, 40, 0xFFFFFFFF);
        this.feed = game.feature(SubtitleFeed.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        feed.setListener(this);
    }

    @Override
    protected void onDisable() {
        feed.setListener(null);
        synchronized (heard) { heard.clear(); }
    }

    @Override
    public void played(String subtitle, double x, double y, double z) {
        synchronized (heard) {
            heard.remove(subtitle);
            heard.put(subtitle, 0);
        }
    }

    @Override
    public void onTick() {
        int limit = (int) Math.round(duration.getDouble() * 20);
        synchronized (heard) {
            heard.replaceAll((subtitle, ticks) -> ticks + 1);
            heard.values().removeIf(ticks -> ticks >= limit);
        }
    }

    /** The subtitles still shown, newest first. */
    public String[] lines() {
        List<String> lines;
        synchronized (heard) { lines = new ArrayList<>(heard.keySet()); }
        Collections.reverse(lines);
        return lines.toArray(new String[0]);
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        drawLines(r, screenWidth, screenHeight, r.label, lines(), null);
    }
}

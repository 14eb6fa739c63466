/*
 * Replaces boss bar drawing by handing sampled bars to a pluggable Renderer. bind uses the loader
 * and release to decide whether to hook the whole overlay or single rows, and the hook's observer
 * calls draw or drawRow with the hooked call's argument array. Both read each boss event's name
 * text and progress through bound handles, open a canvas on the frame for the graphics object, and
 * set args[0] once drawing finishes. With no renderer set, both return early and leave args[0]
 * untouched.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Canvas;
import neutron.spi.Host;
import neutron.spi.RenderBackend;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.BossFeed;

public final class ModernBossFeed implements BossFeed {
    public static final String EVENT = "bossbar";
    static final String OVERLAY = "net/minecraft/client/gui/components/BossHealthOverlay";
    static final String GRAPHICS = "net/minecraft/client/gui/GuiGraphics";
    static final String BOSS = "net/minecraft/world/BossEvent";

    private final MethodHandle events;
    private final MethodHandle height;
    private final MethodHandle name;
    private final MethodHandle text;
    private final MethodHandle progress;
    private volatile Renderer renderer;

    ModernBossFeed(MemberBindings bindings, String graphics) {
        events = bindings.bind(OVERLAY + "#events", MemberBindings.Kind.GET);
        height = bindings.bind(graphics + "#guiHeight()I", MemberBindings.Kind.VIRTUAL);
        name = bindings.bind(BOSS + "#getName()Lnet/minecraft/network/chat/Component;", MemberBindings.Kind.VIRTUAL);
        text = bindings.bind("net/minecraft/network/chat/Component#getString()Ljava/lang/String;", MemberBindings.Kind.VIRTUAL);
        progress = bindings.bind(BOSS + "#getProgress()F", MemberBindings.Kind.VIRTUAL);
    }

    /**
     * Releases starting with "26." use the GuiGraphicsExtractor class, and all others use
     * GuiGraphics.
     */
    static String graphics(String release) {return GRAPHICS + (release.startsWith("26.") ? "Extractor" : "");}

    static HookSpec hook(String release, HookSpec.Observer observer) {
        return hook(release, HookSpec.Site.BOSS_ROWS, observer);
    }

    static HookSpec hook(String release, HookSpec.Site site, HookSpec.Observer observer) {
        var method = release.startsWith("26.") ? "extractRenderState" : "render";
        return new HookSpec(EVENT,
                OVERLAY + "#" + method + "(L" + graphics(release) + ";)V",
                site, 1, List.of(), false, observer);
    }

    /**
     * neo is true only for NeoForge on releases other than 1.20.1. Forge and NeoForge hook single
     * rows and return null on unsupported releases, while other loaders hook the whole overlay.
     * Forge rows on releases other than 1.20.1 and 1.21.4 use the FORGE_NULL_BOSS_ROW site and
     * also register the ForgeBossDispatch hook.
     */
    public static ModernBossFeed bind(Host host, MemberBindings bindings, ModernReticle.Frames frames,
                                      Supplier<RenderBackend> backend, List<HookSpec> hooks) {
        var neoforge = "neoforge".equals(host.loader());
        var neo = neoforge && !"1.20.1".equals(host.releaseId());
        var forgeRow = neoforge || "forge".equals(host.loader());
        if (forgeRow && !supportsRow(host.releaseId(), neo)) return null;
        try {
            var feed = new ModernBossFeed(bindings, graphics(host.releaseId()));
            var nullable = forgeRow && !neo
                    && !List.of("1.20.1", "1.21.4").contains(host.releaseId());
            if (nullable) hooks.add(ForgeBossDispatch.hook(host.releaseId()));
            var site = nullable ? HookSpec.Site.FORGE_NULL_BOSS_ROW
                    : forgeRow ? HookSpec.Site.FORGE_BOSS_ROW
                    : HookSpec.Site.BOSS_ROWS;
            hooks.add(hook(host.releaseId(), site, (ignored, args) -> {
                if (forgeRow) feed.drawRow(args, frames, backend);
                else feed.draw(args, frames, backend);
            }));
            return feed;
        } catch (UnresolvedSymbolException unavailable) {
            host.log("Bossbar unavailable", unavailable);
            return null;
        }
    }

    /**
     * 1.20.1 counts only when neo is false. Other releases are matched exactly, so any release
     * absent from the list is unsupported.
     */
    static boolean supportsRow(String release, boolean neo) {
        if (release.equals("1.20.1")) return !neo;
        return List.of("1.21.4", "1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3")
                .contains(release);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    private Bar sample(Object boss) {
        return new Bar((String) MemberBindings.call(text, MemberBindings.call(name, boss)),
                (Float) MemberBindings.call(progress, boss));
    }

    /**
     * args[1] is the single boss event, args[2] the graphics, and args[3] and args[4] the row
     * position. The canvas is shifted by how far that position lies from guiWidth/2 - 91 and 12,
     * scaled from GUI units to pixels. Example: guiWidth 427, pixelWidth 854 and x 127 give dx 127
     * - 122 = 5 and a shift of 10 pixels.
     */
    void drawRow(Object[] args, ModernReticle.Frames frames, Supplier<RenderBackend> backend) {
        var current = renderer;
        if (current == null) return;
        var bars = List.of(sample(args[1]));
        frames.withFrame(args[2], 0, frame -> {
            // A frame with zero GUI size returns without drawing and without setting args[0].
            if (frame.guiWidth() <= 0 || frame.guiHeight() <= 0) return;
            var dx = (Integer) args[3] - (frame.guiWidth() / 2 - 91);
            var dy = (Integer) args[4] - 12;
            var render = backend.get();
            var canvas = render.begin(frame);
            // The nested finally blocks pop the transform and end the canvas even if the renderer
            // throws.
            try {
                canvas.pushTransform(dx * ((float) frame.pixelWidth() / frame.guiWidth()),
                        dy * ((float) frame.pixelHeight() / frame.guiHeight()), 1, 1, 0);
                try {
                    current.draw(canvas, frame, bars);
                } finally {
                    canvas.popTransform();
                }
            } finally {
                render.end(canvas);
            }
            args[0] = Boolean.TRUE;
        });
    }

    /**
     * args[1] is the overlay, whose events map supplies the bosses, and args[2] is the graphics
     * object.
     */
    void draw(Object[] args, ModernReticle.Frames frames, Supplier<RenderBackend> backend) {
        var current = renderer;
        if (current == null) return;
        Collection<?> bosses = ((Map<?, ?>) MemberBindings.call(events, args[1])).values();
        var limit = (Integer) MemberBindings.call(height, args[2]) / 3;
        var bars = new ArrayList<Bar>();
        // Bars stop once a running height, starting at 12 and growing by 19 per bar, reaches a
        // third of the GUI height. Each bar is added before the check, so a non-empty map always
        // yields at least one. Example: guiHeight 240 gives a limit of 80, and y runs 31, 50, 69,
        // 88, so four bars are kept.
        var y = 12;
        for (var boss : bosses) {
            bars.add(sample(boss));
            if ((y += 19) >= limit) break;
        }
        frames.withFrame(args[2], 0, frame -> {
            var render = backend.get();
            var canvas = render.begin(frame);
            try {
                current.draw(canvas, frame, bars);
            } finally {
                render.end(canvas);
            }
            args[0] = Boolean.TRUE;
        });
    }
}

/*
 * Builds the list of on-screen targets for enabled HUD overlays in the editor and handles pointer
 * work against it: finding what is under the cursor, scroll scaling and dragging. collect rebuilds
 * the entries on each pass. Each entry uses the placement's stored bounds, or placeholder bounds
 * sized from a sample preview when none are stored. A Move keeps the offset between the pointer
 * and the box, and may snap the box to the screen or to the other entries. It writes the result
 * both to the placement and to the current entry, so hit tests and snapping in the same frame see
 * the new position.
 */
package neutron.core.ui.clickgui;

import java.util.ArrayList;
import java.util.List;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;

/**
 * Presentation and pointer state for standalone HUD overlays. {@link HudPlacement} only stores
 * resolution-independent layout geometry; this class keeps the fallback placeholder bounds used
 * while a module has no live sample and centralises the editor's direct-manipulation semantics.
 *
 * @implNote Non-thread-safe render/input-thread state.
 */
final class HudElements {
    /**
     * Tolerance passed to HudLayout.snap on every drag update.
     */
    private static final int SNAP_DISTANCE = 6;

    /** Collected visual hit targets in ClickGUI draw order; hit testing walks this reversed. */
    final List<Entry> entries = new ArrayList<>();

    /**
     * Every entry added here has non-null bounds, because hit and Move read bounds without
     * checking. The example is kept only for placements that have no stored bounds.
     */
    void collect(ModuleManager modules, Renderer placeholderRenderer, int width, int height) {
        entries.clear();
        for (Module module : modules.getModules()) {
            if (!(module instanceof HudOverlayModule) || !module.isEnabled()) continue;
            for (HudPlacement placement : ((HudOverlayModule) module).placements()) {
                if (!placement.visible()) continue;
                HudLayout.Bounds bounds = placement.bounds();
                HudPreview example = null;
                if (bounds == null) {
                    // With no renderer the placeholder cannot be sized, so the placement is left
                    // out rather than added without bounds.
                    if (placeholderRenderer == null) continue;
                    example = placement.example(placeholderRenderer);
                    float boxWidth = placement.boxWidth(example.width);
                    // The box height keeps the sample's aspect ratio: an 80x20 sample with a box
                    // width of 120 gives a height of 20 * 120 / 80 = 30.
                    bounds =
                            placement.resolve(
                                    width, height, boxWidth, example.height * boxWidth / example.width);
                }
                entries.add(new Entry(placement, bounds, example));
            }
        }
    }

    /**
     * Walks the list from the end, so the entry drawn last, which is on top, wins where boxes
     * overlap. Visibility is checked again because it can change after collect. Returns null over
     * empty space.
     */
    Entry hit(float mx, float my) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.placement.visible() && entry.bounds.contains(mx, my)) return entry;
        }
        return null;
    }

    /**
     * Matches by identity, so an entry rebuilt by a later collect is still found through its
     * placement.
     */
    Entry find(HudPlacement placement) {
        for (Entry entry : entries) if (entry.placement == placement) return entry;
        return null;
    }

    /**
     * Converts a wheel delta into 0.05 steps of scale, with at least one step per event: 240 gives
     * +0.10, and -60 gives -0.05 because 60 / 120 truncates to 0 and is raised to 1. Returns false
     * when the stored scale reads the same after set, so callers can skip follow-up work.
     */
    static boolean scrollScale(HudPlacement placement, int delta) {
        if (delta == 0) return false;
        double previous = placement.scale().getDouble();
        int steps = Math.max(1, Math.abs(delta / 120));
        placement.scale().set(previous + Integer.signum(delta) * steps * 0.05D);
        return previous != placement.scale().getDouble();
    }

    /**
     * One active overlay drag. A two-pixel threshold distinguishes a click from intentional motion.
     * Whether snapping applies is decided on each update from the caller's flag, so no modifier
     * state is kept across the drag.
     */
    static final class Move {
        final HudPlacement placement;
        final float startX;
        final float startY;
        /**
         * Pointer offset inside the box when grabbed, so the box moves with the pointer instead of
         * jumping its corner to it.
         */
        final float grabX;
        final float grabY;
        /**
         * Set on the first update past the threshold and never cleared, so later small movements
         * are applied.
         */
        boolean moved;
        /**
         * Result of the last snap; null when snapping was off or the drag has not started, which
         * hides the guides.
         */
        HudLayout.Snap snap;
        HudLayout.Bounds bounds;

        Move(Entry entry, float mx, float my) {
            this.placement = entry.placement;
            this.bounds = entry.bounds;
            this.startX = mx;
            this.startY = my;
            grabX = mx - bounds.x;
            grabY = my - bounds.y;
        }

        void update(
                HudElements elements,
                float mx,
                float my,
                int width,
                int height,
                boolean disableSnap) {
            // Until the drag starts, movement under 2 px on both axes is ignored. Pressing at
            // (100,100) and moving to (101.5,100) stays a click, while moving to (102,100) starts
            // the drag.
            if (!moved
                    && Math.abs(mx - startX) < 2.0F
                    && Math.abs(my - startY) < 2.0F) return;
            // The entry is looked up again each time because collect replaces Entry objects while
            // the placement stays the same. If the overlay is gone, the update is dropped.
            Entry current = elements.find(placement);
            if (current == null) return;
            moved = true;
            // The new corner is the pointer minus the grab offset, rounded to whole pixels. The
            // current size is kept, and the box is then passed through onScreen with the screen
            // size.
            bounds =
                    current.bounds
                            .at(Math.round(mx - grabX), Math.round(my - grabY))
                            .onScreen(width, height);
            snap = null;
            if (!disableSnap) {
                List<HudLayout.Bounds> others = new ArrayList<>();
                // The dragged entry is excluded so it never snaps to itself.
                for (Entry entry : elements.entries) if (entry != current) others.add(entry.bounds);
                snap = HudLayout.snap(bounds, width, height, others, SNAP_DISTANCE);
                bounds = snap.bounds;
            }
            // The anchor is chosen from the final bounds. The entry is updated too, so hit and
            // find see the new position before the next collect.
            placement.move(HudLayout.nearest(bounds, width, height), bounds, width, height);
            current.bounds = bounds;
        }

        void drawGuides(Renderer r, int width, int height, float opacity) {
            if (snap == null) return;
            // Guides use the theme accent at 75% alpha, scaled by the caller's opacity.
            int color = Theme.alpha(r.theme.accent(), 0.75F * opacity);
            // NaN marks an axis with no guide. Positions are limited to width - 1 and height - 1
            // so that a guide on the right or bottom edge still falls on screen.
            if (!Float.isNaN(snap.guideX))
                r.rect(Math.min(width - 1, snap.guideX), 0.0F, 1.0F, height, color);
            if (!Float.isNaN(snap.guideY))
                r.rect(0.0F, Math.min(height - 1, snap.guideY), width, 1.0F, color);
        }
    }

    static boolean snapDisabled() {
        // Either Shift or either Alt key turns snapping off. Before the keyboard is created, this
        // always returns false.
        return LegacyTextInput.down(Keyboard.KEY_LSHIFT)
                || LegacyTextInput.down(Keyboard.KEY_RSHIFT)
                || LegacyTextInput.down(Keyboard.KEY_LMENU)
                || LegacyTextInput.down(Keyboard.KEY_RMENU);
    }

    /** A rendered HUD target and the resolution-independent element behind it. */
    static final class Entry {
        final HudPlacement placement;
        final HudPreview example;
        /**
         * Not final because Move.update replaces it during a drag.
         */
        HudLayout.Bounds bounds;

        Entry(HudPlacement placement, HudLayout.Bounds bounds, HudPreview example) {
            this.placement = placement;
            this.bounds = bounds;
            this.example = example;
        }
    }
}

/*
 * Full-screen HUD editing mode: draws every HUD placement with its example content and an outline.
 * It lets the user select a placement, move it by dragging or with the arrow keys, scale it with a
 * corner handle or a slider, pin it to an anchor, reset it, or hide and show it, calling save
 * after each change. Mouse work runs through one Gesture state, which mouseClicked starts,
 * updateGesture advances on every render and on release, and finishGesture ends. The side pane and
 * shortcut bar are laid out in chrome units (screen coordinates divided by chromeScale), while
 * element bounds stay in screen coordinates. The input handlers rely on render having refreshed
 * the entries and chromeScale.
 */
package neutron.core.ui.clickgui;

import java.util.ArrayList;
import java.util.List;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.config.Config;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.portable.hudedit.HudSelectionPaint;
import neutron.core.portable.hudedit.ShortcutBar;
import neutron.core.portable.ui.InterfaceScale;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;

/** In-game HUD editor: dragging, anchors, scale, visibility and example-data previews. */
final class HudEditor {
    /**
     * Pane size in chrome units; a hidden placement draws only the top 69 units of it.
     */
    private static final int PANE_W = 176;
    private static final int PANE_H = 196;
    /**
     * Horizontal step between anchor cells; a cell's x offset is anchor.x times 70.
     */
    private static final int DOT_SPACING = 35;
    private static final int HANDLE_SIZE = 10;

    private final ModuleManager modules;
    private final Config.GuiState gui;
    private final Runnable save;
    private final ShortcutBar shortcuts;
    private final HudElements elements = new HudElements();
    private int width;
    private int height;
    /**
     * Recomputed on every render; dividing screen coordinates by it gives chrome units.
     */
    private float chromeScale = 1;
    /**
     * The placement being edited; it may be hidden, in which case it has no collected entry and
     * selectedEntry() returns null.
     */
    private HudPlacement selection;
    /**
     * Held until the next applyFocus(), which needs freshly collected entries to find the
     * placement.
     */
    private HudPlacement pendingFocus;
    /**
     * The pane's rectangle in chrome units; null when nothing is selected.
     */
    private HudLayout.Bounds pane;
    private Gesture gesture;
    private float startX;
    private float startY;
    /**
     * Cursor position and scale at the start of a resize; updateGesture measures the drag from
     * here.
     */
    private float startScale;
    private float resizeX;
    /**
     * Vector from the anchor point to the handle in screen pixels, used to project the cursor
     * movement onto the resize direction.
     */
    private float resizeY;
    /**
     * Set only during a MOVE gesture; cleared by finishGesture.
     */
    private HudElements.Move move;

    HudEditor(ModuleManager modules, Config.GuiState gui, Runnable save) {
        this.modules = modules;
        this.gui = gui;
        this.save = save;
        // The shortcut bar reads and rebinds gui.hudEditorKey, saving whenever a new key is set.
        shortcuts = new ShortcutBar(() -> gui.hudEditorKey, key -> {
            gui.hudEditorKey = key;
            save.run();
        });
    }

    void clear() {
        elements.entries.clear();
        selection = null;
        pendingFocus = null;
        gesture = null;
        move = null;
        pane = null;
        shortcuts.close();
    }

    void focus(List<HudPlacement> placements) {
        if (placements.isEmpty()) return;
        // Prefers the first visible placement and falls back to the first one when all are hidden.
        pendingFocus = placements.stream().filter(HudPlacement::visible).findFirst().orElse(placements.get(0));
    }

    void render(Renderer r, float mx, float my, int width, int height, float partialTicks) {
        // The chrome shrinks whenever the pane (176 wide, 196 + 48 tall) would not fit: on a
        // 400×200 screen, 200 / 244 ≈ 0.82 caps the scale.
        float scale = Math.min(InterfaceScale.editor(gui.interfaceScale.factor(), width, height),
                Math.min(width / (float) PANE_W, height / (float) (PANE_H + 48)));
        boolean resized = this.width != width || this.height != height || chromeScale != scale;
        if (resized) {
            // A size or scale change ends any gesture before the stored dimensions are replaced,
            // since gesture coordinates refer to the old layout.
            finishGesture();
            this.width = width;
            this.height = height;
            chromeScale = scale;
        }
        updateGesture(mx, my);
        r.rect(0, 0, width, height, 0x55060910);
        modules.onRenderHud(r, width, height, partialTicks);
        // Collected after the HUD is drawn for this frame, so the entries match what is on screen.
        elements.collect(modules, r, width, height);
        // After a resize the pane is placed again, next to the selection or centred when the
        // selection is hidden.
        if (resized && selection != null) {
            HudElements.Entry selected = selectedEntry();
            if (selected == null) selectHidden(selection);
            else positionPane(selected.bounds);
        }
        applyFocus();
        // Over the pane or the shortcut bar no element counts as hovered, so its outline and
        // tooltip are suppressed there.
        boolean blocked = paneContains(mx, my) || shortcutAt(mx, my);
        HudElements.Entry hovered = blocked ? null : elements.hit(mx, my);
        for (HudElements.Entry e : elements.entries) drawEntry(r, e, e == hovered);
        // Guides appear only once the drag has actually moved the element.
        if (gesture == Gesture.MOVE && move.moved) drawGuides(r);
        // Cursor in chrome units, for the chrome drawn inside the scaled frame.
        float chromeX = mx / chromeScale;
        float chromeY = my / chromeScale;
        UiFrame.scaled(new MenuCanvas(r), width, height, chromeScale, ui -> {
            shortcuts.draw(ui, r.theme.accent(), chromeX, chromeY);
            // The pane is hidden during MOVE and RESIZE but stays visible while its own slider is
            // dragged.
            if (selection != null && (gesture == null || gesture == Gesture.SLIDER)) drawPane(r, chromeX, chromeY);
            if (hovered != null && gesture == null) {
                HudSelectionPaint.tooltip(ui, hovered.placement.name, chromeX + 12, chromeY + 14, 5, 1);
            }
        });
    }

    void applyFocus() {
        if (pendingFocus == null) return;
        HudElements.Entry entry = elements.find(pendingFocus);
        if (entry == null) selectHidden(pendingFocus);
        else select(entry);
        pendingFocus = null;
    }

    private void drawEntry(Renderer r, HudElements.Entry e, boolean hover) {
        HudLayout.Bounds b = e.bounds;
        boolean sel = e.placement == selection;
        if (e.example != null) e.example.draw(new MenuCanvas(r), b.x, b.y, b.width, b.height);
        int outline = sel || hover ? r.theme.accent() : 0xA0E0EAF8;
        // The ring sits one chrome unit outside the element and is twice as thick when the entry
        // is selected.
        r.ring(b.x - chromeScale, b.y - chromeScale, b.width + 2 * chromeScale, b.height + 2 * chromeScale,
                4 * chromeScale, (sel ? 2 : 1) * chromeScale, outline);
        // The resize handle is shown only when no gesture is running.
        if (sel && gesture == null) {
            HudLayout.Bounds handle = handle(e);
            r.rounded(handle.x, handle.y, handle.width, handle.height, 2 * chromeScale, r.theme.accent());
        }
    }

    private void drawGuides(Renderer r) {
        int accent = r.theme.accent();
        move.drawGuides(r, width, height, 1);
        for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
            boolean active = anchor == selection.anchor();
            // Anchor dots are inset 8 px from each edge, so an anchor at x = 1 places its dot at
            // width - 8.
            float dotX = 8 + anchor.x * (width - 16);
            float dotY = 8 + anchor.y * (height - 16);
            float radius = active ? 5 : 3;
            r.rounded(dotX - radius, dotY - radius, radius * 2, radius * 2, radius,
                    active ? accent : 0xFFAAAAAA);
        }
    }

    private void drawPane(Renderer r, float mx, float my) {
        float paneHeight = paneHeight();
        r.rounded(pane.x, pane.y, pane.width, paneHeight, 8, 0xFF101010);
        r.ring(pane.x, pane.y, pane.width, paneHeight, 8, 1, 0x14FFFFFF);
        // 152 is the pane width minus 12 units of padding on each side.
        r.text(r.semibold, r.semibold.ellipsis(selection.name, 152), pane.x + 12, pane.y + 11, 0xFFFFFFFF);
        // A hidden placement gets only a Show button; its other controls need on-screen bounds.
        if (!selection.visible()) {
            drawButton(r, visibilityButton(), "Show", mx, my, false);
            return;
        }
        for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
            HudLayout.Bounds cell = anchorCell(anchor);
            boolean active = anchor == selection.anchor();
            r.rounded(cell.x, cell.y, cell.width, cell.height, 4,
                    active ? r.theme.accentSoft() : cell.contains(mx, my) ? 0x0AFFFFFF : 0xFF202020);
            r.rounded(cell.x + 12, cell.y + 8, 5, 5, 3, active ? r.theme.accent() : 0xFFAAAAAA);
        }
        HudLayout.Bounds slider = slider();
        drawButton(r, resetScaleButton(), "Reset scale", mx, my, false);
        r.text(r.caption, "Scale  " + Math.round(selection.scale().getFloat() * 100) + "%", slider.x,
                slider.y - 13, 0xFFFFFFFF);
        // With a scale fraction of 0.5 the knob sits at slider.x + 75.
        float fill = slider.x + slider.width * selection.scale().fraction();
        float centerY = slider.y + slider.height / 2f;
        r.rounded(slider.x, centerY - 2, slider.width, 4, 2, 0x24FFFFFF);
        r.rounded(slider.x, centerY - 2, fill - slider.x, 4, 2, r.theme.accent());
        r.rounded(fill - 4, centerY - 4, 8, 8, 4, 0xFFFFFFFF);
        drawButton(r, resetButton(), "Reset position", mx, my, false);
        drawButton(r, visibilityButton(), "Hide", mx, my, false);
    }

    static void drawTooltip(Renderer r, String label, float mx, float my, int width, int height, float opacity) {
        HudSelectionPaint.tooltip(new UiFrame(new MenuCanvas(r), width, height), label,
                mx + 12, my + 14, 5, opacity);
    }

    private static void drawButton(Renderer r, HudLayout.Bounds b, String label, float mx, float my, boolean active) {
        r.rounded(b.x, b.y, b.width, b.height, 5, active ? r.theme.accentSoft()
                : b.contains(mx, my) ? 0x0AFFFFFF : 0xFF202020);
        r.ring(b.x, b.y, b.width, b.height, 5, 1, 0x14FFFFFF);
        r.textCentered(r.caption, r.caption.ellipsis(label, b.width - 10), b.x, b.y, b.width, b.height,
                active ? r.theme.accent() : 0xFFFFFFFF);
    }

    void mouseClicked(float mx, float my, int button) {
        // Only left and right buttons are handled, and no new gesture starts while one is running.
        if (gesture != null || (button != 0 && button != 1)) return;
        float chromeX = mx / chromeScale;
        float chromeY = my / chromeScale;
        // The shortcut bar gets the first chance at the click, in chrome units.
        if (shortcuts.click(chromeX, chromeY, button)) return;
        if (paneContains(mx, my)) {
            // A right click on the pane is consumed without any effect.
            if (button == 0) clickPane(mx, my);
            return;
        }
        HudElements.Entry selected = selectedEntry();
        // The selected entry's handle takes priority over hit testing, so a handle that overlaps
        // another element still resizes the selection.
        boolean handle = button == 0 && selected != null && handle(selected).contains(mx, my);
        HudElements.Entry entry = handle ? selected : elements.hit(mx, my);
        // A click on empty space clears the selection and the pane.
        if (entry == null) { select(null); return; }
        select(entry);
        // A right click only selects.
        if (button != 0) return;
        if (handle) {
            gesture = Gesture.RESIZE;
            startX = mx;
            startY = my;
            startScale = selection.scale().getFloat();
            // handleX picks the side away from the anchor: with anchor.x = 0 resizeX equals the
            // element width, with anchor.x = 1 it is minus the width, so dragging away from the
            // anchor always grows the element.
            resizeX = (handleX(selection.anchor()) - selection.anchor().x) * entry.bounds.width;
            resizeY = (handleY(selection.anchor()) - selection.anchor().y) * entry.bounds.height;
        } else {
            gesture = Gesture.MOVE;
            move = new HudElements.Move(entry, mx, my);
        }
    }

    private void clickPane(float rawX, float rawY) {
        // Pane controls are hit tested in chrome units; updateGesture gets the raw values because
        // it divides them itself.
        float mx = rawX / chromeScale;
        float my = rawY / chromeScale;
        // Checked before selectedEntry(), so a hidden placement, which has no entry, can still be
        // shown again.
        if (visibilityButton().contains(mx, my)) {
            selection.setVisible(!selection.visible());
            save.run();
            return;
        }
        HudElements.Entry e = selectedEntry();
        if (e == null) return;
        for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
            if (anchorCell(anchor).contains(mx, my)) {
                // The entry's current screen bounds and the screen size are passed along with the
                // new anchor.
                selection.move(anchor, e.bounds, width, height);
                save.run();
                return;
            }
        }
        if (slider().contains(mx, my)) {
            gesture = Gesture.SLIDER;
            // Pressing on the slider sets the scale at once, before any drag.
            updateGesture(rawX, rawY);
        } else if (resetScaleButton().contains(mx, my)) {
            double before = selection.scale().getDouble();
            selection.scale().set((Double) selection.scale().defaultValue());
            // Saves only when the reset actually changed the value.
            if (before != selection.scale().getDouble()) save.run();
        } else if (resetButton().contains(mx, my)) {
            selection.resetPosition();
            save.run();
        }
    }

    void mouseReleased(float mx, float my, int button) {
        if (button != 0 || gesture == null) return;
        HudElements.Entry e = selectedEntry();
        updateGesture(mx, my);
        // After a real move the pane follows the element's new bounds.
        if (gesture == Gesture.MOVE && move.moved && e != null) positionPane(move.bounds);
        finishGesture();
    }

    void mouseScrolled(float mx, float my, int delta) {
        if (gesture != null || paneContains(mx, my) || shortcutAt(mx, my)) return;
        HudElements.Entry entry = elements.hit(mx, my);
        if (entry != null && HudElements.scrollScale(entry.placement, delta)) save.run();
    }

    boolean keyTyped(int key) {
        if (shortcuts.capturing()) {
            // While the bar is capturing a key, every key goes to it, along with gui.menuKey.
            shortcuts.key(key, gui.menuKey, false);
            return false;
        }
        // Escape
        if (key == 1) {
            // Escape ends the gesture, keeping whatever it has already changed.
            finishGesture();
            return true;
        }
        // H
        if (key == 35 && gesture == null) {
            selectNextHidden();
            return false;
        }
        HudElements.Entry e = selectedEntry();
        // Nudging needs a visible selection and no running gesture.
        if (e == null || gesture != null) return false;
        // Arrow keys: left 203, right 205, up 200, down 208
        int dx = key == 203 ? -1 : key == 205 ? 1 : 0;
        int dy = key == 200 ? -1 : key == 208 ? 1 : 0;
        if (dx != 0 || dy != 0) {
            // Moves one pixel and keeps the box on screen; the cached entry bounds are updated so
            // repeated nudges before the next render add up.
            HudLayout.Bounds b = e.bounds.at(e.bounds.x + dx, e.bounds.y + dy).onScreen(width, height);
            selection.move(selection.anchor(), b, width, height);
            e.bounds = b;
            save.run();
        }
        return false;
    }

    private void selectNextHidden() {
        List<HudPlacement> hidden = new ArrayList<>();
        for (Module module : modules.getModules()) {
            if (module instanceof HudOverlayModule) {
                for (HudPlacement placement : ((HudOverlayModule) module).placements()) {
                    if (!placement.visible()) hidden.add(placement);
                }
            }
        }
        // Cycles through hidden placements: indexOf gives -1 when the selection is not among them,
        // so the cycle starts at 0; with 3 hidden and the selection at index 2 it wraps to (2 + 1)
        // % 3 = 0.
        if (!hidden.isEmpty()) selectHidden(hidden.get((hidden.indexOf(selection) + 1) % hidden.size()));
    }

    private void selectHidden(HudPlacement placement) {
        selection = placement;
        // A hidden placement has no bounds to sit beside, so the pane is centred on screen, never
        // at negative coordinates.
        pane = new HudLayout.Bounds(Math.max(0, (width / chromeScale - PANE_W) / 2),
                Math.max(0, (height / chromeScale - PANE_H) / 2), PANE_W, PANE_H);
    }

    private void updateGesture(float mx, float my) {
        if (gesture == null) return;
        switch (gesture) {
            case MOVE:
                move.update(elements, mx, my, width, height, HudElements.snapDisabled());
                break;
            case RESIZE: {
                // The drag is projected onto the handle vector: with resizeX = 100, resizeY = 0
                // and the cursor moved +50 in x, factor is 0.5 and the scale becomes startScale ×
                // 1.5. A zero-size element gives a zero denominator and is skipped.
                float denominator = resizeX * resizeX + resizeY * resizeY;
                if (denominator == 0) return;
                float factor = ((mx - startX) * resizeX + (my - startY) * resizeY) / denominator;
                selection.scale().set(Double.valueOf(startScale * (1 + factor)));
                break;
            }
            case SLIDER: {
                HudLayout.Bounds s = slider();
                // The cursor's chrome x is turned into a 0..1 fraction of the slider width and
                // clamped at both ends.
                selection.scale().setFraction(Math.max(0, Math.min(1,
                        (mx / chromeScale - s.x) / s.width)));
                break;
            }
        }
    }

    private void finishGesture() {
        if (gesture == null) return;
        // RESIZE and SLIDER always count as a change; MOVE only when the element really moved.
        boolean changed = gesture != Gesture.MOVE || move.moved;
        gesture = null;
        move = null;
        if (changed) save.run();
    }

    /**
     * Any earlier pane is dropped, and a new one is placed only when there is an entry to sit
     * beside.
     */
    private void select(HudElements.Entry entry) {
        selection = entry == null ? null : entry.placement;
        pane = null;
        if (entry != null) positionPane(entry.bounds);
    }

    private void positionPane(HudLayout.Bounds c) {
        HudLayout.Bounds b = new HudLayout.Bounds(c.x / chromeScale, c.y / chromeScale,
                c.width / chromeScale, c.height / chromeScale);
        int screenWidth = (int) (width / chromeScale);
        int screenHeight = (int) (height / chromeScale);
        float x = b.x + b.width + 14;
        float y = b.y;
        // Prefers 14 units right of the element, then 14 units left: on a 400-unit-wide screen an
        // element at x 300 and 50 wide would end at 540, so the pane goes to 300 - 176 - 14 = 110.
        if (x + PANE_W > screenWidth) x = b.x - PANE_W - 14;
        if (x < 0) {
            // With no room on either side the pane is centred horizontally and goes above the
            // element if 210 units fit there, otherwise below it.
            x = b.x + (b.width - PANE_W) / 2;
            y = b.y >= PANE_H + 14 ? b.y - PANE_H - 14 : b.y + b.height + 14;
        }
        // The height limit leaves 48 units free at the bottom, but never less than the full pane
        // height.
        pane = new HudLayout.Bounds(Math.round(x), Math.round(y), PANE_W, PANE_H)
                .onScreen(screenWidth, Math.max(PANE_H, screenHeight - 48));
    }

    private boolean paneContains(float x, float y) {
        float chromeY = y / chromeScale;
        // The pane counts only when it is drawn, so it is ignored during MOVE and RESIZE.
        return pane != null && (gesture == null || gesture == Gesture.SLIDER)
                && pane.contains(x / chromeScale, chromeY) && chromeY < pane.y + paneHeight();
    }

    private boolean shortcutAt(float x, float y) {
        return shortcuts.contains(x / chromeScale, y / chromeScale);
    }

    private float paneHeight() { return selection.visible() ? pane.height : 36 + 33; }

    private HudLayout.Bounds anchorCell(HudLayout.Anchor anchor) {
        return new HudLayout.Bounds(pane.x + 38 + anchor.x * 2 * DOT_SPACING, pane.y + 36 + anchor.y * 52, 29, 21);
    }

    private HudLayout.Bounds slider() { return new HudLayout.Bounds(pane.x + 13, pane.y + 133, 150, 19); }

    private HudLayout.Bounds resetButton() { return new HudLayout.Bounds(pane.x + 11, pane.y + 160, 99, 25); }

    private HudLayout.Bounds resetScaleButton() { return new HudLayout.Bounds(pane.x + 83, pane.y + 113, 82, 18); }

    private HudLayout.Bounds visibilityButton() {
        return selection.visible()
                ? new HudLayout.Bounds(pane.x + 116, pane.y + 160, 49, 25)
                : new HudLayout.Bounds(pane.x + 11, pane.y + 33, 154, 25);
    }

    private HudLayout.Bounds handle(HudElements.Entry e) {
        HudLayout.Bounds b = e.bounds;
        HudLayout.Anchor anchor = e.placement.anchor();
        // The handle is 10 chrome units square and is placed on the corner away from the anchor,
        // kept on screen.
        float size = HANDLE_SIZE * chromeScale;
        return new HudLayout.Bounds(b.x + b.width * handleX(anchor) - size / 2,
                b.y + b.height * handleY(anchor) - size / 2, size, size).onScreen(width, height);
    }

    /**
     * The handle sits on the right edge unless the anchor is on the right (x = 1), and then on the
     * left; handleY works the same way for top and bottom.
     */
    private static float handleX(HudLayout.Anchor anchor) { return anchor.x == 1 ? 0 : 1; }

    private static float handleY(HudLayout.Anchor anchor) { return anchor.y == 1 ? 0 : 1; }

    private HudElements.Entry selectedEntry() { return elements.find(selection); }

    private enum Gesture { MOVE, RESIZE, SLIDER }
}

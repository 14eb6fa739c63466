/*
 * Lets the user drag HUD elements and scale them with the scroll wheel outside the full editor,
 * with an outline and a name label on the element under the cursor. render recollects element
 * bounds every frame. mouseClicked starts a HudElements.Move on the entry that was hit, render and
 * mouseReleased feed it the cursor position, and finishDrag ends it, calling save only when the
 * move reports real motion. The width and height from the last render or click are kept so that
 * release and scroll events, which get no screen size, can use them.
 */
package neutron.core.ui.clickgui;

import neutron.core.module.ModuleManager;
import neutron.core.module.config.Config;
import neutron.core.portable.hudedit.HudSelectionPaint;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

public final class HudDragLayer {
    private final ModuleManager modules;
    private final Config.GuiState gui;
    private final HudElements elements = new HudElements();
    private final Runnable save;
    /**
     * Non-null only during a drag; isDragging() is just this test.
     */
    private HudElements.Move move;
    private int width;
    private int height;

    public HudDragLayer(ModuleManager modules, Config.GuiState gui, Runnable save) {
        this.modules = modules;
        this.gui = gui;
        this.save = save;
    }

    public void render(Renderer r, AnimState anims, float mx, float my, int width, int height, float opacity) {
        this.width = width;
        this.height = height;
        elements.collect(modules, null, width, height);
        // While dragging, the highlight follows the dragged placement rather than the cursor, so
        // the outline stays on the element even if the cursor gets ahead of it.
        HudElements.Entry hovered = move == null ? elements.hit(mx, my) : elements.find(move.placement);
        if (move != null) {
            // The dragged placement is no longer among the collected entries, so the drag cannot
            // continue and is ended.
            if (hovered == null) { finishDrag(); return; }
            move.update(elements, mx, my, width, height, HudElements.snapDisabled());
            move.drawGuides(r, width, height, opacity);
        }
        if (hovered == null) return;
        HudLayout.Bounds b = hovered.bounds;
        boolean classic = gui.style.isClassic();
        // Full strength in classic style or during a drag; otherwise the outline is drawn at 0.55
        // of the opacity.
        float emphasis = classic || isDragging() ? 1 : 0.55f;
        int accent = Theme.alpha(r.theme.accent(), opacity * emphasis);
        UiFrame ui = new UiFrame(new MenuCanvas(r), width, height);
        HudSelectionPaint.outline(ui, b.x, b.y, b.width, b.height, isDragging(), accent);
        if (classic) {
            HudEditor.drawTooltip(r, hovered.placement.name, mx, my, width, height, opacity);
        } else if (isDragging()) {
            // The label goes 26 px above the box when there is room, otherwise 3 px below it: with
            // b.y = 10 it lands at 10 + height + 3.
            float labelY = b.y >= 26 ? b.y - 26 : b.y + b.height + 3;
            HudSelectionPaint.tooltip(ui, hovered.placement.name, b.x, labelY, 4, opacity);
        }
    }

    public boolean mouseClicked(float mx, float my, int button, int width, int height) {
        // Only the primary button starts a drag, and a second press during a drag is ignored.
        if (button != 0 || isDragging()) return false;
        this.width = width;
        this.height = height;
        elements.collect(modules, null, width, height);
        HudElements.Entry entry = elements.hit(mx, my);
        if (entry == null) return false;
        move = new HudElements.Move(entry, mx, my);
        return true;
    }

    public void mouseReleased(float mx, float my, int button) {
        if (button != 0 || !isDragging()) return;
        // The last cursor position is applied only if the placement is still visible; the drag
        // ends either way.
        if (move.placement.visible()) {
            move.update(elements, mx, my, width, height, HudElements.snapDisabled());
        }
        finishDrag();
    }

    void finishDrag() {
        if (move == null) return;
        // Read before clearing the field, which finishDrag needs for the save decision.
        boolean changed = move.moved;
        move = null;
        if (changed) save.run();
    }

    public boolean mouseScrolled(float mx, float my, int delta) {
        if (isDragging() || delta == 0) return false;
        // Uses the size cached by the last render or click; it stays 0 until one of them has run.
        elements.collect(modules, null, width, height);
        HudElements.Entry entry = elements.hit(mx, my);
        if (entry == null) return false;
        // scrollScale reports whether the scale changed, so save runs only then, but the event is
        // consumed whenever the cursor is over an element.
        if (HudElements.scrollScale(entry.placement, delta)) save.run();
        return true;
    }

    public boolean isDragging() {
        return move != null;
    }
}

/*
 * Draws the wardrobe tab and registers its click handlers. The layout is a row of slot tabs, a
 * grid of item cards for the selected slot, clear and cape-style buttons, a tint palette, optional
 * local-import controls and a player preview. The preview sits beside the grid when the width is
 * at least 530, and above it otherwise. Handlers are closures given to gui.clippedHit, so they
 * read slot and the text fields when the click happens, not when they were drawn. height() repeats
 * the geometry of draw, so both must change together or the scroll range will not match. The
 * preview is created on first draw and dropped by release; where the wardrobe draws through the
 * adapter's WardrobePreview (the modern releases, CosmeticsModule.canvasPreview), none is made.
 */
package neutron.core.ui.clickgui;

import java.io.IOException;
import java.util.Locale;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.PlayerPreview;
import neutron.core.cosmetics.Slot;
import neutron.core.cosmetics.WardrobePalette;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.menu.WardrobeLayout;
import neutron.core.portable.menu.WardrobeSurface;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

/**
 * The ClickGUI tab over {@link PlayerPreview} and {@link CosmeticsModule}. Selecting an item equips
 * it immediately, and the outfit can also be toggled from this pane.
 *
 * @implNote Mutable GUI-thread state; {@link #release()} frees the retained preview renderer.
 */
final class WardrobeView {
    private static final Slot[] SLOTS = Slot.values();
    private static final int GAP = 8;
    /**
     * Preview height in the side-by-side layout. The stacked layout uses 100 less.
     */
    private static final int PREVIEW_H = 300;
    /**
     * Offset from the top of the controls to the local status line: 94 to the local rows plus 188
     * to the message. LOCAL_STATUS_SPACE reserves room for that line.
     */
    private static final int LOCAL_STATUS_Y = 282;
    private static final int LOCAL_STATUS_SPACE = 20;
    /**
     * Extra height for the cape-only rows of the local controls. It matches the 80 px that draw
     * adds to localY for capes.
     */
    private static final int CAPE_LOCAL_EXTRA = 80;

    private Slot slot = Slot.CAPE;
    /**
     * Kept in step with slot by selectSlot, because the grid, height() and the click handlers all
     * read it.
     */
    private String[] items = Catalog.ids(slot);
    private PlayerPreview preview;
    private LocalCosmeticStore local;
    private final StringSetting obj = new StringSetting("OBJ path", "", 4096);
    private final StringSetting png = new StringSetting("PNG path", "", 4096);
    private final StringSetting directory = new StringSetting("Export directory", "", 4096);
    /**
     * Status text shown under the local controls. It is replaced by each local action's handler.
     */
    private String message = "";

    /** Supplies the local cosmetic store to this view and, if one exists, to its preview. */
    void localCosmetics(LocalCosmeticStore store) {
        local = store;
        // A preview created later gets the store in draw, so the order of calls does not matter.
        if (preview != null) preview.localCosmetics(store);
    }

    /** Releases the preview renderer; the next draw creates a new one. */
    void release() {
        if (preview != null) {
            preview.release();
            preview = null;
        }
    }

    /** Number of category tab columns for the given width. */
    private static int tabColumns(float width, int count) {
        return WardrobeLayout.columns(width, 77, count);
    }

    /** Switches the shown slot and reloads its item ids. */
    private void selectSlot(Slot selected) {
        slot = selected;
        // The grid and height() change with the new item count.
        items = Catalog.ids(slot);
    }

    /** Width of the item grid within the given content width. */
    private static float gridWidth(float width) {
        return WardrobeLayout.gridWidth(width);
    }

    private static int cardColumns(float width) {
        return WardrobeLayout.columns(width, 110, 2);
    }

    private static int rows(int count, int columns) {
        return WardrobeLayout.rows(count, columns);
    }

    /** The item grid plus the controls below it, including local-import and cape-only controls. */
    private float gridHeight(float w) {
        // Each card row takes 84 px, a 76 px card plus GAP. Without a local store, 92 px covers
        // the 30 px buttons, the tint row at 45 and the 18 px palette at 68. With a store the
        // local controls are added: 282 + 20, plus 80 for capes, which is 382 px below the grid.
        return rows(items.length, cardColumns(w))
                * 84
                + (local == null
                        ? 92
                        : LOCAL_STATUS_Y
                                + LOCAL_STATUS_SPACE
                                + (slot == Slot.CAPE ? CAPE_LOCAL_EXTRA : 0));
    }

    float height(float width) {
        // Tab rows take 36 px each, a 28 px button plus GAP, followed by GAP before the content.
        float tabs = rows(SLOTS.length, tabColumns(width, SLOTS.length)) * 36 + GAP;
        float grid = gridHeight(gridWidth(width));
        // Must use the same 530 threshold as draw. When the panels are side by side, the taller of
        // grid and preview wins. When stacked, the 200 px preview and a GAP sit above the grid, so
        // 400 px of grid needs 608 px.
        return tabs
                + (width >= 530
                        ? Math.max(grid, PREVIEW_H)
                        : grid + GAP + (PREVIEW_H - 100));
    }

    void draw(
            ClickGui gui,
            Renderer r,
            AnimState anims,
            CosmeticsModule module,
            float x,
            float y,
            float width,
            float visibleTop,
            float visibleBottom,
            float mx,
            float my,
            float e) {
        // Created again after release, and given the current local store.
        if (preview == null && module.canvasPreview() == null) {
            preview = new PlayerPreview();
            preview.localCosmetics(local);
        }
        MenuCanvas canvas = new MenuCanvas(r);
        MenuStyle style = gui.gui.style;
        // Category tabs above, items and actions below.
        int tabs = tabColumns(width, SLOTS.length);
        // Columns share the width after the gaps are taken out. For example, 400 px across 4
        // columns gives (400 - 24) / 4 = 94 px per tab.
        float tabW = (width - GAP * (tabs - 1)) / tabs;
        for (int i = 0; i < SLOTS.length; i++) {
            Slot category = SLOTS[i];
            float tx = x + i % tabs * (tabW + GAP), ty = y + i / tabs * 36;
            gui.presetButton(
                    r,
                    anims,
                    "wardrobe:" + category,
                    title(category.name()),
                    tx,
                    ty,
                    tabW,
                    28,
                    mx,
                    my,
                    category == slot,
                    e);
            gui.clippedHit(tx, ty, tabW, 28, () -> {
                selectSlot(category);
                // The new slot's grid has a different height, so the scroll position is reset to
                // the top.
                gui.wardrobeScroll(0F);
            }, null);
        }
        // Same tab height that height() adds, so content starts where the scroll range expects it.
        float top = y + rows(SLOTS.length, tabs) * 36 + GAP;
        float gridW = gridWidth(width);
        boolean beside = width >= 530;
        float previewHeight = beside ? PREVIEW_H : PREVIEW_H - 100;
        // In the stacked layout the preview sits above the item grid.
        float gridTop = beside ? top : top + previewHeight + GAP;
        drawItems(gui, r, module, x, gridTop, gridW, visibleTop, visibleBottom, mx, my, e);
        // Controls begin right after the last card row, matching the 84 px per row in gridHeight.
        float controlsY = gridTop + rows(items.length, cardColumns(gridW)) * 84;
        gui.presetButton(
                r,
                anims,
                "clearSlot",
                "Clear " + title(slot.name()),
                x,
                controlsY,
                112,
                30,
                mx,
                my,
                false,
                e);
        // Equipping "none" empties the current slot.
        gui.clippedHit(x, controlsY, 112, 30, () -> module.equip(slot, "none"), null);
        if (slot == Slot.CAPE) {
            // Clicking cycles the cape style setting.
            ModeSetting mode = (ModeSetting) module.getSetting("Cape Style");
            gui.presetButton(
                    r,
                    anims,
                    "capeStyle",
                    "Cape: " + mode.get(),
                    x + 120,
                    controlsY,
                    124,
                    30,
                    mx,
                    my,
                    false,
                    e);
            gui.clippedHit(
                    x + 120,
                    controlsY,
                    124,
                    30,
                    () -> mode.cycle(1),
                    null);
        }
        // Tint swatch and palette band; clicking the band picks the colour.
        ColorSetting tint = (ColorSetting) module.getSetting("Color");
        r.text(r.label, "Tint", x, controlsY + 45, Theme.fade(0xFFFFFFFF, e));
        r.rounded(x + 33, controlsY + 46, 18, 14, 4, Theme.fade(tint.get(), e));
        float paletteY = controlsY + 68;
        WardrobePalette.draw(r::rect, x, paletteY, gridW, 18);
        // The hit value is turned into a colour by WardrobePalette.pick and stored in the Color
        // setting.
        gui.paletteHit(x, paletteY, gridW, 18, f -> tint.set(WardrobePalette.pick(f)));
        if (local != null) {
            // Local controls begin 94 px below the buttons, after the palette ends at 86.
            float localY = controlsY + 94;
            if (slot == Slot.CAPE) {
                gui.presetButton(
                        r,
                        anims,
                        "persistentCape",
                        "Local cape: "
                                + (local.capeChoice() == null ? "None" : local.capeChoice()),
                        x,
                        localY,
                        gridW,
                        28,
                        mx,
                        my,
                        local.capeChoice() != null,
                        e);
                // Errors from the store become status text instead of leaving the click handler.
                gui.clippedHit(x, localY, gridW, 28, () -> {
                    try {
                        local.nextCape();
                        message = "Local cape selected";
                    } catch (Exception ex) {
                        message = "Cape failed: " + ex.getMessage();
                    }
                }, null);
                // Two buttons share the row with one GAP between them.
                float half = (gridW - GAP) / 2;
                gui.presetButton(
                        r, anims, "reloadCapes", "Reload capes", x, localY + 36, half, 28, mx, my, false, e);
                gui.clippedHit(x, localY + 36, half, 28, () -> {
                    try {
                        local.reloadCape();
                        local.capeFiles();
                        message = "Capes reloaded";
                    } catch (Exception ex) {
                        message = "Reload failed: " + ex.getMessage();
                    }
                }, null);
                gui.presetButton(
                        r,
                        anims,
                        "openCapes",
                        "Open cape folder",
                        x + half + GAP,
                        localY + 36,
                        half,
                        28,
                        mx,
                        my,
                        false,
                        e);
                gui.clippedHit(x + half + GAP, localY + 36, half, 28, () -> {
                    try {
                        local.openCapeDirectory();
                    } catch (Exception ex) {
                        message = "Open failed: " + ex.getMessage();
                    }
                }, null);
                // The cape rows use 64 px plus a margin. CAPE_LOCAL_EXTRA reserves the same 80 px
                // in gridHeight.
                localY += 80;
            }
            r.text(r.label, "Local PNG path", x, localY, Theme.fade(0xFFFFFFFF, e));
            gui.drawTextInput(r, png, x, localY + 18, gridW, e);
            r.text(
                    r.label, "Local OBJ path (except cape)", x, localY + 52, Theme.fade(0xFFFFFFFF, e));
            gui.drawTextInput(r, obj, x, localY + 70, gridW, e);
            r.text(r.label, "Template export directory", x, localY + 104, Theme.fade(0xFFFFFFFF, e));
            gui.drawTextInput(r, directory, x, localY + 122, gridW, e);
            // Three buttons share the row with two gaps. A 316 px grid gives (316 - 16) / 3 = 100
            // px each.
            float bw = (gridW - 2 * GAP) / 3;
            gui.presetButton(
                    r, anims, "localLoad", "Load", x, localY + 157, bw, 28, mx, my, false, e);
            gui.clippedHit(x, localY + 157, bw, 28, () -> {
                try {
                    // Reads the current text of both path fields at click time. Only the listed
                    // exception types are turned into status text.
                    WardrobeSurface.loadLocal(local, slot, obj.get(), png.get());
                    message = "Loaded for this session";
                } catch (IOException | IllegalArgumentException | SecurityException ex) {
                    message = "Load failed: " + ex.getMessage();
                }
            }, null);
            gui.presetButton(
                    r,
                    anims,
                    "localClear",
                    "Clear",
                    x + bw + GAP,
                    localY + 157,
                    bw,
                    28,
                    mx,
                    my,
                    false,
                    e);
            gui.clippedHit(x + bw + GAP, localY + 157, bw, 28, () -> {
                if (local != null) local.clear(slot);
                message = "Cleared";
            }, null);
            gui.presetButton(
                    r,
                    anims,
                    "localExport",
                    "Export",
                    x + 2 * (bw + GAP),
                    localY + 157,
                    bw,
                    28,
                    mx,
                    my,
                    false,
                    e);
            gui.clippedHit(x + 2 * (bw + GAP), localY + 157, bw, 28, () -> {
                try {
                    WardrobeSurface.exportLocal(slot, directory.get());
                    message = "Template exported";
                } catch (IOException | IllegalArgumentException | SecurityException ex) {
                    message = "Export failed: " + ex.getMessage();
                }
            }, null);
            // Trimmed with an ellipsis so a long error message stays inside the grid width.
            r.text(r.label, r.label.ellipsis(message, gridW), x, localY + 188, Theme.fade(0xFFFFFFFF, e));
        }
        // Side by side, the preview starts two gaps to the right of the grid and takes the rest of
        // the width. When stacked, it spans the full width at the top.
        float px = beside ? x + gridW + GAP * 2 : x;
        // Side by side, the panel is held at the visible top, so it stays in view while the grid
        // scrolls under it.
        float py = beside ? Math.max(top, visibleTop) : top;
        float pw = beside ? width - gridW - GAP * 2 : width;
        // The preview is drawn last, so returning here skips only the panel when it is fully
        // outside the visible range.
        if (py >= visibleBottom || py + previewHeight <= visibleTop) return;
        // The classic style uses its own tile radius for the preview panel.
        float radius = style.isClassic() ? style.tileRadius.getFloat() : 10F;
        WardrobeLayout.previewPanel(
                canvas,
                px,
                py,
                pw,
                previewHeight,
                radius,
                style.tile.argb(),
                style.border.argb(),
                e);
        r.text(r.semibold, "Outfit", px + 14, py + 10, Theme.fade(0xFFFFFFFF, e));
        float toggleX = px + pw - 91;
        gui.presetButton(
                r,
                anims,
                "outfitEnabled",
                module.isEnabled() ? "Enabled" : "Disabled",
                toggleX,
                py + 6,
                82,
                28,
                mx,
                my,
                module.isEnabled(),
                e);
        gui.clippedHit(toggleX, py + 6, 82, 28, module::toggle, null);
        // The drag area and the scissor both start below the 36 px header, so the toggle button
        // stays clickable.
        gui.previewDragArea(px, py + 36, pw, previewHeight - 40);
        r.pushScissor(px, py + 36, pw, previewHeight - 40);
        // finally pops the scissor even if drawing the model throws, so later drawing is not
        // clipped.
        try {
            if (module.canvasPreview() != null) module.canvasPreview().draw(canvas, module, px + pw / 2F,
                    py + previewHeight / 2F + 15, Math.min((previewHeight - 38F) / 43F, pw / 44F), gui.gui.wardrobeYaw);
            else preview.draw(
                    module,
                    px + pw / 2F,
                    py + previewHeight / 2F + 15,
                    Math.min((previewHeight - 38F) / 43F, pw / 44F),
                    gui.gui.wardrobeYaw);
        } finally {
            r.popScissor();
        }
        WardrobeLayout.rotationHint(canvas, px, py, pw, previewHeight, e);
    }

    /**
     * Draws the item cards, skipping those outside the visible range and clipping each item preview
     * to its own card.
     */
    private void drawItems(
            ClickGui gui,
            Renderer r,
            CosmeticsModule module,
            float x,
            float y,
            float width,
            float visibleTop,
            float visibleBottom,
            float mx,
            float my,
            float e) {
        MenuStyle style = gui.gui.style;
        boolean classic = style.isClassic();
        float radius = classic ? style.tileRadius.getFloat() : 6F;
        int border = classic ? style.border.argb() : 0x14FFFFFF;
        int cols = cardColumns(width);
        // Card width after gaps. Rows are spaced 84 px, with 76 px cards.
        float w = (width - GAP * (cols - 1)) / cols;
        MenuCanvas canvas = new MenuCanvas(r);
        for (int i = 0; i < items.length; i++) {
            String id = items[i];
            float left = x + i % cols * (w + GAP), top = y + i / cols * 84;
            // Cards fully outside the visible range are neither drawn nor made clickable.
            if (top >= visibleBottom || top + 76 <= visibleTop) continue;
            boolean equipped = id.equals(module.item(slot));
            // Half-open bounds, so a pointer on the shared edge of two cards hovers only one.
            boolean hover = mx >= left && mx < left + w && my >= top && my < top + 76;
            int fill = classic ? style.tile.argb() : hover ? 0x0AFFFFFF : 0xFF202020;
            WardrobeLayout.card(
                    canvas,
                    left,
                    top,
                    w,
                    76,
                    radius,
                    fill,
                    classic && hover ? 0x0AFFFFFF : 0,
                    equipped ? r.theme.accent() : border,
                    equipped ? 2 : 1,
                    e);
            // The item preview is clipped to the top 50 px of its card, inset by 3 px, so it
            // cannot overlap the label or its neighbours.
            r.pushScissor(left + 3, top + 3, w - 6, 50);
            try {
                if (module.canvasPreview() != null) module.canvasPreview().item(canvas, slot, id, module, left + w / 2F, top + 27, 2.5F, 20);
                else preview.item(slot, id, module, left + w / 2F, top + 27, 2.5F, 20);
            } finally {
                r.popScissor();
            }
            String referenceLabel = Catalog.label(id);
            // The custom item shows its file name. Other ids use the catalog label, or the
            // title-cased id when the catalog has none.
            String label = "custom".equals(id)
                    ? "Custom · " + module.customFile()
                    : referenceLabel == null ? title(id) : referenceLabel;
            r.textCentered(
                    r.label,
                    r.label.ellipsis(label, w - 12),
                    left,
                    top + 76 - 26,
                    w,
                    23,
                    Theme.fade(equipped ? r.theme.accent() : 0xFFFFFFFF, e));
            if (equipped)
                WardrobeLayout.equipped(canvas, left + w - 6, top + 6, r.theme.accent(), e);
            gui.clippedHit(left, top, w, 76, () -> module.equip(slot, id), null);
        }
    }

    private static String title(String id) {
        // Upper-cases the first char and lower-cases the rest, so "CAPE" becomes "Cape".
        return id.substring(0, 1).toUpperCase(Locale.ROOT)
                + id.substring(1).toLowerCase(Locale.ROOT);
    }
}

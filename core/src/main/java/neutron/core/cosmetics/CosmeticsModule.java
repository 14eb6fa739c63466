/*
 * The wardrobe module. It keeps the item equipped in each slot and the appearance options as
 * settings, so the config stores them, and configures the local wearer's frame from them. While a
 * sharer is set (the badges module), every change sends the outfit it would show others: each
 * equipped slot's item and the appearance keys OutfitAppearance reads, or nothing while disabled.
 * It also holds the data directory the custom cape is read from, the preview skin source, the
 * store of imported cosmetics, and the runtime it asks on each tick to drop wearer state once the
 * local player is gone.
 */
package neutron.core.cosmetics;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.spi.port.PlayerWearables;

/** Equipped cosmetics and their appearance. */
public final class CosmeticsModule extends Module {
    private static final String RIGID = "Rigid", WAVY = "Wavy";

    private final Map<Slot, ModeSetting> items = new EnumMap<Slot, ModeSetting>(Slot.class);
    private final ModeSetting capeStyle =
            register(new ModeSetting("Cape Style", new String[] {RIGID, WAVY}, RIGID));
    private final ColorSetting color = register(new ColorSetting("Color", WardrobePalette.pick(0.0f)));
    private final BoolSetting shieldOnBack = register(new BoolSetting("Shield On Back", true));
    private final BoolSetting preferNeutron = register(new BoolSetting("Prefer Neutron Cape", true));
    private final StringSetting customFile = register(new StringSetting("Custom Cape File", "cape.png", 255));
    private File dataDirectory;
    private CosmeticsRuntime runtime;
    /** The adapter's wearables on the modern releases, ticked with the module; else null. */
    private PlayerWearables wearables;
    /** The adapter's wardrobe preview on the modern releases, which the wardrobe draws through; else null. */
    private WardrobeCanvasPreview canvasPreview;
    private PreviewSkin.Source previewSkins = () -> null;
    /** The player's imported cosmetics, which the modern releases' wearables and preview draw; else null. */
    private LocalCosmeticStore localCosmetics;
    private Consumer<Map<String, String>> sharer;

    public CosmeticsModule(GameAccess game) {
        super(game, "Cosmetics", "Capes, wings, hats, pets and shields from the wardrobe.", Category.PLAYER);
        for (Slot slot : Slot.values()) {
            String[] ids = Catalog.ids(slot);
            String[] modes = new String[ids.length + 1];
            modes[0] = "none";
            System.arraycopy(ids, 0, modes, 1, ids.length);
            String title = slot.name().charAt(0) + slot.key.substring(1);
            items.put(slot, register(new ModeSetting(title, modes, "none")));
        }
        for (ModeSetting item : items.values()) item.onChange(this::share);
        capeStyle.onChange(this::share);
        color.onChange(this::share);
        shieldOnBack.onChange(this::share);
    }

    /** The id equipped in slot; "none" when empty. */
    public String item(Slot slot) {
        return items.get(slot).get();
    }

    public void equip(Slot slot, String id) {
        items.get(slot).set(id);
    }

    /** Applies the wardrobe's appearance to the local wearer's frame. */
    void configure(Frame frame) {
        frame.color = color.get() & 0xFFFFFF;
        frame.wavy = WAVY.equals(capeStyle.get());
        frame.shieldOnBack = shieldOnBack.isOn();
    }

    /** The custom cape's file name in the data directory. */
    public String customFile() {
        return customFile.get();
    }

    /** Whether the wardrobe cape is drawn over a cape the player already has. */
    boolean preferNeutron() {
        return preferNeutron.isOn();
    }

    File dataDirectory() {
        return dataDirectory;
    }

    void setDataDirectory(File directory) {
        dataDirectory = directory;
    }

    void bindRuntime(CosmeticsRuntime runtime) {
        this.runtime = runtime;
    }

    void bindWearables(PlayerWearables wearables) {
        this.wearables = wearables;
    }

    void previewThrough(WardrobeCanvasPreview preview) {
        canvasPreview = preview;
    }

    public WardrobeCanvasPreview canvasPreview() {
        return canvasPreview;
    }

    public void localCosmetics(LocalCosmeticStore store) {
        localCosmetics = store;
    }

    LocalCosmeticStore localCosmetics() {
        return localCosmetics;
    }

    void previewSkins(PreviewSkin.Source source) {
        previewSkins = source;
    }

    /** The local player's skin for the preview, or null. */
    PreviewSkin previewSkin() {
        return previewSkins.get();
    }

    /** Sends the outfit to sharer now and on every change; null stops sharing. */
    void shareWith(Consumer<Map<String, String>> sharer) {
        this.sharer = sharer;
        share();
    }

    private void share() {
        if (sharer != null) sharer.accept(outfit());
    }

    /** Equipped slots by key plus the appearance keys; empty while disabled. */
    Map<String, String> outfit() {
        if (!isEnabled()) return Collections.emptyMap();
        Map<String, String> outfit = new LinkedHashMap<String, String>();
        for (Slot slot : Slot.values()) {
            String id = item(slot);
            if (!"none".equals(id)) outfit.put(slot.key, id);
        }
        outfit.put(OutfitAppearance.TINT, String.format(Locale.ROOT, "%06x", color.get() & 0xFFFFFF));
        outfit.put(OutfitAppearance.CAPE_STYLE,
                WAVY.equals(capeStyle.get()) ? OutfitAppearance.WAVY : OutfitAppearance.RIGID);
        outfit.put(OutfitAppearance.SHIELD_BACK, String.valueOf(shieldOnBack.isOn()));
        return outfit;
    }

    @Override
    protected void onEnable() {
        share();
    }

    @Override
    protected void onDisable() {
        share();
    }

    @Override
    public void onTick() {
        if (runtime != null) runtime.checkLocalPlayer(game != null && game.isInWorld());
        if (wearables != null) wearables.tick();
    }
}

/*
 * Shows the resource pack on top of the player's selection: its pack.png icon and its name. The
 * selection is read from the resourcePacks entry of options.txt in the game directory that the
 * game's resource-pack access names, whose last
 * pack overrides the others; the file is read again whenever it changes. The icon comes from the
 * pack's zip or folder and is uploaded by PackIcon on the next draw. Registered only where the game
 * hands out its resource-pack access.
 */
package neutron.core.module.mods.packdisplay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.config.Json;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Top resource pack's icon and name. */
public final class PackDisplayModule extends HudElement {
    private static final String NAME = "Pack Display";
    private static final float ICON = 16f, GAP = 4f;

    private final PackIcon icon = new PackIcon();
    /** options.txt modification time last read; 0 forces a read. */
    private long optionsRead;
    /** options.txt modification time last reported unreadable. */
    private long optionsFailed;
    /** Shown pack name, null without a pack; its image may be null. */
    private String pack;
    private BufferedImage image;
    /** Set when image changed, so the next draw drops the old texture. */
    private boolean reupload;

    private PackDisplayModule(GameAccess game) {
        super(game, NAME, "Shows the resource pack you are using.", Category.HUD,
                0, 90, HudLayout.Anchor.BOTTOM_LEFT, 8, 40, 0xFFFFFFFF);
    }

    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.packDisplay() != null) modules.register(new PackDisplayModule(game));
        else modules.reject(NAME, "Resource packs are unavailable");
    }

    @Override
    public void onTick() {
        RenderAccess.PackDisplay access = game.packDisplay();
        if (access == null) return;
        File directory = access.gameDirectory();
        File options = new File(directory, "options.txt");
        long modified = options.lastModified();
        if (modified == optionsRead) return;
        optionsRead = modified;
        String top = null;
        try {
            for (String line : Files.readAllLines(options.toPath(), StandardCharsets.UTF_8)) {
                if (!line.startsWith("resourcePacks:")) continue;
                List<?> packs = (List<?>) Json.parse(line.substring("resourcePacks:".length()));
                // The modern releases list a pack from the resourcepacks folder as file/<name>.
                top = packs.isEmpty() ? null : String.valueOf(packs.get(packs.size() - 1)).replaceFirst("^file/", "");
            }
        } catch (IOException | Json.ParseException | ClassCastException unreadable) {
            if (modified != optionsFailed)
                System.err.println("[Neutron] Pack Display could not read " + options + ": " + unreadable);
            optionsFailed = modified;
            optionsRead = 0;
            return;
        }
        if (top == null ? pack == null : top.equals(pack)) return;
        pack = top;
        image = top == null ? null : image(new File(new File(directory, "resourcepacks"), top));
        reupload = true;
    }

    /** The pack's pack.png from its zip or folder, or null. */
    private static BufferedImage image(File pack) {
        try {
            if (pack.isDirectory()) return ImageIO.read(new File(pack, "pack.png"));
            try (ZipFile zip = new ZipFile(pack)) {
                ZipEntry entry = zip.getEntry("pack.png");
                if (entry == null) return null;
                try (InputStream in = zip.getInputStream(entry)) {
                    return ImageIO.read(in);
                }
            }
        } catch (IOException unreadable) {
            return null;
        }
    }

    @Override
    protected void onDisable() {
        icon.clear();
        optionsRead = 0;
        pack = null;
        image = null;
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        if (reupload) {
            icon.clear();
            reupload = false;
        }
        if (pack == null) return;
        String name = pack.endsWith(".zip") ? pack.substring(0, pack.length() - 4) : pack;
        HudFont font = style.font(r, r.label);
        float textX = style.padX() + (image == null ? 0 : ICON + GAP);
        float width = boxWidth.getFloat();
        String text = font.ellipsis(name, width - textX - style.padX());
        float height = Math.max(ICON, font.drawHeight) + 2 * style.padY();
        placement.begin(screenWidth, screenHeight, width, height);
        try {
            plate(r, width, height);
            if (image != null) icon.draw(image, style.padX(), (height - ICON) / 2, ICON);
            label(r, font, text, textX, (height - font.drawHeight) / 2, color());
        } finally { placement.end(); }
    }
}

/*
 * Chooses the text family the menu and HUD draw with: "Neutron" keeps the bundled faces,
 * "Minecraft" uses the game's font, and any other entry is an installed system family. The UI
 * asks selectedFamily on every frame, so a change shows on the next one.
 */
package neutron.core.module.mods.font;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;

/** Text family selection for the client's UI. */
public final class FontModule extends Module {
    private static final String DEFAULT = "Neutron";

    private final ModeSetting family = register(new ModeSetting("Family", families(), DEFAULT));

    public FontModule(GameAccess game) {
        super(game, "Font", "Changes the font of the menu and HUD.", Category.MISC);
    }

    /** The chosen family while enabled, otherwise the bundled one. */
    public String selectedFamily() {
        return isEnabled() ? family.get() : DEFAULT;
    }

    /** The bundled and game fonts, then the installed families. */
    private static String[] families() {
        List<String> names = new ArrayList<>(Arrays.asList(DEFAULT, "Minecraft"));
        names.addAll(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        return names.toArray(new String[0]);
    }
}

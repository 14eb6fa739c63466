/*
 * Sends a chat message or command when its hotkey is pressed. Each of the slots pairs a key with
 * the text it sends; an unbound key or empty text does nothing. Registered only where the game
 * hands out a chat sender.
 */
package neutron.core.module.mods.autotexthotkey;

import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.StringSetting;

/** Chat text bound to keys. */
public final class AutoTextHotkeyModule extends Module {
    private static final String NAME = "Auto Text Hotkey";
    private static final int SLOTS = 5;

    private final KeybindSetting[] keys = new KeybindSetting[SLOTS];
    private final StringSetting[] texts = new StringSetting[SLOTS];

    private AutoTextHotkeyModule(GameAccess game) {
        super(game, NAME, "Sends chat messages or commands with a key press.", Category.MISC);
        for (int i = 0; i < SLOTS; i++) {
            keys[i] = register(new KeybindSetting("Hotkey " + (i + 1), 0, true));
            texts[i] = register(new StringSetting("Text " + (i + 1), "", 256));
        }
    }

    /** A null game registers it for the manifest; otherwise a chat sender is required. */
    public static void register(ModuleManager modules, GameAccess game) {
        if (game == null || game.chatSender() != null) modules.register(new AutoTextHotkeyModule(game));
        else modules.reject(NAME, "Chat sending is unavailable");
    }

    @Override
    public void onKeyPressed(int keyCode) {
        Consumer<String> chat = game.chatSender();
        if (chat == null) return;
        for (int i = 0; i < SLOTS; i++) {
            String text = texts[i].get().trim();
            if (keys[i].get() == keyCode && !text.isEmpty()) chat.accept(text);
        }
    }
}

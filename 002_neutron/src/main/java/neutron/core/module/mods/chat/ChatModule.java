/*
 * Chat: the chat drawn its way: scaled, with a longer history, a coloured and faded background,
 * messages sliding in, the text shadow on or off, a right click copying a message, and messages
 * containing the hidden text not shown. On the modern releases the ChatAccess port asks the
 * presentation built here for each value, and DisplayChatFilter takes the hidden-text test;
 * disabling withdraws both.
 */
package neutron.core.module.mods.chat;

import java.util.Locale;
import java.util.function.Predicate;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.ChatAccess;
import neutron.spi.port.DisplayChatFilter;

/** Chat presentation and filtering. */
public final class ChatModule extends Module {
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 2, 0.05, 1));
    private final BoolSetting longHistory = register(new BoolSetting("Long History", true));
    private final ColorSetting background = register(new ColorSetting("Background Color", 0xFF000000));
    private final NumberSetting opacity = register(new NumberSetting("Background Opacity", 0, 1, 0.05, 1));
    private final NumberSetting speed = register(new NumberSetting("Slide Speed", 0, 5, 1, 1));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final BoolSetting copy = register(new BoolSetting("Right Click Copies", true));
    private final StringSetting hidden = register(new StringSetting("Hide Messages Containing", "", 64));
    private final ChatAccess port;
    private final DisplayChatFilter filter;

    public ChatModule(GameAccess game, ChatAccess port, DisplayChatFilter filter) {
        super(game, "Chat", "Chat scale, history, background, animation and filtering.", Category.MISC);
        this.port = port;
        this.filter = filter;
        hidden.onChange(() -> { if (isEnabled() && filter != null) filter.filter(hiddenTest()); });
    }

    @Override protected void onEnable() {
        port.presentation(new Presentation());
        if (filter != null) filter.filter(hiddenTest());
    }

    @Override protected void onDisable() {
        port.presentation(null);
        if (filter != null) filter.filter(null);
    }

    /** Hides messages whose plain text contains the hidden text, ignoring case; null hides none. */
    Predicate<String> hiddenTest() {
        String text = hidden.get().trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return null;
        return message -> ChatPresentation.stripFormatting(message).toLowerCase(Locale.ROOT).contains(text);
    }

    /** Reads the settings each time the game asks, so a change shows at once. */
    final class Presentation implements ChatAccess.Presentation {
        @Override public double scale(double vanilla) { return vanilla * scale.getDouble(); }

        @Override public int limit(int vanilla) {
            return longHistory.isOn() ? ChatPresentation.HISTORY_LIMIT : vanilla;
        }

        @Override public float slide(long elapsedNanos) {
            // 0 turns the slide off; speed 1 slides in over 360 ms, 2 over 180 ms.
            int rate = (int) speed.getDouble();
            return rate <= 0 ? 0.0F : ChatPresentation.slide(elapsedNanos, rate);
        }

        @Override public int background(int vanilla) {
            return ChatPresentation.background(vanilla, background.argb(), opacity.getFloat());
        }

        @Override public boolean shadow(boolean vanilla) { return vanilla && shadow.isOn(); }

        @Override public boolean copy(int button, boolean press) { return copy.isOn() && button == 1 && press; }
    }
}

/*
 * Chat: the chat drawn its way: scaled, with a longer history, a coloured and faded background,
 * messages sliding in, the text shadow on or off, a right click copying a message, and messages
 * containing the hidden text not shown. On the modern releases the ChatAccess port asks the
 * presentation built here for each value, and DisplayChatFilter takes the hidden-text test;
 * disabling withdraws both. On 1.8.9 each chat GUI the game draws is mirrored by a ChatView whose
 * own GUI is drawn, scrolled and clicked instead (Bridge.chatView): its history outlasts the game's
 * 100 lines, repeated messages stack with a count, and lines can carry the time they arrived.
 */
package neutron.core.module.mods.chat;

import java.time.format.DateTimeFormatter;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import neutron.bridge.Bridge;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.ChatAccess;
import neutron.spi.port.DisplayChatFilter;

/** Chat presentation and filtering. */
public final class ChatModule extends Module {
    private final BoolSetting longHistory = register(new BoolSetting("Long History", true));
    private NumberSetting scale, opacity, speed, window;
    private ColorSetting background;
    private BoolSetting shadow, copy, compact, ignoreBlank, ignoreBreak, timestamps, twelveHour, seconds, amPm,
            brackets;
    private StringSetting hidden;
    private final ChatAccess port;
    private final DisplayChatFilter filter;
    /** 1.8.9: the game's chat GUIs, each with its view; null on the modern releases. */
    private final RenderAccess.Chat legacy;
    private final Map<Object, ChatView> views = new IdentityHashMap<>();
    /** Built again only when a timestamp setting changes, since the layout compares it by identity. */
    private DateTimeFormatter time;

    public ChatModule(GameAccess game, ChatAccess port, DisplayChatFilter filter) {
        this(game, port, filter, null);
    }

    private ChatModule(GameAccess game, ChatAccess port, DisplayChatFilter filter, RenderAccess.Chat legacy) {
        super(game, "Chat", "Chat scale, history, background, animation and filtering.", Category.MISC);
        this.port = port;
        this.filter = filter;
        this.legacy = legacy;
        if (port != null) {
            scale = register(new NumberSetting("Scale", 0.5, 2, 0.05, 1));
            background = register(new ColorSetting("Background Color", 0xFF000000));
            opacity = register(new NumberSetting("Background Opacity", 0, 1, 0.05, 1));
            speed = register(new NumberSetting("Slide Speed", 0, 5, 1, 1));
            shadow = register(new BoolSetting("Text Shadow", true));
            copy = register(new BoolSetting("Right Click Copies", true));
            hidden = register(new StringSetting("Hide Messages Containing", "", 64));
            hidden.onChange(() -> { if (isEnabled() && filter != null) filter.filter(hiddenTest()); });
            return;
        }
        compact = register(new BoolSetting("Stack Repeats", true));
        window = register(new NumberSetting("Stack Window Seconds", 0, 60, 1, 0));
        ignoreBlank = register(new BoolSetting("Keep Blank Lines Apart", true));
        ignoreBreak = register(new BoolSetting("Keep Separators Apart", true));
        timestamps = register(new BoolSetting("Timestamps", false));
        twelveHour = register(new BoolSetting("12 Hour Time", false));
        seconds = register(new BoolSetting("Seconds", false));
        amPm = register(new BoolSetting("AM/PM", false));
        brackets = register(new BoolSetting("Brackets", true));
        for (BoolSetting setting : new BoolSetting[] {timestamps, twelveHour, seconds, amPm}) {
            setting.onChange(() -> time = null);
        }
    }

    /** 1.8.9: registers where the game's chat GUI is patched to draw the view, and binds it to Bridge. */
    public static void register(ModuleManager modules, GameAccess game, boolean patched) {
        if (game.chatAccess() == null || !patched) {
            modules.reject("Chat", "The chat GUI is not patched");
            return;
        }
        ChatModule module = new ChatModule(game, null, null, game.chatAccess());
        modules.register(module);
        Bridge.bindChat(module.new Views());
    }

    @Override protected void onEnable() {
        if (port == null) return;
        port.presentation(new Presentation());
        if (filter != null) filter.filter(hiddenTest());
    }

    @Override protected void onDisable() {
        if (port == null) {
            // The game's own GUI draws again; the views are built afresh from it next time.
            views.clear();
            return;
        }
        port.presentation(null);
        if (filter != null) filter.filter(null);
    }

    /** The layout the settings ask for, over the source GUI's own width. */
    private ChatView.Layout layout(Object gui) {
        if (timestamps.isOn() && time == null) {
            time = ChatPresentation.timeFormat(twelveHour.isOn(), seconds.isOn(), amPm.isOn());
        }
        return new ChatView.Layout(legacy.width(gui), null, true, longHistory.isOn(), compact.isOn(),
                (long) window.getDouble() * 1000L, ignoreBlank.isOn(), ignoreBreak.isOn(),
                timestamps.isOn() ? time : null, ChatPresentation.TIMESTAMP_COLOR, brackets.isOn());
    }

    /** Bridge's side: each source GUI's view, brought up to date before it draws or scrolls. */
    final class Views implements Bridge.ChatTarget {
        @Override public synchronized Object view(Object gui) {
            if (!isEnabled()) return gui;
            ChatView view = views.get(gui);
            if (view == null) {
                // A view's own GUI draws as it is.
                for (ChatView other : views.values()) if (other.gui == gui) return gui;
                view = new ChatView(legacy, gui, true);
                views.put(gui, view);
            }
            view.update(1.0F, layout(gui));
            return view.gui;
        }

        @Override public synchronized void added(Object gui) {
            ChatView view = views.get(gui);
            if (view != null) view.added(System.currentTimeMillis());
        }

        @Override public synchronized void deleted(Object gui, int id) {
            ChatView view = views.get(gui);
            if (view != null) view.deleted(id);
        }

        @Override public synchronized void cleared(Object gui) {
            ChatView view = views.get(gui);
            if (view != null) view.clear();
        }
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

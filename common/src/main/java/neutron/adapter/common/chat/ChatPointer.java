/*
 * Resolves a mouse button event on the chat screen to a visible line index. The line and the press
 * flag go to ModernChat.copy, and any text it returns is put on the clipboard while the event is
 * flagged as handled. The constructor binds one of three layouts by release. "1.20.1" and "1.21.4"
 * use the component's own coordinate and line lookups. "26." releases read pre-scaled mouse
 * positions and the screen's display mode. The rest compute the line from window size, chat scale
 * and line height.
 */
package neutron.adapter.common.chat;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;

// Maps a raw mouse-button edge on the chat screen to a visible chat line and
// copies the text selected for it to the clipboard.
final class ChatPointer {
    private static final String MC = "net/minecraft/client/Minecraft#";
    private static final String WINDOW = "com/mojang/blaze3d/platform/Window";
    private static final String MOUSE = "net/minecraft/client/MouseHandler#";
    private final Class<?> chatScreen;
    private final Object client;
    private final Object screenOwner;
    private final Object hud;
    private final MethodHandle screen;
    private final MethodHandle window;
    private final MethodHandle handle;
    private final MethodHandle width;
    private final MethodHandle height;
    private final MethodHandle guiWidth;
    private final MethodHandle guiHeight;
    private final MethodHandle x;
    private final MethodHandle y;
    private final MethodHandle button;
    private final MethodHandle chatX;
    private final MethodHandle chatY;
    private final MethodHandle index;
    private final MethodHandle scale;
    private final MethodHandle chatWidth;
    private final MethodHandle lineHeight;
    private final MethodHandle page;
    private final MethodHandle scroll;
    private final MethodHandle hidden;
    private final MethodHandle mode;
    private final MethodHandle foreground;
    private final MethodHandle keyboard;
    private final MethodHandle clipboard;
    private final boolean scaled;

    /**
     * hud receives every ChatComponent call; releaseReady selects whether gui or client owns the
     * current screen.
     */
    ChatPointer(MemberBindings bindings, Object client, Object gui, Object hud,
                String release, boolean releaseReady) {
        this.client = client;
        this.hud = hud;
        var early = release.equals("1.20.1") || release.equals("1.21.4");
        scaled = release.startsWith("26.");
        var component = "net/minecraft/client/gui/components/ChatComponent#";
        chatScreen = bindings.type("net/minecraft/client/gui/screens/ChatScreen");
        // The current screen is read from Gui when the HUD is split out, otherwise from Minecraft.
        screenOwner = releaseReady ? gui : client;
        screen = releaseReady ? bindings.bind("net/minecraft/client/gui/Gui#screen()L"
            + "net/minecraft/client/gui/screens/Screen;", MemberBindings.Kind.VIRTUAL)
            : bindings.bind(MC + "screen", MemberBindings.Kind.GET);
        window = bindings.bind(MC + "getWindow()L" + WINDOW + ";", MemberBindings.Kind.VIRTUAL);
        // Handles are bound only for the layout that calls them and left null otherwise; edge
        // follows the same flags or null checks, so it only calls bound handles.
        handle = bindings.bind(WINDOW + (early ? "#getWindow()J" : "#handle()J"), MemberBindings.Kind.VIRTUAL);
        width = scaled ? null : bindings.bind(WINDOW + "#getScreenWidth()I", MemberBindings.Kind.VIRTUAL);
        height = scaled ? null : bindings.bind(WINDOW + "#getScreenHeight()I", MemberBindings.Kind.VIRTUAL);
        guiWidth = bindings.bind(WINDOW + "#getGuiScaledWidth()I", MemberBindings.Kind.VIRTUAL);
        guiHeight = bindings.bind(WINDOW + "#getGuiScaledHeight()I", MemberBindings.Kind.VIRTUAL);
        x = bindings.bind(MOUSE + (scaled ? "getScaledXPos(L" + WINDOW + ";)D" : "xpos()D"),
            MemberBindings.Kind.VIRTUAL);
        y = bindings.bind(MOUSE + (scaled ? "getScaledYPos(L" + WINDOW + ";)D" : "ypos()D"),
            MemberBindings.Kind.VIRTUAL);
        // Outside the two early releases event[3] is a MouseButtonInfo and the button number is
        // read from it; in those releases event[3] is the number itself.
        button = early ? null : bindings.bind(
            "net/minecraft/client/input/MouseButtonInfo#button()I", MemberBindings.Kind.VIRTUAL);
        chatX = early ? bindings.bind(component + "screenToChatX(D)D", MemberBindings.Kind.VIRTUAL) : null;
        chatY = early ? bindings.bind(component + "screenToChatY(D)D", MemberBindings.Kind.VIRTUAL) : null;
        index = early ? bindings.bind(component + "getMessageLineIndexAt(DD)I", MemberBindings.Kind.VIRTUAL) : null;
        scale = bindings.bind(component + "getScale()D", MemberBindings.Kind.VIRTUAL);
        chatWidth = bindings.bind(component + "getWidth()I", MemberBindings.Kind.VIRTUAL);
        lineHeight = bindings.bind(component + "getLineHeight()I", MemberBindings.Kind.VIRTUAL);
        page = bindings.bind(component + "getLinesPerPage()I", MemberBindings.Kind.VIRTUAL);
        scroll = bindings.bind(component + "chatScrollbarPos", MemberBindings.Kind.GET);
        mode = scaled
            ? bindings.bind("net/minecraft/client/gui/screens/ChatScreen#displayMode", MemberBindings.Kind.GET) : null;
        foreground = scaled ? bindings.bind("net/minecraft/client/gui/components/ChatComponent"
            + "$DisplayMode#foreground", MemberBindings.Kind.GET) : null;
        hidden = scaled ? null : bindings.bind(component + "isChatHidden()Z", MemberBindings.Kind.VIRTUAL);
        keyboard = bindings.bind(MC + "keyboardHandler", MemberBindings.Kind.GET);
        clipboard = bindings.bind("net/minecraft/client/KeyboardHandler#setClipboard(Ljava/lang/String;)V",
            MemberBindings.Kind.VIRTUAL);
    }

    void edge(ModernChat chat, Object[] event) {
        var current = MemberBindings.call(screen, screenOwner);
        if (!chatScreen.isInstance(current)) return;
        var windowObject = MemberBindings.call(window, client);
        // Boxed equality compares handle values; an event from any other window returns without
        // effect.
        if (!event[2].equals(MemberBindings.call(handle, windowObject))) return;
        var action = (Integer) event[4];
        if (action != 0 && action != 1) return; // only release and press edges are handled
        var mouseButton = button == null
            ? ((Integer) event[3]).intValue()
            : ((Integer) MemberBindings.call(button, event[3])).intValue();
        // event[1] is the receiver for both position calls. Non-scaled releases convert window
        // pixels to GUI units: xpos 960 on a 1920-wide window with GUI width 480 gives 960 × 480 /
        // 1920 = 240. "26." releases get that value directly.
        double physicalX = scaled
            ? ((Double) MemberBindings.call(x, event[1], windowObject)).doubleValue()
            : ((Double) MemberBindings.call(x, event[1])).doubleValue()
                * ((Integer) MemberBindings.call(guiWidth, windowObject)).intValue()
                / ((Integer) MemberBindings.call(width, windowObject)).intValue();
        double physicalY = scaled
            ? ((Double) MemberBindings.call(y, event[1], windowObject)).doubleValue()
            : ((Double) MemberBindings.call(y, event[1])).doubleValue()
                * ((Integer) MemberBindings.call(guiHeight, windowObject)).intValue()
                / ((Integer) MemberBindings.call(height, windowObject)).intValue();
        int visibleLine;
        if (index != null) {
            // Early releases let ChatComponent map GUI coordinates to chat space and then to a
            // line index.
            visibleLine = (Integer) MemberBindings.call(index, hud,
                MemberBindings.call(chatX, hud, physicalX), MemberBindings.call(chatY, hud, physicalY));
        } else {
            // For "26." releases the chat screen's display mode decides whether chat is in the
            // foreground; otherwise chat counts as open unless it is hidden.
            var foregroundOpen = scaled
                ? ((Boolean) MemberBindings.call(foreground, MemberBindings.call(mode, current))).booleanValue()
                : !((Boolean) MemberBindings.call(hidden, hud)).booleanValue();
            // -1 stands for no line and is still passed on to copy below.
            if (!foregroundOpen) { visibleLine = -1; }
            else {
            var chatScale = ((Double) MemberBindings.call(scale, hud)).doubleValue();
            // Dividing by the chat scale converts GUI units into chat-local units before the fixed
            // offsets are applied.
            var chatMouseX = physicalX / chatScale - 4.0;
            var frameBottom = Math.floor((((Integer) MemberBindings.call(guiHeight, windowObject)).intValue() - 40) / chatScale);
            // Y is measured upward from the frame bottom. With GUI height 240, scale 1.0 and line
            // height 9, frameBottom is floor(200) = 200. A click at y 190 then gives chatMouseY 10
            // and tappedLine floor(10 / 9) = 1.
            var chatMouseY = frameBottom - physicalY / chatScale;
            var lineHeightValue = ((Integer) MemberBindings.call(lineHeight, hud)).intValue();
            var tappedLine = (int) Math.floor(chatMouseY / lineHeightValue);
            visibleLine = chatMouseX < -4.0 || chatMouseX > Math.ceil(
                ((Integer) MemberBindings.call(chatWidth, hud)).intValue() / chatScale)
                || tappedLine < 0 || tappedLine >= ((Integer) MemberBindings.call(page, hud)).intValue()
                ? -1 : tappedLine + ((Integer) MemberBindings.call(scroll, hud)).intValue();
            }
        }
        // action == 1 is passed as the press flag, so a release edge passes false.
        var copied = chat.copy(visibleLine, mouseButton, action == 1);
        if (copied != null) {
            // Only non-null text reaches the clipboard through the client's KeyboardHandler, and
            // only then is the event flagged.
            MemberBindings.call(clipboard, MemberBindings.call(keyboard, client), copied);
            event[0] = Boolean.TRUE; // marks the click as handled
        }
    }

}

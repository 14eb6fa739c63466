/*
 * Turns a release string into the chat hook specs for that release. Three release flags pick the
 * method descriptors, and each spec goes through the private add helper. That helper qualifies
 * ChatComponent-relative members, prefixes the id with "chat-" and wraps the shared observer.
 * Every installed hook later reports its bare id and the hooked call's arguments to that same
 * observer.
 */
package neutron.adapter.common.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import neutron.adapter.common.events.HookSpec;

// Builds the chat hook table for one game release; every hook reports its id and
// arguments to the observer.
public final class ChatHooks {
    /**
     * Specs are kept in insertion order; forRelease reads this as hooks.hooks because its local
     * variable of the same name shadows the field.
     */
    private final List<HookSpec> hooks = new ArrayList<>();
    private final BiConsumer<String, Object[]> observer;

    private ChatHooks(BiConsumer<String, Object[]> observer) {
        this.observer = observer;
    }

    public static List<HookSpec> forRelease(String release, BiConsumer<String, Object[]> observer) {
        ChatHooks hooks = new ChatHooks(observer);
        // Only exactly "1.20.1" sets mojmap, which also implies legacy; a release matching none of
        // the three tests takes the non-legacy, non-late descriptors.
        boolean mojmap = release.equals("1.20.1");
        boolean legacy = mojmap || release.equals("1.21.4");
        boolean late = release.startsWith("26.");
        String pkg = late ? "net/minecraft/client/multiplayer/chat/" : "net/minecraft/client/";
        String line = "L" + pkg + "GuiMessage;";
        String tag = "L" + pkg + "GuiMessageTag;";
        String message = "Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;";
        String add = "#addMessage(" + message + (late ? "L" + pkg + "GuiMessageSource;" : "") + tag + ")V";
        String trim = mojmap ? "#refreshTrimmedMessage()V" : "#refreshTrimmedMessages()V";
        // Worked: "1.20.1" gives #render(GuiGraphics;III)V, "1.21.4" gives IIIZ, other releases
        // give #render(ChatGraphicsAccess;IIZ)V, and "26." releases give
        // #extractRenderState(ChatGraphicsAccess;II DisplayMode)V.
        String signature = legacy ? "#render(Lnet/minecraft/client/gui/GuiGraphics;III"
                + (mojmap ? "" : "Z") + ")V" : (late ? "#extractRenderState(" : "#render(")
                + "Lnet/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess;II"
                + (late ? "Lnet/minecraft/client/gui/components/ChatComponent$DisplayMode;" : "Z") + ")V";
        String fallback = late ? "#lambda$extractRenderState$1" : "#lambda$render$1";
        String args = "(IILnet/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess;IFL"
                + pkg + "GuiMessage$Line;IF)V";
        // Older releases draw line backgrounds inside render itself; newer ones use a per-line lambda.
        String lineRenderer = legacy ? signature : fallback + args;
        hooks.add("mouse", "net/minecraft/client/MouseHandler#"
                + (legacy ? "onPress(JIII)V" : "onButton(JLnet/minecraft/client/input/MouseButtonInfo;I)V"),
                HookSpec.Site.CHAT_MOUSE, 1);
        hooks.add("font", "net/minecraft/client/gui/font/FontManager#apply("
                + "Lnet/minecraft/client/gui/font/FontManager$Preparation;"
                + "Lnet/minecraft/util/profiling/ProfilerFiller;)V",
                HookSpec.Site.NORMAL_RETURNS, 1);
        hooks.add("world", "net/minecraft/client/Minecraft#tick()V", HookSpec.Site.ENTRY, 1);
        // before-accept and accept share one descriptor, so the observer sees a report at entry
        // and another at each normal return of the same call; the refresh pair works the same way.
        hooks.add("before-accept", add, HookSpec.Site.ENTRY, 1);
        hooks.add("before-rescale", "#rescaleChat()V", HookSpec.Site.ENTRY, 1);
        hooks.add("before-refresh", trim, HookSpec.Site.ENTRY, 1);
        hooks.add("accept", add, HookSpec.Site.NORMAL_RETURNS, 1);
        hooks.add("refresh", trim, HookSpec.Site.NORMAL_RETURNS, 1);
        hooks.add("clear", "#clearMessages(Z)V", HookSpec.Site.NORMAL_RETURNS, 1);
        hooks.add("scale", "#getScale()D", HookSpec.Site.CHAT_SCALE, 1);
        // On "1.20.1" the limit targets the longer addMessage overload at index 2 and there is no
        // history-limit hook; other releases hook the display queue and history queue separately.
        hooks.add("line-limit",
                mojmap ? "#addMessage(" + message + "I" + tag + "Z)V" : "#addMessageToDisplayQueue(" + line + ")V",
                HookSpec.Site.CHAT_LIMIT, mojmap ? 2 : 1);
        if (!mojmap) {
            hooks.add("history-limit", "#addMessageToQueue(" + line + ")V", HookSpec.Site.CHAT_LIMIT, 1);
        }
        hooks.add("slide", signature, HookSpec.Site.CHAT_SLIDE, 1);
        hooks.add("background", lineRenderer, HookSpec.Site.CHAT_BACKGROUND, legacy ? 2 : 1);
        if (legacy) {
            hooks.add("shadow", signature, HookSpec.Site.CHAT_SHADOW, 1);
        }
        return List.copyOf(hooks.hooks);
    }

    // Members starting with '#' are relative to ChatComponent.
    private void add(String id, String member, HookSpec.Site site, int index) {
        // Worked: "#getScale()D" becomes
        // net/minecraft/client/gui/components/ChatComponent#getScale()D, while Minecraft#tick()V
        // passes through unchanged.
        String symbol = member.startsWith("#")
            ? "net/minecraft/client/gui/components/ChatComponent" + member : member;
        // The callback ignores its first argument and forwards only the unprefixed id and the
        // arguments.
        hooks.add(new HookSpec("chat-" + id, symbol, site, index, List.of(), false,
            (events, arguments) -> observer.accept(id, arguments)));
    }
}

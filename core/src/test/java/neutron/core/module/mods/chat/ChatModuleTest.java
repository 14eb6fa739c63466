package neutron.core.module.mods.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import neutron.bridge.Bridge;
import neutron.core.game.Game189;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.module.ModuleManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChatModuleTest {
    @AfterEach
    void unbind() {
        Bridge.bindChat(null);
    }

    private static List<String> drawn(Object gui) {
        return ((Game189.NewChat) gui).drawnChatLines.stream()
                .map(line -> line.getChatComponent().getUnformattedText()).toList();
    }

    @Test
    void the189ChatIsDrawnFromItsViewWithRepeatsStackedAndFollowsDeletions() throws Exception {
        Game189.Minecraft client = new Game189.Minecraft();
        GameAccessImpl game = new GameAccessImpl(client, Mappings.MCP, bytes -> null);
        ModuleManager modules = new ModuleManager(game);
        ChatModule.register(modules, game, true);
        Game189.NewChat chat = new Game189.NewChat(client);
        Game189.ChatText hello = new Game189.ChatText("hello");
        chat.chatLines.add(new Game189.ChatLine(1, hello, 0));
        chat.chatLines.add(new Game189.ChatLine(2, hello, 0));
        assertSame(chat, Bridge.chatView(chat));

        modules.definition("Chat").setEnabled(true);
        Object view = Bridge.chatView(chat);
        assertEquals(List.of("hello \u00A77(x2)"), drawn(view));
        // The view's own GUI draws itself.
        assertSame(view, Bridge.chatView(view));

        chat.chatLines.add(0, new Game189.ChatLine(3, new Game189.ChatText("status"), 7));
        Bridge.chatAdded(chat);
        assertEquals(List.of("status", "hello \u00A77(x2)"), drawn(Bridge.chatView(chat)));
        chat.chatLines.remove(0);
        Bridge.chatDeleted(chat, 7);
        assertEquals(List.of("hello \u00A77(x2)"), drawn(Bridge.chatView(chat)));

        modules.definition("Chat").setEnabled(false);
        assertSame(chat, Bridge.chatView(chat));
    }

    @Test
    void aScrolledChatKeepsItsMessageWhenTheLinesAreWrappedAgain() throws Exception {
        Game189.Minecraft client = new Game189.Minecraft();
        GameAccessImpl game = new GameAccessImpl(client, Mappings.MCP, bytes -> null);
        ModuleManager modules = new ModuleManager(game);
        ChatModule.register(modules, game, true);
        Game189.NewChat chat = new Game189.NewChat(client);
        for (int i = 0; i < 10; i++) chat.chatLines.add(0, new Game189.ChatLine(1, new Game189.ChatText("message" + i), 0));
        modules.definition("Chat").setEnabled(true);
        Game189.NewChat view = (Game189.NewChat) Bridge.chatView(chat);
        view.scrollPos = 3;
        chat.width = 5;
        Bridge.chatView(chat);
        assertEquals("ge6", drawn(view).get(view.scrollPos));
    }
}

/*
 * Answers chat automatically: when a chat message from the server holds the trigger text, the reply
 * is sent on the next tick. A message that already holds the reply is not answered, so the reply
 * never answers itself.
 */
package neutron.core.module.mods.autotextactions;

import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.IncomingChat;

/** A chat reply sent when a message holds a trigger. */
public final class AutoTextActionsModule extends Module {
    private final StringSetting trigger = register(new StringSetting("Trigger", "", 100));
    private final StringSetting reply = register(new StringSetting("Reply", "", 256));
    private final IncomingChat chat;
    private volatile boolean answer;

    public AutoTextActionsModule(GameAccess game) {
        super(game, "Auto Text Actions", "Sends a reply when a chat message holds a trigger.", Category.MISC);
        this.chat = game.feature(IncomingChat.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        chat.listen(message -> {
            String text = trigger.get(), response = reply.get();
            if (!text.isEmpty() && !response.isEmpty() && message.contains(text) && !message.contains(response))
                answer = true;
        });
    }

    @Override
    protected void onDisable() {
        chat.listen(null);
        answer = false;
    }

    @Override
    public void onTick() {
        Consumer<String> sender = game.chatSender();
        if (!answer || sender == null) return;
        answer = false;
        sender.accept(reply.get());
    }
}

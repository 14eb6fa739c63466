package neutron.core.module.mods.emotes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.module.ModuleManager;
import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A chosen emote reaches the player model the game sets up. */
class EmotePoseTest {
    private final List<String> poses = new ArrayList<>();

    private final EmotesModule.Context context = new EmotesModule.Context() {
        @Override public EmoteOrigin capture(boolean firstPerson) {
            return new EmoteOrigin("player", "world", "session", null, 0, 64, 0);
        }
        @Override public void refreshTerrain() { }
        @Override public void pose(Object biped, Object actor, EmotePlayback playback, long nanos) {
            poses.add(biped + " " + actor + " " + (playback == null ? null : playback.emote));
        }
        @Override public boolean movementKey(int code) { return false; }
    };

    /** The local playback is shared state: other tests start without one. */
    @AfterEach
    void stopTheEmote() {
        EmoteEvents.changed(null);
    }

    @Test
    void theChosenEmotePosesTheLocalPlayer() {
        GameAccess game = (GameAccess) Proxy.newProxyInstance(GameAccess.class.getClassLoader(),
                new Class<?>[] {GameAccess.class}, (proxy, method, args) ->
                        method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                                : method.getReturnType() == boolean.class ? false : null);
        ModuleManager modules = new ModuleManager(game);
        modules.register(new EmotesModule(game, context));
        EmotesModule emotes = (EmotesModule) modules.get("Emotes");
        emotes.setEnabled(true);
        Emote emote = Emote.values()[0];
        emotes.choose(emote);
        emotes.pose("biped", "player");
        assertEquals(List.of("biped player " + emote), poses);
    }
}

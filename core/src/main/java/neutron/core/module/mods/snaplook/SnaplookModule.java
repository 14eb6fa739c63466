/*
 * Snaplook: looks at the player from the front while the key is held. On the modern releases the
 * module hands the adapter's FrontViewAccess the key's state each tick; disabling lets go of it.
 */
package neutron.core.module.mods.snaplook;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.spi.InputBackend;
import neutron.spi.port.FrontViewAccess;

public final class SnaplookModule extends Module {
    private final KeybindSetting key = register(new KeybindSetting("Key", 0, true));
    private final FrontViewAccess view;
    private final InputBackend input;

    public SnaplookModule(GameAccess game) {
        super(game, "Snaplook", "Look at yourself from the front while holding a key.", Category.PLAYER);
        view = game.feature(FrontViewAccess.class).orElseThrow();
        input = game.feature(InputBackend.class).orElse(null);
    }

    @Override public void onTick() {
        view.front(input != null && key.get() != 0 && input.down(key.get()));
    }

    @Override protected void onDisable() { view.front(false); }
}

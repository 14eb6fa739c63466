/*
 * Hides the local player's name and skin through the game's nickname port: every drawn string has
 * the player's name replaced by the chosen nickname, and the own skin is the default one while Hide
 * Skin is on. Enabling or a setting change hands the rename over; disabling restores both.
 */
package neutron.core.module.mods.nickhider;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.NicknameAccess;

/** The own name shown as a nickname, and the own skin hidden. */
public final class NickHiderModule extends Module {
    private final StringSetting nickname = register(new StringSetting("Nickname", "You", 16));
    private final BoolSetting hideSkin = register(new BoolSetting("Hide Skin", false));
    private final NicknameAccess port;

    public NickHiderModule(GameAccess game) {
        super(game, "Nick Hider", "Hides your name and skin on your own screen.", Category.MISC);
        this.port = game.feature(NicknameAccess.class).orElseThrow();
        for (Setting<?> setting : getSettings()) setting.onChange(() -> { if (isEnabled()) onEnable(); });
    }

    @Override
    protected void onEnable() {
        String nick = nickname.get();
        boolean skin = hideSkin.isOn();
        port.policy(text -> {
            String own = game.playerName();
            return own == null || own.isEmpty() || text == null ? text : text.replace(own, nick);
        }, () -> skin);
    }

    @Override
    protected void onDisable() {
        port.policy(null, null);
    }
}

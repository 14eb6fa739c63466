/*
 * Switches the game's text-field calculator on while the module is enabled: a maths expression typed
 * into a text field shows its result after it.
 */
package neutron.core.module.mods.textfieldcalculator;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.spi.port.TextFieldCalculator;

/** Results of typed maths expressions. */
public final class TextFieldCalculatorModule extends Module {
    private final TextFieldCalculator port;

    public TextFieldCalculatorModule(GameAccess game) {
        super(game, "Text Field Calculator", "Shows the result of a maths expression typed into a text field.",
                Category.MISC);
        this.port = game.feature(TextFieldCalculator.class).orElseThrow();
    }

    @Override
    protected void onEnable() {
        port.setEnabled(true);
    }

    @Override
    protected void onDisable() {
        port.setEnabled(false);
    }
}

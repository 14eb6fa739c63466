/*
 * Hides the local player's name and skin: rename gives the text drawn in place of each drawn
 * string (the same string keeps it), and while hideSkin is true the own skin is the default one.
 */
package neutron.spi.port;

import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

public interface NicknameAccess {
    /** Nulls restore the vanilla name and skin. */
    void policy(UnaryOperator<String> rename, BooleanSupplier hideSkin);
}

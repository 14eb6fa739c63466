/*
 * Optional extra of a wearables source: the shield cosmetic a player holds while blocking. The
 * local player is asked with a null id and an empty selection.
 */
package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

public interface BlockingShieldSource {
    /** Geometry on the blocking arm, or null when the player wears no shield. */
    CosmeticGeometry blockingShield(UUID id, Map<String, String> selection, boolean leftArm);
}

/*
 * Pauses texture animations of chosen atlas sprites; sprites are named by their identifier text,
 * e.g. "minecraft:block/water_still". An empty set resumes every animation.
 */
package neutron.spi.port;

import java.util.Set;

public interface AtlasAnimationAccess {
    void pauseSprites(Set<String> sprites);
}

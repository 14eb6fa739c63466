/*
 * Cosmetics whose texture is a sequence of separate images, one per animation step, named
 * <prefix>_<step>. texture picks the image for a point on the draw clock, so each step is bound
 * and cached like any other texture. An animated cape uses the compact cape atlas and an animated
 * head item the hosted bandana model.
 */
package neutron.core.cosmetics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A cosmetic animated by switching between texture images. */
final class AnimatedItem {
    /** Animated items by cosmetic id. */
    static final Map<String, AnimatedItem> ITEMS;

    static {
        Map<String, AnimatedItem> items = new HashMap<String, AnimatedItem>();
        items.put("pulse", new AnimatedItem("pulse", 8, 10.0));
        items.put("flare", new AnimatedItem("flare", 6, 8.0));
        ITEMS = Collections.unmodifiableMap(items);
    }

    private final String prefix;
    private final int steps;
    private final double stepsPerSecond;

    private AnimatedItem(String prefix, int steps, double stepsPerSecond) {
        this.prefix = prefix;
        this.steps = steps;
        this.stepsPerSecond = stepsPerSecond;
    }

    /** The texture id of the step shown at time seconds; "pulse" at 1.25 s is "pulse_4". */
    String texture(double time) {
        return prefix + "_" + Math.floorMod((long) Math.floor(time * stepsPerSecond), steps);
    }
}

/*
 * Animation state of health labels. Animations keeps one Animation per entity, held weakly so
 * entities that leave the world drop out, and forLabel feeds it the label chosen for this frame: a
 * label that appears fades in, and a colour change blends over from the colour shown so far. A null
 * label hides it, so its next label fades in again.
 */
package neutron.core.render.health;

import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.ui.theme.Theme;
import neutron.spi.port.HealthIndicatorAccess;

public final class HealthDisplay {
    private static final long FADE_NANOS = 200_000_000L;

    private HealthDisplay() {
    }

    /** Animations by entity. */
    public static final class Animations {
        private final Map<Object, Animation> entities = new WeakHashMap<>();

        public Animation forLabel(Object entity, HealthIndicatorAccess.Label label) {
            Animation animation = entities.computeIfAbsent(entity, key -> new Animation());
            animation.update(label, System.nanoTime());
            return animation;
        }

        public void clear() {
            entities.clear();
        }
    }

    /** Fade-in and colour blend of one entity's label. */
    public static final class Animation {
        private boolean shown;
        private long appeared;
        private long changed;
        private int from;
        private int to;

        void update(HealthIndicatorAccess.Label label, long now) {
            if (label == null) {
                shown = false;
            } else if (!shown) {
                shown = true;
                appeared = now;
                changed = now - FADE_NANOS;
                from = to = label.color();
            } else if (label.color() != to) {
                from = color(now);
                to = label.color();
                changed = now;
            }
        }

        /** Opacity from 0 to 1, rising over the fade after the label appeared. */
        public float opacity(long now) {
            return Theme.clamp01((now - appeared) / (float) FADE_NANOS);
        }

        /** The label colour, blended from the previous colour during the fade after a change. */
        public int color(long now) {
            return Theme.mix(from, to, (now - changed) / (float) FADE_NANOS);
        }
    }
}

/*
 * The per-wearer state one cosmetics draw works from. PlayerInputs samples the wearer's pose and
 * motion into it, the wardrobe or a remote outfit configures its appearance, and the clock is
 * advanced by whoever draws it. The models read it; texture binds images for them, follow eases
 * the pet after the wearer and cloth steps the wavy cape. Lengths are in model pixels with y
 * growing downward and +z behind the back.
 */
package neutron.core.cosmetics;

import java.util.Map;

/** One wearer's cosmetic render and animation state. */
public final class Frame {
    /** Binds the texture for a cosmetic id; false when there is none. */
    public interface Texture {
        boolean bind(String id);
    }

    Texture texture;
    /** Stacked animation frames of the texture bound last. */
    int frames = 1;
    /** Seconds on the draw clock, and since the previous draw (0 on the first). */
    double time, dt;
    /** The wearer (a game player, or the module for a preview). */
    Object player;
    boolean preview;

    // Sampled pose and motion.
    boolean blocking, sneaking;
    float turn, forward, side, lift, stride;

    // Appearance.
    /** Dye colour, 0xRRGGBB. */
    int color = OutfitAppearance.DEFAULT_TINT;
    boolean wavy;
    boolean shieldOnBack;
    /** How strongly motion swings the cape. */
    float intensity = 1.0f;
    /** Segments of the wavy cape. */
    int segments = 16;
    float petSize = 1.0f;
    /** The pet's resting place from its anchor. */
    float petX, petY, petZ;
    /** The remote outfit this frame was configured from, compared by identity. */
    Map<String, String> lastOutfit;

    final Follow follow = new Follow();
    final Cloth cloth = new Cloth();

    /**
     * The pet's place, eased toward its resting place shifted against the wearer's motion, so the
     * pet trails behind while the wearer moves and settles when it stops.
     */
    static final class Follow {
        float x, y, z;
        private boolean placed;

        void update(Frame f) {
            float tx = f.petX - clamp(0.25f * f.side, 3.0f);
            float ty = f.petY - clamp(0.25f * f.lift, 3.0f);
            float tz = f.petZ + clamp(0.25f * Math.max(0.0f, f.forward), 4.0f);
            // The first update places the pet; later ones close the gap by a share that grows
            // with the time step, about 63% after 0.125 s.
            float share = placed ? (float) (1.0 - Math.exp(-8.0 * Math.max(0.0, f.dt))) : 1.0f;
            x += (tx - x) * share;
            y += (ty - y) * share;
            z += (tz - z) * share;
            placed = true;
        }
    }

    /**
     * A chain of points hanging 16 pixels from the cape's top edge, stepped by Verlet integration:
     * gravity pulls it down, forward motion pushes it back and sideways motion aside, the links
     * keep their length and no point passes into the back (z below 0).
     */
    static final class Cloth {
        private static final float LENGTH = 16.0f, GRAVITY = 300.0f, DAMPING = 0.92f;
        private float[] px = new float[0], py = px, pz = px, ox = px, oy = px, oz = px;

        float x(int i) { return px[Math.min(i, px.length - 1)]; }

        float y(int i) { return py[Math.min(i, py.length - 1)]; }

        float z(int i) { return pz[Math.min(i, pz.length - 1)]; }

        void update(Frame f) {
            int n = Math.max(4, Math.min(32, f.segments));
            // A new segment count restarts the chain hanging straight down.
            if (px.length != n + 1) {
                px = new float[n + 1]; py = new float[n + 1]; pz = new float[n + 1];
                for (int i = 0; i <= n; i++) py[i] = LENGTH * i / n;
                ox = px.clone(); oy = py.clone(); oz = pz.clone();
            }
            // Long pauses are stepped as one 50 ms step, so the chain does not jump.
            float dt = (float) Math.min(0.05, Math.max(0.0, f.dt));
            float push = f.intensity * 40.0f;
            float ax = -push * f.side, ay = GRAVITY - push * f.lift,
                    az = push * (Math.max(0.0f, f.forward) + 0.5f * Math.abs(f.stride) / 32.0f);
            for (int i = 1; i <= n; i++) {
                float x = px[i], y = py[i], z = pz[i];
                px[i] += (x - ox[i]) * DAMPING + ax * dt * dt;
                py[i] += (y - oy[i]) * DAMPING + ay * dt * dt;
                pz[i] += (z - oz[i]) * DAMPING + az * dt * dt;
                ox[i] = x; oy[i] = y; oz[i] = z;
            }
            float link = LENGTH / n;
            for (int pass = 0; pass < 4; pass++) {
                for (int i = 1; i <= n; i++) {
                    float dx = px[i] - px[i - 1], dy = py[i] - py[i - 1], dz = pz[i] - pz[i - 1];
                    float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // The top point is pinned, so each link moves only its lower end.
                    float k = d > 0.0f ? link / d : 0.0f;
                    px[i] = px[i - 1] + dx * k;
                    py[i] = py[i - 1] + (d > 0.0f ? dy * k : link);
                    pz[i] = Math.max(0.0f, pz[i - 1] + dz * k);
                }
            }
        }
    }

    private static float clamp(float value, float limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}

/*
 * Collects world post-effect settings from callers and publishes them as one immutable Frame that
 * a renderer can read and pack into a 96-byte std140 uniform buffer. Setters are synchronized and
 * validate their input, then swap in a new Frame through a volatile field. A reader therefore
 * always sees one consistent set of values without locking. Registered listeners run only when
 * update() is called.
 */
package neutron.adapter.common.posteffects;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;

/** Thread-safe holder for the current client frame's world-only parameters. */
public final class WorldPostState implements WorldPostEffects, WorldPostFrames {

    /** std140 payload size: six vec4 values. */
    public static final int CONFIG_BYTES = 96;

    /**
     * Three rows of four: the first three columns form a 3x3 identity and the fourth column is
     * zero, which the shader applies as a per-channel offset.
     */
    private static final float[] IDENTITY = {
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F
    };

    /**
     * Starts inactive: no blur, saturation 1, identity matrix, zero overlay opacity, menu opacity
     * 1 and a zero background.
     */
    private volatile Frame frame = new Frame(
            0.0F, 1.0F, IDENTITY, 0, 0.0F, false, 1.0F, 0);

    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void add(Runnable listener) {
        // Registering the same listener twice has no effect.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void remove(Runnable listener) {
        listeners.remove(listener);
    }

    @Override
    public void update() {
        // Iterates over a snapshot, so listeners may add or remove listeners during update()
        // without error.
        for (var listener : listeners) {
            listener.run();
        }
    }

    /** @param opacity blend factor in [0, 1], written to the shader's Effect.w */
    @Override
    public synchronized void menuBlend(float opacity, int backgroundArgb) {
        if (!Float.isFinite(opacity) || opacity < 0.0F || opacity > 1.0F) {
            throw new IllegalArgumentException("Invalid menu opacity");
        }
        var current = frame;
        // Setters skip the swap when nothing changes, so an unchanged call keeps the same Frame
        // instance.
        if (current.menuOpacity == opacity && current.background == backgroundArgb) return;
        frame = new Frame(
                current.radius, current.saturation, current.matrix,
                current.tint, current.opacity, current.vignette, opacity, backgroundArgb);
    }

    /** @return immutably captured world-only state for this frame */
    public Frame frame() {
        return frame;
    }

    @Override
    public synchronized void blurWorld(float radius) {
        if (!Float.isFinite(radius) || radius < 0.0F) {
            throw new IllegalArgumentException("Invalid world blur radius");
        }
        var current = frame;
        // Radii above 64 are stored as 64, and the comparison uses the clamped value, so calls
        // with 100 and then 80 leave the frame unchanged.
        if (current.radius == Math.min(radius, 64.0F)) return;
        frame = new Frame(
                Math.min(radius, 64.0F), current.saturation, current.matrix,
                current.tint, current.opacity, current.vignette, current.menuOpacity, current.background);
    }

    @Override
    public synchronized void colorWorld(float saturation, float[] matrix) {
        if (!Float.isFinite(saturation) || saturation < 0.0F) {
            throw new IllegalArgumentException("Invalid saturation");
        }
        // A null matrix means the identity.
        var next = IDENTITY;
        if (matrix != null) {
            if (matrix.length != 9 && matrix.length != 16) {
                throw new IllegalArgumentException("Expected a 3x3 or 4x4 colour matrix");
            }
            for (var value : matrix) {
                if (!Float.isFinite(value)) {
                    throw new IllegalArgumentException("Invalid colour matrix");
                }
            }
            next = new float[12];
            var stride = matrix.length == 9 ? 3 : 4;
            for (var row = 0; row < 3; row++) {
                // A 3x3 input copies 3 floats per row and leaves each fourth slot 0; a 4x4 input
                // copies its first three full rows and drops the fourth row.
                System.arraycopy(matrix, row * stride, next, row * 4, stride);
            }
            // Reusing the IDENTITY reference lets active() detect the identity by reference
            // instead of comparing contents.
            if (Arrays.equals(next, IDENTITY)) next = IDENTITY;
        }
        var current = frame;
        // Unlike the other setters, this one always builds a new Frame, even when nothing changed.
        frame = new Frame(current.radius, saturation, next, current.tint,
                current.opacity, current.vignette, current.menuOpacity, current.background);
    }

    @Override
    public synchronized void overlayWorld(int rgb, float opacity, boolean vignette) {
        if (!Float.isFinite(opacity) || opacity < 0.0F || opacity > 1.0F) {
            throw new IllegalArgumentException("Invalid overlay opacity");
        }
        var current = frame;
        // Only the low 24 bits of rgb are kept, so any alpha byte passed in is ignored.
        if (current.tint == (rgb & 0xFFFFFF) && current.opacity == opacity
                && current.vignette == vignette) return;
        frame = new Frame(current.radius, current.saturation, current.matrix,
                rgb & 0xFFFFFF, opacity, vignette, current.menuOpacity, current.background);
    }

    /** Immutable world-colour state captured for one frame. */
    public static final class Frame {

        private final float radius;
        private final float saturation;
        private final float opacity;
        private final float[] matrix;
        private final int tint;
        private final int background;
        private final float menuOpacity;
        private final boolean vignette;

        private Frame(float radius, float saturation, float[] matrix,
                      int tint, float opacity, boolean vignette,
                      float menuOpacity, int background) {
            this.background = background;
            this.menuOpacity = menuOpacity;
            this.radius = radius;
            this.saturation = saturation;
            this.matrix = matrix;
            this.tint = tint;
            this.opacity = opacity;
            this.vignette = vignette;
        }

        /**
         * Menu opacity, background and the vignette flag do not make a frame active on their own.
         */
        public boolean active() {
            return radius > 0.0F || saturation != 1.0F || matrix != IDENTITY || opacity > 0.0F;
        }

        public void write(ByteBuffer bytes) {
            // The caller's buffer needs at least CONFIG_BYTES of capacity, and its own byte order
            // is used.
            bytes.clear();
            // Row padding gives every matrix row vec4 std140 alignment.
            bytes.putFloat(radius).putFloat(saturation)
                    .putFloat(vignette ? 1.0F : 0.0F).putFloat(menuOpacity);
            // The 12 matrix floats fill Row0 to Row2 directly because they are stored already
            // padded to four floats per row.
            for (var value : matrix) bytes.putFloat(value);
            bytes.putFloat(((tint >>> 16) & 0xFF) / 255.0F)
                    .putFloat(((tint >>> 8) & 0xFF) / 255.0F)
                    .putFloat((tint & 0xFF) / 255.0F)
                    .putFloat(opacity);
            // Background alpha comes from the top byte through an unsigned shift, so 0x80000000
            // gives 128/255 rather than a negative value.
            bytes.putFloat(((background >>> 16) & 0xFF) / 255.0F)
                    .putFloat(((background >>> 8) & 0xFF) / 255.0F)
                    .putFloat((background & 0xFF) / 255.0F)
                    .putFloat((background >>> 24) / 255.0F);
            // After the flip, position is 0 and limit is 96, ready for upload.
            bytes.flip();
        }
    }
}

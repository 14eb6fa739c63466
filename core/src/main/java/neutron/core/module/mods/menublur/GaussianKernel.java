/*
 * Samples a Gaussian with sigma = radius / 3 at integer distances, normalises by the two-sided
 * total, and merges each two adjacent taps into one offset/weight pair.
 */
package neutron.core.module.mods.menublur;

/** Packs a symmetric Gaussian kernel into distance/weight pairs for linear-texture taps. */
final class GaussianKernel {
    static final int MAX_RADIUS = 20;
    static final int MAX_PAIRS = 10;

    final float center;
    final float[] pairs;

    GaussianKernel(int radius) {
        final double sigma = radius / 3.0;
        final double[] borders = new double[radius + 2];
        borders[0] = 1.0;
        double total = 1.0;

        for (int i = 1; i <= radius; ++i) {
            borders[i] = Math.exp(-(i * i) / (2.0 * sigma * sigma));
            total += borders[i] * 2.0;
        }

        center = (float) (1.0 / total);
        // (radius + 1) / 2 pairs, so radius 20 gives MAX_PAIRS; for odd radius the last pair uses
        // the zero slot borders[radius + 1].
        pairs = new float[(radius + 1) / 2 * 2];
        for (int i = 0; i < pairs.length; i += 2) {
            final double leftIndex = i + 1;
            final double left = borders[i + 1];
            final double right = borders[i + 2];
            // Radius 3 gives total ≈ 2.506 and center ≈ 0.399, and distances 1 and 2 merge into
            // offset ≈ 1.182 with weight ≈ 0.296.
            pairs[i] = (float) (leftIndex + right / (left + right));
            pairs[i + 1] = (float) ((left + right) / total);
        }
    }
}

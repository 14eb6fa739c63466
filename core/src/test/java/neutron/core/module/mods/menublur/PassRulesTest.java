package neutron.core.module.mods.menublur;

import static org.junit.jupiter.api.Assertions.assertEquals;

import neutron.core.portable.minimap.MinimapShading;
import org.junit.jupiter.api.Test;

/** The rules under the render passes: the blur kernel's weights and the minimap's tile shading. */
class PassRulesTest {
    private static float total(GaussianKernel kernel) {
        float total = kernel.center;
        for (int i = 1; i < kernel.pairs.length; i += 2) total += 2 * kernel.pairs[i];
        return total;
    }

    @Test
    void blurKernelMergesTapPairsAndKeepsBrightness() {
        GaussianKernel three = new GaussianKernel(3);
        assertEquals(0.399f, three.center, 1e-3);
        assertEquals(1.182f, three.pairs[0], 1e-3);
        assertEquals(0.296f, three.pairs[1], 1e-3);
        assertEquals(1f, total(three), 1e-5);
        GaussianKernel widest = new GaussianKernel(GaussianKernel.MAX_RADIUS);
        assertEquals(2 * GaussianKernel.MAX_PAIRS, widest.pairs.length);
        assertEquals(1f, total(widest), 1e-5);
    }

    @Test
    void tileShadingLightsRisesDarkensDropsAndLeavesEmptyPixels() {
        assertEquals(0xFF929292, MinimapShading.shade(0xFF808080, 11, 10, 10));
        assertEquals(0xFF9B9B9B, MinimapShading.shade(0xFF808080, 20, 10, 10), "at most three blocks of rise");
        assertEquals(0xFF6E6E6E, MinimapShading.shade(0xFF808080, 9, 10, 10));
        assertEquals(0x80808080, MinimapShading.shade(0x80808080, 10, 10, 10));
        assertEquals(0, MinimapShading.shade(0, 20, 10, 10));
    }
}

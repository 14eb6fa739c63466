/*
 * The dynamic-light patch of every release hands the sampler the argument that is the block
 * position in the patched method's descriptor.
 */
package neutron.adapter.common.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import neutron.shaded.asm.Type;
import org.junit.jupiter.api.Test;

class DynamicLightPatchTest {
    @Test
    void eachReleasesLightPatchPassesTheBlockPosition() {
        for (String release : List.of("1.20.1", "1.21.4", "1.21.11", "26.1", "26.2", "26.3")) {
            VisualPatch patch = DynamicLightHooks.patch(release, release.equals("1.20.1") || release.equals("1.21.4"));
            Type[] arguments = Type.getArgumentTypes(patch.method().substring(patch.method().indexOf('(')));
            assertEquals("net/minecraft/core/BlockPos", arguments[patch.count()].getInternalName(), release);
        }
    }
}

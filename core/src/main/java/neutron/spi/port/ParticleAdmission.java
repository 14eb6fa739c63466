/*
 * Lets the core decide whether new particles are added at all.
 */
package neutron.spi.port;

import java.util.function.BooleanSupplier;

public interface ParticleAdmission {
    /** Asked for each new particle; null admits all. */
    void admission(BooleanSupplier visible);
}

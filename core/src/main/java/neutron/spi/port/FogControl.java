/*
 * Changes fog and cloud colours and distances.
 */
package neutron.spi.port;

import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;

public interface FogControl {
    /**
     * Binds the filter the patched fog sites pass their values through (the site's code and its
     * value, origin and output) and the cloud colour operator; nulls hand every value back.
     */
    void filter(BiFunction<Integer, Object[], Object> filter, IntUnaryOperator clouds);
}

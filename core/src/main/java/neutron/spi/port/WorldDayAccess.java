/*
 * The current world's day count: day time divided by 24000, rounded down. Empty without a world.
 */
package neutron.spi.port;

import java.util.OptionalLong;

public interface WorldDayAccess {
    OptionalLong day();
}

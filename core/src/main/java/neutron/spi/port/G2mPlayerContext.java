/*
 * A token that stays the same while the level and player stay the same.
 */
package neutron.spi.port;

public interface G2mPlayerContext {
    /** Null without a level or player; a new object after either changes. */
    Object current();
}

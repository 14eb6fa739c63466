/*
 * Sorts and filters the available list of the resource pack screen.
 */
package neutron.spi.port;

public interface PackOrganizerAccess {
    /** Called repeatedly while the screen may be open; show false keeps only compatible packs. */
    void update(Sort sort, boolean show);

    /** Puts the vanilla list back. */
    void restore();

    enum Sort { VANILLA, NAME, RECENT }
}

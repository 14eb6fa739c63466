/*
 * Installs the game hooks that report into a SessionEvents and restores the game afterwards.
 * Each hook has a string id; active tells whether it is installed and unavailableReason why not
 * (null when it is active).
 */
package neutron.spi;

public interface HookInstaller {
    void install(SessionEvents events) throws Exception;

    boolean active(String id);

    String unavailableReason(String id);

    void restore() throws Exception;
}

/*
 * What the accounts page needs from a running client to switch the signed-in account: whether the
 * title screen is showing, the current account's id, whether the client has left every world, and
 * a prepared change that puts a new session in place. A change must run only while disconnected
 * holds; it checks that itself and throws when it does not.
 */
package neutron.core.portable.accounts;

import java.util.UUID;

public interface AccountGame {
    boolean title() throws Exception;

    UUID current() throws Exception;

    boolean disconnected() throws Exception;

    Change prepare(UUID id, String name, boolean microsoft, String token) throws Exception;

    /** A prepared session switch. */
    interface Change {
        void apply() throws Exception;
    }
}

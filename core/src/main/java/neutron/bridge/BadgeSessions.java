/*
 * Holds the one account the client may answer badge challenges with. The legacy core and the
 * modern adapters publish their signer here, and the badge worker checks that its account is still
 * the current one. set locks this class, so a caller holding the same lock can compare and set in
 * one step.
 */
package neutron.bridge;

import java.io.IOException;
import java.util.UUID;

public final class BadgeSessions {
    /** An account that proves itself to the badge service by joining the service's challenge. */
    public interface Account {
        UUID uuid();

        String name();

        /** Joins the challenge through the game's session service; throws when it cannot. */
        void joinBadgeChallenge(String challenge) throws IOException;
    }

    private static volatile Account current;

    private BadgeSessions() {}

    /** The published account, or null. */
    public static Account current() {
        return current;
    }

    /** Null withdraws the account. */
    public static synchronized void set(Account account) {
        current = account;
    }
}

/*
 * The accounts the menu may switch between and the client they are switched in. switchTo
 * prepares the new session and applies it; the client refuses while a world is still joined.
 */
package neutron.core.portable.accounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class GameAccounts {
    /** One stored login; the token never leaves this package. */
    public static final class Account {
        public final UUID id;
        public final String name;
        public final boolean microsoft;
        final String token;

        public Account(UUID id, String name, boolean microsoft, String token) {
            this.id = id;
            this.name = name;
            this.microsoft = microsoft;
            this.token = token;
        }
    }

    private final AccountGame game;
    private final List<Account> accounts;

    public GameAccounts(AccountGame game, List<Account> accounts) {
        this.game = game;
        this.accounts = Collections.unmodifiableList(new ArrayList<Account>(accounts));
    }

    public List<Account> accounts() {
        return accounts;
    }

    /** The signed-in account's id, or null when the client cannot tell. */
    public UUID current() {
        try {
            return game.current();
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** True on the title screen with no world joined. */
    public boolean canSwitch() throws Exception {
        return game.title() && game.disconnected();
    }

    public void switchTo(Account account) throws Exception {
        game.prepare(account.id, account.name, account.microsoft, account.token).apply();
    }
}

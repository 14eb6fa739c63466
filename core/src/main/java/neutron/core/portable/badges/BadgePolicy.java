/*
 * The two decisions the badge worker takes each pass: whether presence may be published now, and
 * whether what an earlier broadcast generation published must be withdrawn first.
 */
package neutron.core.portable.badges;

public final class BadgePolicy {
    private BadgePolicy() {}

    /** Publishes only while broadcasting with an account, and never before a due withdrawal. */
    public static boolean shouldPublish(boolean broadcast, boolean hasAccount, boolean needsWithdrawal) {
        return broadcast && hasAccount && !needsWithdrawal;
    }

    /**
     * True when presence may be visible or a session token is held, and that token or presence
     * belongs to another generation than the one observed, for example after broadcast was
     * switched off (generation 3 to 4) or off and on again (3 to 5).
     */
    public static boolean needsWithdrawal(boolean mayBeVisible, boolean hasToken, long tokenGeneration,
                                          long observed) {
        return (mayBeVisible || hasToken) && tokenGeneration != observed;
    }
}

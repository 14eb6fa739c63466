/*
 * Lets the signed-in game session answer badge challenges by calling the session service's
 * joinServer with the session's profile and token. The game's session, profile, token and
 * joinServer methods are all resolved by reflection when the object is built. update is polled
 * with the local player's UUID, rebinds whenever the session object or player changes, and
 * registers an eligible Signer with BadgeSessions. joinBadgeChallenge re-checks that binding,
 * applies a shared minimum interval and a per-signer backoff, and makes the service call outside
 * the lock. All mutable state is guarded by this instance's monitor, while registry swaps go
 * through replace.
 */
package neutron.core.module.mods.badges;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import neutron.bridge.BadgeSessions;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;

/** Binds the game's reflective session and session-service access to a badge signer. */
public final class LegacyBadgeAccounts {
    /**
     * Minimum gap between any two join attempts; it is converted to clock nanoseconds before being
     * stored in nextJoin.
     */
    private static final long JOIN_INTERVAL_MILLIS = 5000L;
    /**
     * Upper bound on the failure backoff, including jitter.
     */
    private static final long JOIN_BACKOFF_MAX_MILLIS = 300000L;

    private final Object minecraft;
    private final Method getSession, getService;
    private final Method getProfile, getType, getToken;
    private final Method getId, getName, join;
    private final ServiceCheck serviceCheck;
    private final LongSupplier clock;
    /**
     * Clock reading, in nanoseconds, before which no join may start. It is shared by every signer
     * this instance creates.
     */
    private long nextJoin;

    /**
     * One bound session; it is valid only while it is both this instance's signer and the account
     * registered in BadgeSessions.
     */
    private final class Signer implements BadgeAccount {
        final Object session;
        final Object profile;
        final UUID id;
        final String name;
        /**
         * Consecutive failed joins, capped at 6; a successful joinServer call resets it to 0.
         */
        int failures;
        /**
         * Clock reading before which a retry is refused, honoured only while failures is above
         * zero.
         */
        long retryAfter;

        Signer(Object session, Object profile, UUID id, String name) {
            this.session = session;
            this.profile = profile;
            this.id = id;
            this.name = name;
        }

        @Override
        public UUID uuid() {
            return id;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public void joinBadgeChallenge(String challenge) throws IOException {
            if (!BadgeAccount.validChallenge(challenge)) {
                throw new IOException("Invalid badge challenge");
            }
            try {
                Object service;
                long waitFor;
                synchronized (LegacyBadgeAccounts.this) {
                    // The registry, the outer signer field and the game's live session must all
                    // still point at this binding, otherwise the call is refused.
                    if (BadgeSessions.current() != this || signer != this || getSession.invoke(minecraft) != session) {
                        throw new IOException("Badge session changed");
                    }
                    // Worked example: with nextJoin 2.5 ms in the future, waitFor is 2,500,000 ns,
                    // and RetryJoin reports 3 ms. RetryJoin is an IOException, so it leaves the
                    // try block untouched and is not counted as a failure.
                    long now = clock.getAsLong();
                    waitFor = nextJoin - now;
                    if (failures > 0) waitFor = Math.max(waitFor, retryAfter - now);
                    if (waitFor > 0) throw new RetryJoin(waitFor);
                    service = getService.invoke(minecraft);
                    // If the service no longer passes the check, the signer withdraws itself, and
                    // later calls then fail the session check above.
                    if (!serviceCheck.accepts(service)) {
                        withdraw();
                        throw new IOException("Badge signing unavailable");
                    }
                    // The next slot is reserved before the unlocked network call, so a concurrent
                    // caller gets RetryJoin instead of a second join.
                    nextJoin = now + TimeUnit.MILLISECONDS.toNanos(JOIN_INTERVAL_MILLIS);
                }

                // The token is read and joinServer is invoked outside the lock, so a slow service
                // call does not block update.
                Object token = getToken.invoke(session);
                join.invoke(service, profile, token, challenge);
                synchronized (LegacyBadgeAccounts.this) {
                    failures = 0;
                }
                // The session may have been replaced while joinServer ran, so the binding is
                // checked again afterwards.
                if (BadgeSessions.current() != this || getSession.invoke(minecraft) != session) {
                    throw new IOException("Badge session changed");
                }
            } catch (ReflectiveOperationException | RuntimeException failure) {
                long after;
                synchronized (LegacyBadgeAccounts.this) {
                    // Backoff doubles per failure: 0 failures gives 5000 ms, 2 gives 20000 ms, and
                    // 6 would give 320000 ms but is capped at 300000. Jitter adds up to a fifth of
                    // the base.
                    long base = Math.min(JOIN_BACKOFF_MAX_MILLIS, JOIN_INTERVAL_MILLIS << failures);
                    long jitter = ThreadLocalRandom.current().nextLong(base / 5 + 1);
                    after = TimeUnit.MILLISECONDS.toNanos(Math.min(JOIN_BACKOFF_MAX_MILLIS, base + jitter));
                    retryAfter = clock.getAsLong() + after;
                    failures = Math.min(6, failures + 1);
                }
                // Reflection wraps exceptions thrown by the game in InvocationTargetException, so
                // the logged class name comes from the cause when one exists.
                Throwable cause = failure instanceof InvocationTargetException && failure.getCause() != null
                        ? failure.getCause() : failure;
                BadgeLog.info("session join failed: " + cause.getClass().getSimpleName());
                // Every reflective or runtime failure reaches the caller as a RetryJoin carrying
                // the backoff just computed.
                throw new RetryJoin(after);
            }
        }
    }

    /**
     * The session object and player seen by the last update, compared by identity to detect a
     * change.
     */
    private Object observedSession;
    private UUID observedPlayer;
    /**
     * The current binding; it may be non-null while another account holds the registry, and it is
     * registered once that slot is empty.
     */
    private Signer signer;

    interface ServiceCheck {
        boolean accepts(Object service) throws ReflectiveOperationException;
    }

    /**
     * Tells the caller to retry after delayMillis; the constructor takes nanoseconds and rounds up
     * by one millisecond so the retry lands after the wait.
     */
    static final class RetryJoin extends IOException {
        final long delayMillis;

        RetryJoin(long nanos) {
            super("Badge signing unavailable");
            delayMillis = TimeUnit.NANOSECONDS.toMillis(nanos) + 1;
        }
    }

    public LegacyBadgeAccounts(GameAccessImpl game) throws ReflectiveOperationException {
        this(game.visualMinecraft().getClass(), game.visualMappings(), game.visualMinecraft());
    }

    LegacyBadgeAccounts(Class<?> MinecraftClass, Mappings names, Object minecraft) throws ReflectiveOperationException {
        // The service check is built with the Minecraft class's own class loader so the authlib
        // classes it looks up match the game's.
        this(MinecraftClass, names, minecraft, vanillaService(MinecraftClass.getClassLoader()));
    }

    /**
     * Returns a check that accepts only the exact Yggdrasil service class, the expected join
     * endpoint and disabled authlib debug logging. A null or non-boolean debug answer is also
     * rejected.
     */
    private static ServiceCheck vanillaService(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> yggdrasil = loader.loadClass("com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService");
        Field endpoint = yggdrasil.getDeclaredField("JOIN_URL");
        endpoint.setAccessible(true);
        Field authLogger = loader.loadClass("com.mojang.authlib.HttpAuthenticationService").getDeclaredField("LOGGER");
        authLogger.setAccessible(true);
        Object logger = authLogger.get(null);
        Method debug = authLogger.getType().getMethod("isDebugEnabled");
        return service -> {
            if (service == null || service.getClass() != yggdrasil) return ineligible("unexpected session service");
            if (!"https://sessionserver.mojang.com/session/minecraft/join"
                    .equals(String.valueOf(endpoint.get(null)))) return ineligible("unexpected join endpoint");
            if (!Boolean.FALSE.equals(debug.invoke(logger))) return ineligible("authlib debug logging enabled");
            return true;
        };
    }

    LegacyBadgeAccounts(Class<?> MinecraftClass, Mappings names, Object minecraft, ServiceCheck serviceCheck)
            throws ReflectiveOperationException {
        // Production timing uses System.nanoTime, so nextJoin and retryAfter are in nanoseconds.
        this(MinecraftClass, names, minecraft, serviceCheck, System::nanoTime);
    }

    LegacyBadgeAccounts(Class<?> MinecraftClass, Mappings names, Object minecraft, ServiceCheck serviceCheck,
            LongSupplier clock) throws ReflectiveOperationException {
        this.clock = clock;
        // Starting nextJoin at the current reading allows the first join immediately.
        nextJoin = clock.getAsLong();
        this.minecraft = minecraft;
        this.serviceCheck = serviceCheck;
        getSession = MinecraftClass.getMethod(Mappings.Member.GET_SESSION.in(names));
        getService = MinecraftClass.getMethod(Mappings.Member.GET_SESSION_SERVICE.in(names));

        // Each lookup uses the return type of the previous one, so a member missing from the
        // mappings fails construction with NoSuchMethodException.
        Class<?> session = getSession.getReturnType();
        getProfile = session.getMethod(Mappings.Member.SESSION_PROFILE.in(names));
        getType = session.getMethod(Mappings.Member.SESSION_TYPE.in(names));
        getToken = session.getMethod(Mappings.Member.SESSION_TOKEN.in(names));
        Class<?> profile = getProfile.getReturnType();
        getId = profile.getMethod("getId");
        getName = profile.getMethod("getName");
        join = getService.getReturnType()
                .getMethod("joinServer", profile, String.class, String.class);
    }

    /** Observes the current self-login context and binds or withdraws the signer. */
    public synchronized void update(UUID local) {
        try {
            // A null player means no login context, so any binding is withdrawn and nothing new is
            // bound.
            Object session = local == null ? null : getSession.invoke(minecraft);
            if (session != observedSession || !Objects.equals(local, observedPlayer)) {
                withdraw();
                // The observed state is recorded before bind runs, so a session that fails to bind
                // is not retried until the session or player changes.
                observedSession = session;
                observedPlayer = local;
                if (session != null) {
                    signer = bind(session, local);
                    if (signer != null && BadgeSessions.current() != null) {
                        BadgeLog.info("using externally registered account");
                    }
                } else if (local != null) BadgeLog.info("signer unavailable: missing game session");
            }
            // Runs on every call, so a kept signer is registered as soon as an external account
            // leaves the registry.
            if (signer != null && BadgeSessions.current() == null) {
                replace(null, signer);
                if (BadgeSessions.current() == signer) BadgeLog.info("signer bound");
            }
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            BadgeLog.info("signer binding failed: " + unavailable.getClass().getSimpleName());
            withdraw();
        }
    }

    /**
     * Returns null, after logging why, unless the session is a non-legacy one whose profile
     * matches the local UUID, has a valid name, is not an offline-mode or nil UUID, carries a
     * usable token and uses an accepted service. A null account type is accepted.
     */
    private Signer bind(Object session, UUID local) throws ReflectiveOperationException {
        Enum<?> type = (Enum<?>)getType.invoke(session);
        if (type != null && !"MOJANG".equals(type.name())) return unbound("legacy account type");
        Object profile = getProfile.invoke(session);
        if (profile == null || !local.equals(getId.invoke(profile))) {
            return unbound("world and session UUIDs differ");
        }
        String name = (String)getName.invoke(profile);
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            return unbound("invalid profile name");
        }

        // This is the UUID offline mode derives from the name, so a match means the player is not
        // authenticated.
        UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (local.equals(offlineId) || (local.getLeastSignificantBits() == 0L
                && local.getMostSignificantBits() == 0L)) {
            return unbound("offline or empty UUID");
        }
        if (!usable((String) getToken.invoke(session))) return unbound("missing session credential");
        // No unbound call here, because the service check logs its own reason through ineligible.
        if (!serviceCheck.accepts(getService.invoke(minecraft))) return null;
        return new Signer(session, profile, local, name);
    }

    private static boolean ineligible(String reason) {
        BadgeLog.info("session service unavailable: " + reason);
        return false;
    }

    private Signer unbound(String reason) {
        BadgeLog.info("signer unavailable: " + reason);
        return null;
    }

    private static boolean usable(String token) {
        return token != null && !token.trim().isEmpty()
                && !"0".equals(token) && !"-".equals(token);
    }

    /**
     * Compare-and-set on the registry, so withdrawing never removes an account registered by
     * someone else.
     */
    private static void replace(BadgeAccount expected, BadgeAccount replacement) {
        synchronized (BadgeSessions.class) {
            if (BadgeSessions.current() == expected) BadgeSessions.set(replacement);
        }
    }

    /**
     * The local binding is dropped even when the registry already holds a different account.
     */
    private void withdraw() {
        if (signer != null) replace(signer, null);
        signer = null;
    }
}

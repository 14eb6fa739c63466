/*
 * Watches the client's logged-in user through reflective handles. When that user is an online
 * account matching the given player, it publishes a Signer as the shared BadgeSessions account.
 * The Signer proves that account by calling the session service's joinServer with the user's
 * access token and a challenge. Before the call it checks the service with BadgeServiceCheck and
 * applies a per-instance cooldown. update must be called repeatedly to follow account switches,
 * and close stops it for good. Mutable state is guarded by this object's monitor, and publishing
 * or withdrawing the shared account also locks BadgeSessions.class.
 */
package neutron.adapter.common.badges;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import neutron.bridge.BadgeSessions;
import neutron.spi.NameResolver;

public final class ModernBadgeAccounts implements AutoCloseable {
    private static final String USER = "net/minecraft/client/User";
    private static final String SERVICES = "net/minecraft/server/Services";
    private static final String AUTH = "com/mojang/authlib/minecraft/";
    /**
     * Challenges are the literal nb1 followed by exactly 32 lowercase hex digits.
     */
    private static final Pattern CHALLENGE =
            Pattern.compile("nb1[0-9a-f]{32}");
    /**
     * Accepted account names are 1 to 16 letters, digits or underscores.
     */
    private static final Pattern USERNAME =
            Pattern.compile("[A-Za-z0-9_]{1,16}");

    /**
     * Captured at construction. Signing refuses to run on this thread, so the instance is expected
     * to be built on the client thread.
     */
    private final Thread clientThread = Thread.currentThread();
    private final MethodHandle user;
    private final MethodHandle service;
    private final MethodHandle userApi;
    private final MethodHandle id;
    private final MethodHandle name;
    private final MethodHandle token;
    private final MethodHandle profile;
    private final MethodHandle userType;
    private final Method profileId;
    private final Method profileName;
    private final Method join;
    private final Object offline;
    private final Object msa;
    private final BadgeServiceCheck serviceCheck;
    /**
     * Together with observedService and observedPlayer, this holds the last seen inputs, so update
     * rebinds only when one of them changes.
     */
    private Object observedUser;
    private Object observedService;
    private UUID observedPlayer;
    private Signer signer;
    private boolean closed;
    /**
     * Starts at construction time, so the first signing attempt passes the cooldown immediately.
     */
    private long nextJoin = System.nanoTime();

    public ModernBadgeAccounts(String releaseId, NameResolver names, ClassLoader loader,
                               Object minecraft) throws ReflectiveOperationException {
        this(releaseId, names, loader, minecraft,
                BadgeServiceCheck.vanilla(releaseId, loader));
    }

    ModernBadgeAccounts(String releaseId, NameResolver names, ClassLoader loader,
                        Object minecraft, BadgeServiceCheck serviceCheck)
            throws ReflectiveOperationException {
        this.serviceCheck = serviceCheck;
        BadgeBindings bindings = new BadgeBindings(releaseId, names, loader);
        // 1.20.1 passes a GameProfile to joinServer instead of a UUID. 1.20.1 and 1.21.4 reach the
        // session service directly from Minecraft and also expose a user type that must be MSA.
        boolean legacyProfile = releaseId.equals("1.20.1");
        boolean legacyService = legacyProfile || releaseId.equals("1.21.4");
        String sessionType = AUTH + (releaseId.equals("26.3")
                ? "SessionService" : "MinecraftSessionService");
        user = bindings.method(
                "net/minecraft/client/Minecraft#getUser()" + BadgeBindings.ref(USER)
        ).bindTo(minecraft);
        userApi = bindings.field(
                "net/minecraft/client/Minecraft#userApiService"
        ).bindTo(minecraft);
        offline = userApi.type().returnType().getField("OFFLINE").get(null);
        if (legacyService) {
            service = bindings.method(
                    "net/minecraft/client/Minecraft#getMinecraftSessionService()"
                            + BadgeBindings.ref(sessionType)
            ).bindTo(minecraft);
            userType = bindings.method(
                    USER + "#getType()"
                            + BadgeBindings.ref(USER + "$Type")
            );
            msa = BadgeBindings.call(bindings.staticField(
                    USER + "$Type#MSA"
            ));
        } else {
            MethodHandle services = bindings.method(
                    "net/minecraft/client/Minecraft#services()" + BadgeBindings.ref(SERVICES)
            ).bindTo(minecraft);
            // Newer releases reach the session service in two steps, services() and then
            // sessionService(), fused here into one handle that takes no arguments.
            service = MethodHandles.filterReturnValue(services, bindings.method(
                    SERVICES + "#sessionService()"
                            + BadgeBindings.ref(sessionType)));
            userType = null;
            msa = null;
        }
        id = bindings.method(USER + "#getProfileId()Ljava/util/UUID;");
        name = bindings.method(USER + "#getName()Ljava/lang/String;");
        token = bindings.method(USER + "#getAccessToken()Ljava/lang/String;");
        profile = legacyProfile
                ? bindings.method(USER + "#getGameProfile()Lcom/mojang/"
                + "authlib/GameProfile;")
                : null;
        // identity is the first parameter type of joinServer: UUID normally, or GameProfile where
        // getGameProfile is bound.
        Class<?> identity = profile == null
                ? UUID.class : profile.type().returnType();
        profileId = profile == null ? null : identity.getMethod("getId");
        profileName = profile == null ? null : identity.getMethod("getName");
        join = service.type().returnType().getMethod("joinServer",
                identity, String.class, String.class);
        // A non-void joinServer is treated like a missing one, so construction fails instead of
        // binding an unexpected method.
        if (join.getReturnType() != void.class) {
            throw new NoSuchMethodException("joinServer");
        }
    }

    public synchronized void update(UUID player) {
        if (closed) return;
        try {
            BadgeSessions.Account official = BadgeSessions.current();
            // A foreign account, or a cleared slot, means ours was replaced. Our signer is
            // withdrawn and observedUser is reset so binding starts over; if a foreign account is
            // present, nothing more is done on this call.
            if (official != signer) {
                withdraw();
                observedUser = null;
                if (official != null) return;
            }
            Object session = player == null ? null : BadgeBindings.call(user);
            Object api = session == null ? null : BadgeBindings.call(userApi);
            // A null or OFFLINE user API counts as no session, so offline play never binds.
            if (api == null || api == offline) session = null;
            Object sessionService = session == null ? null : BadgeBindings.call(service);
            // Comparisons are by identity: a new user or service object, or another player, drops
            // the old signer before any rebinding.
            if (session != observedUser || sessionService != observedService
                    || !Objects.equals(player, observedPlayer)) {
                withdraw();
                observedUser = session;
                observedService = sessionService;
                observedPlayer = player;
                if (session != null && sessionService != null) {
                    signer = bind(session, sessionService, player);
                }
            }
            if (signer != null) {
                // The check and the set happen under the same lock withdraw uses, so an account
                // published elsewhere is never overwritten.
                synchronized (BadgeSessions.class) {
                    if (BadgeSessions.current() == null) BadgeSessions.set(signer);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError unavailable) {
            // The observed values are kept, so after a failure no signer is bound again until one
            // of them changes.
            withdraw();
        }
    }

    private Signer bind(Object session, Object sessionService, UUID player)
            throws ReflectiveOperationException {
        if (userType != null && BadgeBindings.call(userType, session) != msa) return null;
        Object userId = BadgeBindings.call(id, session);
        // The user id must equal player, and the nil UUID is refused.
        if (!player.equals(userId) || player.equals(new UUID(0L, 0L))) return null;
        String account = (String) BadgeBindings.call(name, session);
        if (account == null || !USERNAME.matcher(account).matches()) return null;
        // This is the name-based UUID that offline mode derives from "OfflinePlayer:" plus the
        // name. A player id equal to it marks an offline account and is refused.
        UUID offline = UUID.nameUUIDFromBytes(("OfflinePlayer:" + account)
                .getBytes(StandardCharsets.UTF_8));
        if (player.equals(offline) || !usable((String) BadgeBindings.call(token, session))) {
            return null;
        }
        Object offered = player;
        // With a GameProfile argument, the profile's id and name must also match the user.
        if (profile != null) {
            offered = BadgeBindings.call(profile, session);
            if (offered == null || !player.equals(profileId.invoke(offered))
                    || !account.equals(profileName.invoke(offered))) {
                return null;
            }
        }
        return new Signer(session, sessionService, player, account, offered);
    }

    private static boolean usable(String token) {
        // Blank, "0" and "-" tokens are refused just like a missing one.
        return token != null && !token.isBlank()
                && !token.equals("0") && !token.equals("-");
    }

    private void withdraw() {
        synchronized (BadgeSessions.class) {
            // Clears the shared slot only if it still holds our signer, so another component's
            // account is left in place; the local signer is dropped either way.
            if (signer != null && BadgeSessions.current() == signer) {
                BadgeSessions.set(null);
            }
        }
        signer = null;
    }

    @Override
    public synchronized void close() {
        // Every later update becomes a no-op.
        closed = true;
        withdraw();
        observedUser = observedService = null;
        observedPlayer = null;
    }

    private final class Signer implements BadgeSessions.Account {
        private final Object session;
        private final Object sessionService;
        private final Object argument;
        private final UUID uuid;
        private final String username;

        Signer(Object session, Object sessionService, UUID uuid,
               String username, Object argument) {
            this.session = session;
            this.sessionService = sessionService;
            this.uuid = uuid;
            this.username = username;
            this.argument = argument;
        }

        @Override
        public UUID uuid() { return uuid; }

        @Override
        public String name() { return username; }

        private void requireCurrent() throws IOException {
            // Both the shared slot and this instance must still point at this signer.
            if (BadgeSessions.current() != this || signer != this) {
                throw new IOException("Badge session changed");
            }
            Object api = BadgeBindings.call(userApi);
            // The live user and session service must be the same objects bound into this signer,
            // and the user API must still be online; otherwise the signer is withdrawn.
            if (BadgeBindings.call(user) != session || BadgeBindings.call(service) != sessionService
                    || api == null || api == offline) {
                withdraw();
                throw new IOException("Badge session changed");
            }
        }

        @Override
        public void joinBadgeChallenge(String challenge) throws IOException {
            if (challenge == null || !CHALLENGE.matcher(challenge).matches()) {
                throw new IOException("Invalid badge challenge");
            }
            // The join call is made synchronously, so it must run on a thread other than the
            // client thread. An already interrupted worker is refused.
            if (Thread.currentThread() == clientThread
                    || Thread.currentThread().isInterrupted()) {
                throw new IOException("Badge worker unavailable");
            }
            try {
                synchronized (ModernBadgeAccounts.this) {
                    requireCurrent();
                    long now = System.nanoTime();
                    // Subtracting before comparing keeps nanoTime ordering correct across
                    // overflow. For example, an attempt at 10 s sets nextJoin to 15 s, and one at
                    // 12 s gives -3 s and is refused.
                    if (now - nextJoin < 0) {
                        throw new IOException("Badge signing cooldown");
                    }
                    // The cooldown is charged before the service check and the join, so failed
                    // attempts count too.
                    nextJoin = now + TimeUnit.SECONDS.toNanos(5);
                }
                if (!serviceCheck.accepts(sessionService)) {
                    throw new IllegalStateException();
                }
                // The service check ran outside the monitor, so currency is verified again before
                // the token is read.
                synchronized (ModernBadgeAccounts.this) { requireCurrent(); }
                String credential = (String) BadgeBindings.call(token, session);
                if (!usable(credential)) throw new IllegalStateException();
                // Method.invoke wraps any exception from joinServer in InvocationTargetException,
                // which the catch below treats as a failure.
                join.invoke(sessionService, argument, credential, challenge);
                // A session change during the join is still reported, as the IOException from
                // requireCurrent, which the catch below does not intercept.
                synchronized (ModernBadgeAccounts.this) { requireCurrent(); }
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError unavailable) {
                // Failures withdraw this signer only if it is still the current one, and are
                // reported as a generic IOException.
                synchronized (ModernBadgeAccounts.this) {
                    if (signer == this) withdraw();
                }
                throw new IOException("Badge signing unavailable");
            }
        }
    }
}

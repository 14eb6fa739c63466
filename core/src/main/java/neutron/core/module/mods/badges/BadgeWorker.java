/*
 * Runs a background daemon loop that publishes this account's badge presence (its equipment and an
 * optional emote) to a badge service, withdraws that presence when broadcasting stops or the
 * worker closes, and fetches batches of other players' badges and cosmetics. Synchronized setters
 * update volatile state and call notifyAll to wake the loop from its 100 ms wait. Each pass of run
 * takes a snapshot of the generation counter, then handles withdrawal, publication and lookups in
 * that order. Each of these steps is gated by its own Schedule and by service cooldowns.
 * Publishing needs a session token from a challenge, account join and auth exchange, and failures
 * back off exponentially. Nothing is sent until start is called with a valid service URL.
 */
package neutron.core.module.mods.badges;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import neutron.bridge.BadgeSessions;
import neutron.core.cosmetics.Catalog;
import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeEquipment;
import neutron.core.portable.badges.BadgeLookup;
import neutron.core.portable.badges.BadgePolicy;
import neutron.core.portable.badges.BadgeService;
import neutron.core.portable.badges.PresenceEmote;
import neutron.core.portable.badges.PresencePublication;
import neutron.core.portable.badges.PresenceWatch;
import neutron.core.portable.emotes.EmotePlayback;

public final class BadgeWorker implements AutoCloseable {
	private final PresenceWatch watch;
	/**
	 * Minimum gap between challenge signings; it also caps how long before expiry a session is
	 * renewed.
	 */
	static final int SIGNING_COOLDOWN_MS = 5000;
	private final PresencePublication publication;
	/**
	 * Owner identity passed to every publication call, so visible, hidden and retry requests are
	 * attributed to this worker.
	 */
	private final Object publicationOwner = new Object();
	private final URI base;
	private final BadgeSessions.Account account;
	private final UUID accountId;
	private final boolean registryAccount;
	private final BadgeLookup lookup;
	private final LongSupplier nanoTime;
	/**
	 * Every millisecond time from now() is measured from this construction instant, so schedule
	 * times start near zero.
	 */
	private final long origin;
	private volatile boolean closed;
	private volatile boolean broadcast;
	/**
	 * Incremented on each broadcast toggle. The loop takes a snapshot of it, publish work whose
	 * snapshot no longer matches is dropped, and a token remembers the generation it was issued
	 * under.
	 */
	private volatile long generation;
	private volatile Map<String, String> equipment = Collections.emptyMap();
	final Runnable task = this::run;
	private Thread thread;
	private BadgeHttp transport;

	/**
	 * Equipment last accepted by the server, or null when nothing is known to be published; null
	 * turns off the change-driven rescheduling in run.
	 */
	private Map<String, String> publishedEquipment;
	private volatile PresenceEmote localEmote;
	private PresenceEmote publishedEmote;
	private final PresencePublication.Pacer pacer = new PresencePublication.Pacer();
	/**
	 * Earliest now() time at which changed equipment or a new emote may be republished, as given
	 * by the pacer.
	 */
	private long changeReady;
	private volatile boolean renderedLookups;
	private volatile boolean legacyLookup;
	/**
	 * True when the current session accepts full cosmetics and emotes. It is read from the auth
	 * response and cleared if the server rejects an extended heartbeat.
	 */
	private boolean extended;
	private long nextChallenge;

	private String token;
	private long expiresAt;
	private long renewAt;
	/**
	 * Set before every heartbeat attempt and cleared only after a successful hide, so a heartbeat
	 * with an unknown outcome still leads to a withdrawal.
	 */
	private boolean mayBeVisible;
	private long renewalMillis;
	private long tokenGeneration;
	/**
	 * Service cooldown taken from failure responses; every schedule waits until this time as well
	 * as its own ready time.
	 */
	private long serviceReady;

	private final Schedule presence = new Schedule();
	private final Schedule batches = new Schedule();
	private final Schedule withdrawal = new Schedule();

	public BadgeWorker(String serviceUrl, BadgeSessions.Account account) {
		this(serviceUrl, account, System::nanoTime);
	}

	BadgeWorker(String serviceUrl, BadgeSessions.Account account, LongSupplier nanoTime) {
		this.nanoTime = nanoTime;
		origin = nanoTime.getAsLong();
		lookup = new BadgeLookup(nanoTime);
		base = BadgeHttp.endpoint(serviceUrl);
		watch = new PresenceWatch(base, new HttpTransport().badges(), lookup, nanoTime);
		this.account = account;
		// An account taken from the session registry stays valid only while it is still current.
		registryAccount = account != null && account == BadgeSessions.current();
		accountId = account == null ? null : account.uuid();
		// Publication is keyed by the account id captured at construction.
		publication = PresencePublication.forPlayer(base, accountId);
	}

	public static boolean validServiceUrl(String value) {
		return BadgeHttp.endpoint(value) != null;
	}

	public synchronized void start() {
		// Starts at most one thread, and none after close or when the URL gave no endpoint.
		if (thread == null && !closed && base != null) {
			thread = new Thread(task, "Neutron badges");
			thread.setDaemon(true);
			// The worker needs no context class loader.
			thread.setContextClassLoader(null);
			thread.start();
		}
	}

	public synchronized void setEmote(EmotePlayback playback) {
		if (closed || !broadcast) return;
		// Each call gets a fresh random id, and publishedEmote is compared by reference, so even a
		// repeated playback counts as a change.
		localEmote = playback == null ? null : new PresenceEmote(UUID.randomUUID(), playback);
		notifyAll();
	}

	public synchronized EmotePlayback rendered(UUID id) {
		if (closed || id == null) return null;
		watch.seen(id);
		renderedLookups = true;
		return lookup.rendered(id, !legacyLookup);
	}

	public synchronized void setBroadcast(boolean enabled) {
		if (broadcast == enabled || closed) return;
		// Bumping the generation makes in-flight publish work under the old value give up and lets
		// needsWithdrawal see that the token belongs to an earlier generation.
		generation++;
		broadcast = enabled;
		if (!enabled) localEmote = null;
		notifyAll();
	}

	public synchronized void setCosmetics(Map<String, String> values) {
		if (closed) return;
		Map<String, String> bundled = BadgeEquipment.bundledEquipment(values);
		// An unchanged bundle returns early without waking the loop.
		if (equipment.equals(bundled)) return;
		equipment = bundled;
		notifyAll();
	}
	public Map<String, String> cosmetics(UUID id) { return closed ? Collections.emptyMap() : lookup.cosmetics(id); }

	public synchronized void request(UUID id) {
		if (closed || base == null) return;
		// The account's own id is requested but never added to the watch.
		if (id != null && !id.equals(accountId)) watch.seen(id);
		lookup.request(id);
	}

	public String badge(UUID id) {
		return closed ? null : lookup.badge(id);
	}

	@Override public synchronized void close() {
		if (closed) return;
		closed = true;
		watch.close();
		lookup.clear();
		// Interrupt only when the in-flight request, if any, could be cancelled.
		if (thread != null && (transport == null || transport.cancel())) thread.interrupt();
		// Wakes the loop from its wait so it sees closed right away.
		notifyAll();
	}

	private void run() {
		synchronized (this) {
			if (closed || base == null) return;
			thread = Thread.currentThread();
		}
		try (BadgeHttp http = new BadgeHttp(base)) {
			synchronized (this) {
				if (closed) return;
				transport = http;
			}
			try {
				while (!closed) {
					// Snapshot compared against generation during this pass, so a toggle part way
					// through the pass stops publication under stale intent.
					long observed = generation;
					if (needsWithdrawal(observed) && ready(withdrawal)) {
						hide(http);
						// Once the session is gone, presence may publish again right away.
						if (token == null) presence.success(now(), 0);
					}
					// This can only move presence earlier. For example, with presence.ready at
					// 30000 and changeReady at 12000, the next heartbeat becomes due at 12000.
					if (publishedEquipment != null && (!publishedEquipment.equals(equipment)
							|| extended && publishedEmote != localEmote)) presence.ready = Math.min(presence.ready, changeReady);
					if (BadgePolicy.shouldPublish(broadcast, account != null, needsWithdrawal(observed)) && ready(presence))
						publish(http, observed);
					watch.maintain();
					if (!closed && ready(batches)) fetchBatch(http);
					synchronized (this) {
						// Waits only when nothing changed since the snapshot; after a toggle the
						// next pass starts at once.
						if (!closed && generation == observed) wait(100);
					}
				}
			} catch (InterruptedException ignored) {
			} finally {
				// Clear the interrupt so the best-effort withdrawal can still use the connection.
				Thread.interrupted();
				// A withdrawal that is due is tried once on the live connection. Any remaining
				// delay is handed to the publication with a callback that opens its own BadgeHttp,
				// because this one is closed when the try block ends; the callback returns the
				// next delay.
				long delay = withdrawalDelay();
				if (delay <= 0) {
					hide(http);
					delay = withdrawalDelay();
				}
				if (delay > 0) publication.retryWithdrawal(publicationOwner, delay,
					() -> { try (BadgeHttp disposable = new BadgeHttp(base)) { hide(disposable); } catch (IOException failure) { failed(withdrawal, failure); } return withdrawalDelay(); });
				synchronized (this) {
					transport = null;
					thread = null;
				}
			}
		} catch (IOException ignored) {
		}
	}

	private boolean needsWithdrawal(long observed) {
		return BadgePolicy.needsWithdrawal(mayBeVisible, token != null, tokenGeneration, observed);
	}

	private long withdrawalDelay() {
		// Zero when nothing may be visible. Otherwise it is the time until the latest of the watch
		// cooldown, the service cooldown and the withdrawal schedule. For example,
		// withdrawal.ready 8000, serviceReady 5000 and now 6000 give 2000.
		return !mayBeVisible && token == null ? 0 : Math.max(watch.serviceReady(origin), Math.max(serviceReady, withdrawal.ready)) - now();
	}

	private long now() { return TimeUnit.NANOSECONDS.toMillis(nanoTime.getAsLong() - origin); }
	private boolean ready(Schedule schedule) { return now() >= Math.max(watch.serviceReady(origin), Math.max(serviceReady, schedule.ready)); }

	private boolean wants(long observed) {
		return !closed && broadcast && generation == observed && currentAccount();
	}

	private boolean currentAccount() {
		// A registry account counts only while it is still the current session, and its uuid must
		// still equal the one captured at construction.
		return accountId != null &&
			(!registryAccount || account == BadgeSessions.current()) && accountId.equals(account.uuid());
	}

	private boolean authenticate(BadgeHttp http, long observed, boolean hiding) throws IOException {
		if (!currentAccount()) return false;
		if (now() < nextChallenge) {
			(hiding ? withdrawal : presence).ready = nextChallenge;
			return false;
		}
		String name = account.name();
		if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) throw new IOException("Invalid badge account");
		// Withdrawal skips the wants check, because it must go ahead after broadcasting has been
		// switched off.
		if (!currentAccount() || !hiding && !wants(observed)) return false;
		// The cooldown is set before the request, so a failed exchange still waits five seconds
		// before the next signing.
		nextChallenge = now() + SIGNING_COOLDOWN_MS;
		Map<?, ?> challenge = http.post("challenge",
			fields("name", name, "uuid", accountId.toString()), null, hiding);
		String id = string(challenge.get("serverId"));
		long challengeExpires = expiry(challenge);
		if (!BadgeAccount.validChallenge(id) || challengeExpires <= epochSeconds())
			throw new IOException("Invalid badge challenge");
		// Account ownership and pacing may have changed during the first exchange.
		if (!currentAccount() || !hiding && !wants(observed)) return false;
		try {
			account.joinBadgeChallenge(id);
		} catch (LegacyBadgeAccounts.RetryJoin cooldown) {
			// The join's requested delay replaces the standard cooldown, and rethrowing sends it
			// through the caller's failure backoff.
			nextChallenge = now() + cooldown.delayMillis;
			throw cooldown;
		}
		BadgeLog.info("join ok");
		if (!currentAccount() || !hiding && !wants(observed)) return false;
		// The signed challenge must still be valid when the server verifies the join.
		if (challengeExpires <= epochSeconds()) throw new IOException("Badge challenge expired while signing");
		Map<?, ?> session = http.post("auth", fields("name", name, "serverId", id), null, hiding);
		String candidate = string(session.get("token"));
		long expiresMillis = TimeUnit.SECONDS.toMillis(expiry(session));
		long wallTime = System.currentTimeMillis();
		if (!candidate.matches("[A-Za-z0-9._~+/=-]{1,512}") || expiresMillis <= wallTime)
			throw new IOException("Invalid badge session");
		// The lifetime comes from the wall clock but is stored on the monotonic now() scale. With
		// 600 s left, renewal is due 5000 ms before expiry; with 4000 ms left, it is due 2000 ms
		// before.
		long lifetime = expiresMillis - wallTime;
		expiresAt = now() + lifetime;
		renewAt = expiresAt - Math.min(SIGNING_COOLDOWN_MS, lifetime / 2);
		// Compatibility must be known before this heartbeat or its failure mapping.
		extended = Boolean.TRUE.equals(session.get("emotePresence"));
		renewalMillis = BadgeService.renewalMillis(session);
		// Ties the token to the generation it was issued under, which publish and needsWithdrawal
		// check.
		tokenGeneration = observed;
		token = candidate;
		return true;
	}

	private void publish(BadgeHttp http, long observed) {
		try {
			if (!wants(observed)) return;
			// Authenticates when there is no token or when renewal is due.
			if ((token == null || now() >= renewAt) && !authenticate(http, observed, false)) return;
			// A token from an earlier broadcast generation is never used to publish.
			if (!wants(observed) || tokenGeneration != observed) return;
			// Capture one immutable visual identity for legacy fallback and current state.
			Map<String, String> snapshot = equipment;
			Map<String, Object> heartbeat = new HashMap<>();
			heartbeat.put("visible", true);
			heartbeat.put("cosmetics", extended ? snapshot : Catalog.legacyEquipment(snapshot));
			PresenceEmote play = localEmote;
			if (extended && play != null) {
				Map<String, Object> wire = play.wire(nanoTime.getAsLong());
				if (wire != null) heartbeat.put("emote", wire);
			}
			mayBeVisible = true;
			try { publication.visible(publicationOwner, () -> http.post("heartbeat", heartbeat, token)); }
			catch (BadgeHttp.Failure rejected) {
				// Only a 400 or 422 on an extended heartbeat triggers the legacy retry; any other
				// failure goes to the catch below.
				if (!extended || rejected.status != 400 && rejected.status != 422) throw rejected;
				// The server rejected the extended payload; fall back to the legacy format.
				extended = false;
				if (!wants(observed)) return;
				heartbeat.remove("emote");
				heartbeat.put("cosmetics", Catalog.legacyEquipment(snapshot));
				publication.visible(publicationOwner, () -> http.post("heartbeat", heartbeat, token));
			}
			// On the first successful publication, drop the cached miss for this account.
			if (publishedEquipment == null) lookup.invalidateMiss(accountId);
			publishedEmote = play;
			changeReady = pacer.published(now());
			publishedEquipment = snapshot;
			// The next heartbeat comes after renewalMillis, but never later than the token renewal
			// time.
			presence.success(now(), renewalMillis);
			presence.ready = Math.min(presence.ready, renewAt);
		} catch (IOException | RuntimeException failure) {
			// A 401 drops the token so the next attempt authenticates again.
			if (failure instanceof BadgeHttp.Failure &&
					((BadgeHttp.Failure) failure).status == 401) token = null;
			publishedEquipment = null;
			failed(presence, failure);
		}
	}

	private void hide(BadgeHttp http) {
		// Clearing this means the next successful publish counts as a first publication again.
		publishedEquipment = null;
		if (token == null && !mayBeVisible) return;
		try {
			// An expired or missing token needs a new session to hide, unless nothing may be
			// visible, in which case the token is simply dropped.
			if (token == null || now() >= expiresAt) {
				if (!mayBeVisible) {
					token = null;
					return;
				}
				// Uses the token's own generation and the hiding flag, so authentication is not
				// blocked by broadcast being off.
				if (!authenticate(http, tokenGeneration, true)) return;
			}
			publication.hidden(publicationOwner, () -> http.post("heartbeat", Collections.singletonMap("visible", false), token));
			token = null;
			mayBeVisible = false;
			withdrawal.success(now(), 0);
		} catch (IOException | RuntimeException failure) {
			if (failure instanceof BadgeHttp.Failure &&
					((BadgeHttp.Failure) failure).status == 401) token = null;
			failed(withdrawal, failure);
		}
	}

	private void fetchBatch(BadgeHttp http) {
		List<UUID> ids = lookup.nextBatch();
		if (ids.isEmpty()) return;
		try {
			Map<String, Object> request = new HashMap<>();
			request.put("uuids", ids);
			request.put("includeCosmetics", true);
			// Emotes are requested only after rendered has been called and while the server has
			// not rejected them.
			boolean emotes = renderedLookups && !legacyLookup;
			if (emotes) request.put("includeEmotes", true);
			// Time the request was sent, handed to the lookup with the response.
			long sent = nanoTime.getAsLong();
			Map<?, ?> response;
			try { response = http.post("lookup", request, null); }
			catch (BadgeHttp.Failure rejected) {
				if (!emotes || rejected.status != 400 && rejected.status != 422) throw rejected;
				// The server rejected emote lookups; use legacy lookups from now on.
				legacyLookup = true;
				request.remove("includeEmotes");
				response = http.post("lookup", request, null);
			}
			// Emotes are passed as included only if the request that succeeded actually asked for
			// them.
			lookup.completeWire(ids, response, emotes && !legacyLookup, sent);
			watch.capability(Boolean.TRUE.equals(response.get("presenceWatch")));
			// After a success, the next batch may go one second later.
			batches.success(now(), 1000L);
		} catch (IOException | RuntimeException failure) {
			// Failed ids go back to the lookup so a later batch asks for them again.
			lookup.retry(ids);
			failed(batches, failure);
		}
	}

	private void failed(Schedule schedule, Exception failure) {
		cooldown(failure);
		// Exponential backoff: the first failure waits 2000 ms, then 4000, 8000 and so on, capped
		// at 60000.
		schedule.ready = now() + schedule.retry;
		schedule.retry = Math.min(60000, schedule.retry * 2);
	}

	private void cooldown(Exception failure) {
		if (failure instanceof BadgeHttp.Failure) {
			long seconds = ((BadgeHttp.Failure) failure).cooldownSeconds;
			watch.defer(seconds);
			// Keeps the latest cooldown, so a shorter one never cuts short a longer one already in
			// force.
			serviceReady = Math.max(serviceReady, now() + TimeUnit.SECONDS.toMillis(seconds));
		}
	}

	private static Map<String, String> fields(String first, String firstValue, String second, String secondValue) {
		Map<String, String> result = new HashMap<>();
		result.put(first, firstValue);
		result.put(second, secondValue);
		return result;
	}

	private static long epochSeconds() { return System.currentTimeMillis() / 1000; }

	private static long expiry(Map<?, ?> object) throws IOException {
		Object value = object.get("expires");
		if (!(value instanceof Number)) throw new IOException("Missing expiry");
		double seconds = ((Number) value).doubleValue();
		// Reject non-finite and non-integral values before narrowing.
		if (!Double.isFinite(seconds) || seconds != Math.rint(seconds)) throw new IOException("Invalid expiry");
		// For example, 1.0e9 passes the check and becomes 1000000000, while 1.5 has been rejected
		// above.
		return ((Number) value).longValue();
	}

	private static String string(Object value) throws IOException {
		if (!(value instanceof String)) throw new IOException("Expected a string");
		return (String) value;
	}

	/**
	 * ready is the earliest now() time at which the step may run; retry is the next failure delay,
	 * reset to 2000 on success.
	 */
	private static final class Schedule {
		long ready;
		long retry = 2000;

		void success(long now, long interval) { ready = now + interval; retry = 2000; }
	}
}

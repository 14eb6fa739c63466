/*
 * Resolves a player UUID to a ranking tier fetched over HTTP from a configurable endpoint, and
 * never blocks the caller while doing so. tier() answers from a cache, and on a miss it hands at
 * most one request at a time to a single worker thread. The worker writes its answer into the
 * volatile completed field. publish() then moves that answer into the cache and advances the cache
 * clock, so publish() must be called regularly for misses to resolve and for entries to age.
 * configure() switches endpoints, and answers fetched for an older endpoint are dropped. Failed or
 * empty lookups are cached as null with a shorter lifetime.
 */
package neutron.core.module.mods.tiertagger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import neutron.core.module.config.Json;

/**
 * Coordinates one ranking lookup at a time. Lookups are serial and spaced at least
 * REQUEST_INTERVAL apart; answers are cached per player.
 */
final class TierLookup {
  /**
   * Cached answer, where a null tier is a remembered miss and fetchedAt is the cacheTime at which
   * publish() stored it.
   */
  private static final class Entry {
    final Tier tier;
    final long fetchedAt;

    Entry(Tier tier, long fetchedAt) {
      this.tier = tier;
      this.fetchedAt = fetchedAt;
    }
  }

  /**
   * Handoff from the worker to publish(). It carries the endpoint object the request used, so
   * publish can discard the answer if configure has since replaced that object. It also carries
   * the clock reading taken when the request began, which spaces the next request.
   */
  private static final class Result {
    final URI endpoint;
    final UUID id;
    final Tier tier;
    final long startedAt;

    Result(URI endpoint, UUID id, Tier tier, long startedAt) {
      this.endpoint = endpoint;
      this.id = id;
      this.tier = tier;
      this.startedAt = startedAt;
    }
  }

  private static final long REQUEST_INTERVAL = TimeUnit.MILLISECONDS.toNanos(500L);
  private static final long HIT_TTL = TimeUnit.MINUTES.toNanos(10L);
  private static final long MISS_TTL = TimeUnit.MINUTES.toNanos(2L);
  /**
   * Once the map grows past this size, publish() evicts the least recently read or written entry.
   */
  private static final int MAX_CACHE_ENTRIES = 2048;
  /**
   * Used as both the connect and read timeout, and also as a cap on reading the whole body in
   * fetch().
   */
  private static final int IO_TIMEOUT_MILLIS = 2000;
  private static final int MAX_RESPONSE_BYTES = 16_384;
  private static final Tier[] TIERS = Tier.values();

  private final LongSupplier clock;
  private final Supplier<ExecutorService> workerFactory;
  /** Access order, so the first key is the least recently used one. */
  private final Map<UUID, Entry> cache = new LinkedHashMap<>(16, 0.75F, true);

  /**
   * Created lazily by tier() and discarded by configure() or after a rejected task; every write
   * happens under the lock.
   */
  private volatile ExecutorService worker;

  /**
   * cacheTime moves only in publish(), so tier() measures entry ages against the last publish
   * rather than the current clock. lastRequest is the start time of the last finished request.
   * requested stays false until the first request finishes, which lets the very first request go
   * out at once.
   */
  private long cacheTime, lastRequest;
  /**
   * pending is true from handing a task to the worker until publish() collects its result, so at
   * most one request is ever outstanding.
   */
  private boolean requested, pending;

  private volatile URI endpoint;
  /**
   * Written by the worker thread and cleared by publish(); pending prevents a second task from
   * overwriting it before it is taken.
   */
  private volatile Result completed;

  TierLookup() {
    // A daemon thread does not keep the JVM alive at exit, and this thread is given no context
    // class loader.
    this(System::nanoTime, () -> Executors.newSingleThreadExecutor(task -> {
      final Thread thread = new Thread(task, "Neutron tier lookup");
      thread.setDaemon(true);
      thread.setContextClassLoader(null);
      return thread;
    }));
  }

  /**
   * The clock must return nanoseconds, because every interval constant above is a nanosecond span.
   */
  TierLookup(LongSupplier clock, Supplier<ExecutorService> workerFactory) {
    this.clock = clock;
    this.workerFactory = workerFactory;
  }

  /** Changing the endpoint drops every cached label. */
  synchronized void configure(String baseUrl) {
    final URI next = parseEndpoint(baseUrl);
    // An equal address, including null to null, leaves the cache and worker untouched.
    if (Objects.equals(endpoint, next)) return;

    endpoint = next;
    cache.clear();

    // shutdown() lets a running request finish. Its result still reaches publish(), which clears
    // pending but stores nothing because the endpoint object differs. The next tier() call creates
    // a new worker.
    if (worker != null) {
      worker.shutdown();
      worker = null;
    }
  }

  /**
   * Reads the volatile field without taking the lock.
   */
  boolean configured() {
    return endpoint != null;
  }

  /** Advances the cache clock and stores a finished lookup, if there is one. */
  synchronized void publish() {
    cacheTime = clock.getAsLong();

    final Result result = completed;
    if (result == null) return;

    completed = null;
    pending = false;
    requested = true;
    // The spacing check in tier() counts from when this request began. For example, a request that
    // took 300 ms leaves only 200 ms of the 500 ms interval to wait.
    lastRequest = result.startedAt;

    // A changed endpoint invalidates an answer which has already left the network.
    if (result.endpoint == endpoint) {
      cache.put(result.id, new Entry(result.tier, cacheTime));
      if (cache.size() > MAX_CACHE_ENTRIES) {
        // With access ordering, the iterator's first key is the least recently used one; one
        // removal suffices because each publish adds at most one entry.
        cache.remove(cache.keySet().iterator().next());
      }
    }
  }

  /**
   * A cache miss may start an asynchronous request, but never waits for one.
   */
  synchronized Tier tier(UUID id) {
    final URI current = endpoint;
    if (current == null || id == null) return null;

    final Entry entry = cache.get(id);
    // For example, a miss stored at cacheTime T is served until T plus 2 minutes and a hit until T
    // plus 10 minutes; after that a new request may be made. get() also moves the entry to the
    // most recently used end.
    if (entry != null && cacheTime - entry.fetchedAt < (entry.tier == null ? MISS_TTL : HIT_TTL)) {
      return entry.tier;
    }

    final long now = clock.getAsLong();
    // A request starts only when none is outstanding and either none has finished yet or 500 ms
    // have passed since the last one began.
    if (!pending && (!requested || now - lastRequest >= REQUEST_INTERVAL)) {
      if (worker == null) worker = workerFactory.get();

      try {
        // The task re-reads endpoint on the worker thread, so a request queued before configure()
        // is never sent. The finally block posts a Result even if fetch throws, so publish() can
        // always clear pending.
        worker.execute(() -> {
          final long startedAt = clock.getAsLong();
          Tier tier = null;

          try {
            // A changed endpoint invalidates this request without blocking the caller.
            if (endpoint == current) tier = fetch(current, id);
          } finally {
            completed = new Result(current, id, tier, startedAt);
          }
        });

        // Set only after execute() accepts the task, so a rejection leaves pending false and a
        // later call can try again.
        pending = true;
      } catch (RejectedExecutionException stopped) {
        // A worker that has been shut down is replaced on the next lookup.
        if (worker.isShutdown()) worker = null;
      }
    }

    // Every miss returns null at once; the fetched tier becomes visible on a later call, after
    // publish().
    return null;
  }

  /**
   * Returns the trimmed address only for http or https with a host and with no user info, query or
   * fragment. Blank input, other schemes and text that URI.create rejects all give null, which
   * leaves the lookup unconfigured.
   */
  static URI parseEndpoint(String value) {
    if (value == null || value.trim().isEmpty()) return null;

    try {
      final URI uri = URI.create(value.trim());
      final String scheme = uri.getScheme();

      return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
          && uri.getHost() != null
          && uri.getUserInfo() == null
          && uri.getRawQuery() == null
          && uri.getRawFragment() == null ? uri : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private static Tier fetch(URI base, UUID id) {
    HttpURLConnection connection = null;

    try {
      String prefix = base.toASCIIString();
      // For example, a base path /api becomes /api/profile/ followed by the UUID's dashed string
      // form.
      if (!prefix.endsWith("/")) prefix += '/';

      final URI profile = URI.create(prefix + "profile/" + id);
      connection = (HttpURLConnection) profile.toURL().openConnection();
      connection.setConnectTimeout(IO_TIMEOUT_MILLIS);
      connection.setReadTimeout(IO_TIMEOUT_MILLIS);
      // Redirects are not followed, so a redirect status fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");

      // Failures are answered like a missing ranking and therefore use the miss TTL.
      if (connection.getResponseCode() != 200 || connection.getContentLength() > MAX_RESPONSE_BYTES) {
        return null;
      }

      try (InputStream body = connection.getInputStream()) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[256];
        final long started = System.nanoTime();

        int count;
        // Besides the per-read timeout, the loop gives up once the total would exceed 16384 bytes
        // or 2000 ms have passed since the stream opened. Both limits are checked after each read,
        // and either case yields null.
        while ((count = body.read(buffer)) != -1) {
          if (bytes.size() + count > MAX_RESPONSE_BYTES
              || System.nanoTime() - started >= TimeUnit.MILLISECONDS.toNanos(IO_TIMEOUT_MILLIS)) {
            return null;
          }

          bytes.write(buffer, 0, count);
        }

        return parseTier(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      }
    } catch (IOException | RuntimeException | Json.ParseException ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Expects a JSON object whose rankings member maps names to objects with retired, tier and pos
   * fields. Returns the best qualifying ranking, or null if none qualifies.
   */
  static Tier parseTier(String body) throws Json.ParseException {
    final Object profile;
    try {
      profile = Json.parse(body);
    } catch (StackOverflowError ignored) {
      return null;
    }

    if (!(profile instanceof Map)) return null;

    final Object rankings = ((Map<?, ?>) profile).get("rankings");
    if (!(rankings instanceof Map)) return null;

    Tier best = null;

    for (Object value : ((Map<?, ?>) rankings).values()) {
      if (!(value instanceof Map)) continue;

      final Map<?, ?> ranking = (Map<?, ?>) value;
      // Only rankings explicitly marked as not retired count.
      if (!Boolean.FALSE.equals(ranking.get("retired"))) continue;

      final int level = wholeNumber(ranking.get("tier"));
      final int position = wholeNumber(ranking.get("pos"));
      // tier must be a whole number from 1 to 5 and pos must be 0 or 1; anything else, including a
      // missing field, skips the entry.
      if (level < 1 || level > 5 || position < 0 || position > 1) continue;

      // A lower ordinal is the better tier.
      final Tier tier = TIERS[(level - 1) * 2 + position];
      if (best == null || tier.ordinal() < best.ordinal()) best = tier;
    }

    return best;
  }

  /**
   * Returns the int only for a Number with no fractional part that fits an int. For example, 2.0
   * gives 2, while 2.5, 1e10 and non-numbers give -1, which the range checks in parseTier reject.
   */
  private static int wholeNumber(Object value) {
    if (!(value instanceof Number)) return -1;

    final Number number = (Number) value;
    final int integer = number.intValue();
    return number.doubleValue() == integer ? integer : -1;
  }

  /** Declaration order is the precedence, best first. */
  enum Tier {
    HT1, LT1, HT2, LT2, HT3, LT3, HT4, LT4, HT5, LT5
  }
}

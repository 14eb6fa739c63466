/*
 * Fetches a player's record from the Hypixel player API with the caller's key and returns a
 * HypixelTabStats.Response holding the parsed JSON object and a backoff in seconds. The body is
 * buffered only for a 200 response, and only up to a 4 MiB cap. The wait is bounded by the same
 * four-second timeout used for connecting and for the request. Every failure yields a null object,
 * and the backoff is zero unless a response arrived to compute it from.
 */
package neutron.adapter.common.badges;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import neutron.core.features.hypixelstats.HypixelStatsApi;
import neutron.core.module.config.Json;
import neutron.spi.port.HypixelTabStats;

final class HypixelPlayerProfiles {
    private static final String PLAYER = "https://api.hypixel.net/v2/player?uuid=";
    private static final int LIMIT = 4 * 1024 * 1024;
    private static final Duration TIMEOUT = Duration.ofSeconds(4);
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    static HypixelTabStats.Response fetch(UUID player, String key) {
        return fetch(URI.create(PLAYER + player), key);
    }

    static HypixelTabStats.Response fetch(URI uri, String key) {
        // Nothing is sent when the key is not 1 to 128 printable non-space ASCII characters, or
        // when the JDK HTTP client logging property is set, since that logging could record the
        // API-Key header.
        if (key == null || !key.matches("[!-~]{1,128}")
                || !System.getProperty("jdk.httpclient.HttpClient.log", "").isEmpty()) {
            return new HypixelTabStats.Response(null, 0L);
        }
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(TIMEOUT)
                .header("API-Key", key)
                .GET()
                .build();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Non-200 statuses and any declared Content-Length above LIMIT have their body discarded
        // with a false result; otherwise chunks accumulate in output and the result is true. A
        // missing Content-Length counts as 0, so the per-chunk check is what enforces the cap.
        var sent = CLIENT.sendAsync(request, response -> response.statusCode() != 200
                || response.headers().firstValueAsLong("Content-Length").orElse(0L)
                        > (long) LIMIT
                ? HttpResponse.BodySubscribers.replacing(false)
                : HttpResponse.BodySubscribers.mapping(
                        HttpResponse.BodySubscribers.ofByteArrayConsumer(bytes ->
                                bytes.ifPresent(chunk -> {
                                    // The chunk is compared with the remaining room. The exception
                                    // fails the future, which surfaces as ExecutionException below
                                    // and yields a zero backoff.
                                    if (chunk.length > LIMIT - output.size()) {
                                        throw new IllegalStateException(
                                                "Response too large");
                                    }
                                    output.writeBytes(chunk);
                                })),
                        ignored -> true));
        try {
            HttpResponse<Boolean> response = sent.get(TIMEOUT.toMillis(),
                    TimeUnit.MILLISECONDS);
            HttpHeaders headers = response.headers();
            long backoff = HypixelStatsApi.backoffSeconds(response.statusCode(),
                    headers.firstValue("RateLimit-Remaining").orElse(null),
                    headers.firstValue("RateLimit-Reset").orElse(null),
                    headers.firstValue("Retry-After").orElse(null));
            // A false body means the body was discarded, so only the backoff is reported.
            if (!response.body()) {
                return new HypixelTabStats.Response(null, backoff);
            }
            // JSON that is malformed, is not an object, or is nested deeply enough to overflow the
            // stack gives a null object with the backoff.
            try {
                Object value = Json.parse(output.toString(StandardCharsets.UTF_8));
                if (value instanceof Map<?, ?> map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> object = (Map<String, Object>) map;
                    return new HypixelTabStats.Response(object, backoff);
                }
            } catch (Json.ParseException | StackOverflowError ignored) {
            }
            return new HypixelTabStats.Response(null, backoff);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ignored) {
        } finally {
            // Cancelling affects only a future still pending, such as after a timeout; a completed
            // one is left as it is.
            sent.cancel(true);
        }
        return new HypixelTabStats.Response(null, 0L);
    }
}

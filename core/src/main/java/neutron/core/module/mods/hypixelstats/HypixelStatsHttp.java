/*
 * Performs one player lookup per call with a fresh client that has redirects, retries, cookies and
 * compression disabled. It turns the reply into a Result carrying the parsed data and a backoff in
 * nanoseconds. A non-200 status or an unreadable body yields null data but keeps the computed
 * backoff. A failed exchange yields Result.MISSING.
 */
package neutron.core.module.mods.hypixelstats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import neutron.core.features.hypixelstats.HypixelStatsApi;
import neutron.core.module.config.Json;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultManagedHttpClientConnection;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

// HTTP side of the lookup: the network I/O and its guards.
final class HypixelStatsHttp {
    private static final String PLAYER_URL =
            "https://api.hypixel.net/v2/player?uuid=";
    /**
     * Used both as the connect and socket timeouts and as the total time allowed for reading the
     * body in read().
     */
    private static final int TIMEOUT_MS = 4_000;
    /**
     * 4 MiB, that is 4,194,304 bytes, checked against both the declared and the actual body
     * length.
     */
    private static final int RESPONSE_LIMIT = 4 * 1024 * 1024;

    private HypixelStatsHttp() {}

    static HypixelStatsApi.Result fetch(UUID id, String key) {
        RequestConfig timeouts = RequestConfig.custom()
                .setAuthenticationEnabled(false)
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build();
        HttpGet request = new HttpGet(PLAYER_URL + id);
        // The key travels only in this header, so nothing appears in the query string except the
        // UUID.
        request.setHeader("API-Key", key);
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(timeouts)
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        (route, config) -> new DefaultManagedHttpClientConnection(
                                "neutron-hypixel", config.getBufferSize())))
                .disableCookieManagement()
                .disableAuthCaching()
                .disableRedirectHandling()
                .disableAutomaticRetries()
                .disableContentCompression()
                .addInterceptorLast((HttpRequest outgoing,
                                     HttpContext context) ->
                        outgoing.removeHeaders("User-Agent"))
                .build();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The backoff is computed before the status check, so rate-limit headers on error
            // replies are still honoured.
            long backoff = backoff(
                    status,
                    response.getFirstHeader("RateLimit-Remaining"),
                    response.getFirstHeader("RateLimit-Reset"),
                    response.getFirstHeader("Retry-After"));
            if (status != 200) return new HypixelStatsApi.Result(null, backoff);
            try {
                return new HypixelStatsApi.Result(HypixelStatsApi.parse(
                        read(response.getEntity()), id), backoff);
            } catch (IOException | Json.ParseException | RuntimeException
                     | StackOverflowError ignored) {
                return new HypixelStatsApi.Result(null, backoff);
            }
        } catch (IOException ignored) {
            return HypixelStatsApi.Result.MISSING;
        }
    }

    static long backoff(int status, Header remaining, Header reset,
                        Header retryAfter) {
        // Missing headers become null strings; HypixelStatsApi.backoffSeconds decides how to treat
        // them. The seconds are then converted, so 60 becomes 60,000,000,000 ns.
        long seconds = HypixelStatsApi.backoffSeconds(status,
                value(remaining), value(reset), value(retryAfter));
        return TimeUnit.SECONDS.toNanos(seconds);
    }

    private static String value(Header header) {
        return header == null ? null : header.getValue();
    }

    private static String read(HttpEntity entity) throws IOException {
        // An unknown length is reported as -1 and passes this check, so the loop below also
        // enforces the limit.
        if (entity == null || entity.getContentLength() > RESPONSE_LIMIT)
            throw new IOException();
        // The socket timeout bounds each single read, while this deadline bounds the whole body,
        // so a slow trickle of bytes still stops after about 4 s.
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS);
        InputStream input = entity.getContent();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The check comes before the write, so the buffer never holds more than the limit:
            // with 4,190,000 bytes stored, a further 8,192-byte read throws. The nanoTime
            // difference is compared against zero rather than comparing the raw values.
            if (output.size() + read > RESPONSE_LIMIT
                    || System.nanoTime() - deadline >= 0)
                throw new IOException();
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}

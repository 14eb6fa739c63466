/*
 * The HTTP client shared by the badge service's calls: one pooled client with fixed timeouts and
 * no cookies, redirects or automatic retries, so a POST is sent at most once. post sends a JSON
 * body, with the session token as a bearer credential when there is one, and returns the status,
 * the body (at most MAX_BYTES) and the Retry-After header. close shuts the pool down.
 */
package neutron.core.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import neutron.core.portable.badges.BadgeService;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/** Pooled HTTP client for the badge service. */
public final class HttpTransport implements Closeable, BadgeService.Client {
    /** Connect, socket and pool-wait timeout. */
    static final int TIMEOUT_MS = 5000;
    /** Largest response body read, 64 KiB. */
    static final int MAX_BYTES = 65536;

    private final CloseableHttpClient client = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS)
                    .setConnectionRequestTimeout(TIMEOUT_MS)
                    .build())
            .disableCookieManagement()
            .disableRedirectHandling()
            .disableAutomaticRetries()
            .build();

    /** This transport as the badge service's client. */
    public BadgeService.Client badges() { return this; }

    /** POSTs json to target; a non-null token goes as "Authorization: Bearer token". */
    @Override public Reply post(final URI target, final String json, final String token) throws IOException {
        final HttpPost request = new HttpPost(target);
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        if (token != null) request.setHeader("Authorization", "Bearer " + token);
        try (CloseableHttpResponse response = client.execute(request)) {
            final Header retryAfter = response.getFirstHeader("Retry-After");
            return new Reply(response.getStatusLine().getStatusCode(), read(response.getEntity()),
                    retryAfter == null ? null : retryAfter.getValue());
        }
    }

    private static String read(final HttpEntity entity) throws IOException {
        if (entity == null) return "";
        // The declared length is checked first; an unknown length (-1) is bounded by the loop.
        if (entity.getContentLength() > MAX_BYTES) throw new IOException("Response too large");
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = entity.getContent()) {
            final byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > MAX_BYTES) throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override public void close() throws IOException { client.close(); }

    /** One answer: its status, its body as UTF-8 text and its Retry-After value or null. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final String retryAfter;

        Reply(final int status, final String body, final String retryAfter) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }
}

/*
 * Fetches a JSON tier profile over HTTP and returns its body as UTF-8 text. It returns null when
 * the status is not 200, the body is over the byte limit, the wait times out or the thread is
 * interrupted. The body handler checks the status and the declared size before any bytes are read.
 * Its consumer then appends each chunk to a buffer shared with the calling thread, which waits on
 * the future and reads that buffer once the future completes.
 */
package neutron.adapter.common.badges;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Bounded request path: size- and time-limited fetch of a tier profile. */
final class TierProfiles {

    private static final int LIMIT = 16_384;
    private static final Duration TIMEOUT = Duration.ofSeconds(2);
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NEVER).build();

    static String fetch(URI profile) {
        var bytes = new ByteArrayOutputStream();
        var request = HttpRequest.newBuilder(profile).GET().timeout(TIMEOUT)
                .header("Accept", "application/json").build();
        CompletableFuture<HttpResponse<Void>> response = CLIENT.sendAsync(request, info -> {
            // A missing Content-Length counts as 0, so this check refuses only a declared length
            // over the limit; bodies without a declared length are capped per chunk below.
            if (info.statusCode() != 200 || info.headers().firstValueAsLong("Content-Length").orElse(0) > LIMIT) {
                throw new IllegalStateException("Tier profile unavailable");
            }
            return HttpResponse.BodySubscribers.ofByteArrayConsumer(next -> next.ifPresent(chunk -> {
                // The chunk is compared with the room left, not with a running sum, so a buffer
                // holding 10,000 bytes rejects any chunk longer than 6,384.
                if (chunk.length > LIMIT - bytes.size()) throw new IllegalStateException("Tier profile too large");
                bytes.writeBytes(chunk);
            }));
        });
        try {
            response.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException ignored) {
            return null;
        } finally {
            // The future is cancelled on every path, including after a timeout; once it has
            // completed normally this has no effect.
            response.cancel(true);
        }
    }
}

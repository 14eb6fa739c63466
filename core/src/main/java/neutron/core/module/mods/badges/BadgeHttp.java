/*
 * Sends one badge-service request at a time through a shared HTTP transport, rejecting overlapping
 * calls and, once cancel() has run, anything but hide requests. Service failures are rewrapped as
 * Failure, which carries the status and cooldown, and every outcome except a lookup is logged.
 */
package neutron.core.module.mods.badges;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeService;

/** Neutron-owned adapter around the shared badge-service HTTP client. */
final class BadgeHttp implements AutoCloseable {
    static final int MAX_BYTES = 65536;
    static URI endpoint(final String raw) { return BadgeService.endpoint(raw); }

    private final URI base;
    private final HttpTransport client = new HttpTransport();
    /** active: a post() is in flight; hiding: that post() is a hide request;
     *  stopping: cancel() has been called. */
    private boolean active, hiding, stopping;

    BadgeHttp(final URI base) { this.base = base; }

    /** Marks the gate synchronously: after this only hide requests may begin.
     *  Returns false while a hide request is in flight. */
    synchronized boolean cancel() {
        stopping = true;
        return !hiding;
    }

    Map<?, ?> post(final String endpoint, final Map<String, ?> body, final String token) throws IOException {
        // A request counts as hiding only for a heartbeat whose body maps visible to
        // Boolean.FALSE; a missing or null visible is not hiding.
        return post(endpoint, body, token,
                endpoint.equals("heartbeat") && Boolean.FALSE.equals(body.get("visible")));
    }
    Map<?, ?> post(final String endpoint, final Map<String, ?> body, final String token,
                   final boolean hiding) throws IOException {
        synchronized (this) {
            // The check and the claim happen in one synchronized block, so cancel() and a second
            // caller always see a consistent active and hiding pair.
            if (stopping && !hiding) throw new IOException("Worker stopped");
            if (active) throw new IOException("Badge request already active");
            active = true;
            this.hiding = hiding;
        }
        try {
            final Map<?, ?> parsed = BadgeService.post(
                    client.badges(), base.resolve("v1/" + endpoint), body, token);
            if (!endpoint.equals("lookup")) BadgeLog.info(endpoint + " ok");
            return parsed;
        } catch (final BadgeService.Failure exception) {
            if (!endpoint.equals("lookup"))
                BadgeLog.info(endpoint + " HTTP " + exception.status);
            throw new Failure(exception);
        } catch (final IOException exception) {
            if (!endpoint.equals("lookup"))
                BadgeLog.info(endpoint + " failed: " + exception.getClass().getSimpleName());
            throw exception;
        } finally {
            // The flags are cleared on every exit path, so a failed request never blocks the next
            // one.
            synchronized (this) { active = false; this.hiding = false; }
        }
    }

    /**
     * Carries the status and cooldownSeconds of a BadgeService.Failure as an IOException, so
     * callers can catch it alongside other I/O errors.
     */
    static final class Failure extends IOException {
        final int status;
        final long cooldownSeconds;

        Failure(final BadgeService.Failure failure) {
            super(failure.getMessage());
            this.status = failure.status;
            this.cooldownSeconds = failure.cooldownSeconds;
        }
    }

    @Override public void close() throws IOException { client.close(); }
}

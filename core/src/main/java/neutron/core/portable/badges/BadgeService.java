/*
 * The badge service's wire rules, shared by the badge worker and the presence watch. endpoint
 * checks a configured service URL, and post sends one JSON request through a Client and returns
 * the JSON object the service answers. Any status outside 2xx becomes a Failure carrying the
 * status and the cooldown the service asked for. validChallenge and renewalMillis check and read
 * fields of the challenge and auth answers.
 */
package neutron.core.portable.badges;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;
import neutron.core.net.HttpTransport;

public final class BadgeService {
    /** Challenges are "nb1" followed by exactly 32 lowercase hex digits. */
    private static final Pattern CHALLENGE = Pattern.compile("nb1[0-9a-f]{32}");
    /** Heartbeat interval when the auth answer names none, and the bounds of a named one. */
    static final long RENEWAL_MILLIS = 30000, MIN_RENEWAL_MILLIS = 10000, MAX_RENEWAL_MILLIS = 300000;
    /** Cooldown of a 429 or 503 answer without a Retry-After in seconds, and the longest honoured. */
    static final long BUSY_SECONDS = 30, MAX_COOLDOWN_SECONDS = 3600;

    private BadgeService() {}

    /** Sends one POST; HttpTransport.badges() hands one out. */
    public interface Client extends Closeable {
        /** A non-null token goes as a bearer credential. */
        HttpTransport.Reply post(URI target, String json, String token) throws IOException;
    }

    /** A non-2xx answer. cooldownSeconds is how long the service asked every caller to wait. */
    public static final class Failure extends IOException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final long cooldownSeconds;

        Failure(int status, long cooldownSeconds) {
            super("Badge service answered HTTP " + status);
            this.status = status;
            this.cooldownSeconds = cooldownSeconds;
        }
    }

    public static boolean validChallenge(String raw) {
        return raw != null && CHALLENGE.matcher(raw).matches();
    }

    /**
     * The service base for a configured URL, ending in "/" so that "v1/..." resolves below it, or
     * null when the URL is unusable. Only https is accepted, plus http to this machine; user info,
     * query and fragment are refused. "https://badges.example/api" gives
     * "https://badges.example/api/".
     */
    public static URI endpoint(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        URI uri;
        try {
            uri = new URI(raw.trim());
        } catch (URISyntaxException malformed) {
            return null;
        }
        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (scheme == null || host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) return null;
        boolean local = host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        if (!scheme.equals("https") && !(scheme.equals("http") && local)) return null;
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) return uri.resolve("/");
        return path.endsWith("/") ? uri : uri.resolve(path + "/");
    }

    /**
     * Posts body as JSON, UUIDs written as strings, and returns the answer's JSON object. A
     * non-2xx status throws Failure; an answer that is not a JSON object throws IOException.
     */
    public static Map<?, ?> post(Client client, URI target, Map<String, ?> body, String token)
            throws IOException {
        HttpTransport.Reply reply = client.post(target, Json.toJson(wire(body)), token);
        if (reply.status < 200 || reply.status > 299)
            throw new Failure(reply.status, cooldownSeconds(reply.status, reply.retryAfter));
        Object answer;
        try {
            answer = Json.parse(reply.body);
        } catch (Json.ParseException malformed) {
            throw new IOException("Malformed badge service answer", malformed);
        }
        if (!(answer instanceof Map)) throw new IOException("Badge service answer is not an object");
        return (Map<?, ?>) answer;
    }

    /**
     * The auth answer's "heartbeatSeconds" in milliseconds, kept within 10 s and 5 min; 30 s when
     * it is missing or not a finite number. For example 45 gives 45000 and 2 gives 10000.
     */
    public static long renewalMillis(Map<?, ?> session) {
        Object value = session.get("heartbeatSeconds");
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) return RENEWAL_MILLIS;
        long millis = (long) (((Number) value).doubleValue() * 1000);
        return Math.max(MIN_RENEWAL_MILLIS, Math.min(MAX_RENEWAL_MILLIS, millis));
    }

    /**
     * Retry-After in whole seconds when it is given that way; otherwise 30 s for 429 and 503 and
     * none for other statuses. Capped at an hour.
     */
    static long cooldownSeconds(int status, String retryAfter) {
        String value = retryAfter == null ? "" : retryAfter.trim();
        long seconds = value.matches("[0-9]{1,9}") ? Long.parseLong(value)
                : status == 429 || status == 503 ? BUSY_SECONDS : 0;
        return Math.min(seconds, MAX_COOLDOWN_SECONDS);
    }

    /** Copies maps and collections, turning UUIDs into strings, which Json cannot write. */
    private static Object wire(Object value) {
        if (value instanceof UUID) return value.toString();
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                out.put(String.valueOf(entry.getKey()), wire(entry.getValue()));
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) out.add(wire(item));
            return out;
        }
        return value;
    }
}

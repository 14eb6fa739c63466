/*
 * A stand-in for the badge service, which is this product's own server and can't be had here: a
 * plain JDK HTTP server that answers each POST of a JSON object to /v1/<name> with a JSON object, as
 * BadgeWorker and PresenceWatch call it. challenge issues a serverId for a name and uuid; auth takes
 * a challenge this service issued (it cannot check the join the client makes with the game's
 * sign-in service in between) and opens a session with a bearer token; heartbeat with that token
 * shows the player's outfit and emote, or hides the player; lookup answers the visible players
 * among the uuids asked, with their badge ("user", or the one given at the start), outfit and
 * emote while it plays; watch names the players asked about whose presence changed since a cursor.
 * Everything is kept in memory. Start: StandInBadgeService [port [uuid=badge ...]], on loopback.
 */
package neutron.stubs.badges;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import neutron.core.module.config.Json;
import neutron.core.portable.badges.BadgeEquipment;
import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;

public final class StandInBadgeService implements AutoCloseable {
    static final long CHALLENGE_SECONDS = 60, SESSION_SECONDS = 3600, MAX_ELAPSED_MILLIS = 600000;
    static final int HEARTBEAT_SECONDS = 30, MAX_LOOKUP = 64, MAX_WATCH = 256;

    private record Challenge(String name, UUID uuid, long expires) {}
    private record Session(UUID uuid, long expires) {}
    /** A visible player's outfit, and the emote play it reported, or null. */
    private record Presence(Map<String, String> cosmetics, UUID emoteId, EmotePlayback emote) {}

    /** A request this service refuses, with the status it answers. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Map<UUID, String> badges;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<UUID, Presence> visible = new HashMap<>();
    /** The change number of each player's latest presence change; the cursor is the latest one. */
    private final Map<UUID, Long> changes = new HashMap<>();
    private long cursor;

    public StandInBadgeService(InetSocketAddress address, Map<UUID, String> badges) throws IOException {
        this.badges = badges;
        server = HttpServer.create(address, 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<UUID, String> badges = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            badges.put(UUID.fromString(pair[0]), pair[1]);
        }
        StandInBadgeService service = new StandInBadgeService(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8765), badges);
        System.out.println("Badge service stand-in at http://127.0.0.1:" + service.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try (exchange) {
            try {
                if (!exchange.getRequestMethod().equals("POST")) throw new Refusal(405, "POST only");
                Object body;
                try {
                    body = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (Json.ParseException malformed) {
                    throw new Refusal(400, "Malformed JSON");
                }
                if (!(body instanceof Map)) throw new Refusal(400, "Not an object");
                Map<?, ?> request = (Map<?, ?>) body;
                String name = exchange.getRequestURI().getPath().substring("/v1/".length());
                synchronized (this) {
                    answer = switch (name) {
                        case "challenge" -> challenge(request);
                        case "auth" -> auth(request);
                        case "heartbeat" -> heartbeat(request, exchange.getRequestHeaders().getFirst("Authorization"));
                        case "lookup" -> lookup(request);
                        case "watch" -> watch(request);
                        default -> throw new Refusal(404, "No such call " + name);
                    };
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                answer = Map.of("error", refusal.getMessage());
            }
            byte[] bytes = Json.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private Map<String, Object> challenge(Map<?, ?> request) throws Refusal {
        String name = name(request);
        UUID uuid = uuid(request.get("uuid"));
        long now = epochSeconds();
        challenges.values().removeIf(challenge -> challenge.expires() <= now);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String serverId = "nb1" + HexFormat.of().formatHex(bytes);
        challenges.put(serverId, new Challenge(name, uuid, now + CHALLENGE_SECONDS));
        return Map.of("serverId", serverId, "expires", now + CHALLENGE_SECONDS);
    }

    private Map<String, Object> auth(Map<?, ?> request) throws Refusal {
        String name = name(request);
        Challenge challenge = challenges.remove(request.get("serverId"));
        long now = epochSeconds();
        if (challenge == null || !challenge.name().equals(name) || challenge.expires() <= now)
            throw new Refusal(403, "Unknown or expired challenge");
        sessions.values().removeIf(session -> session.expires() <= now);
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, new Session(challenge.uuid(), now + SESSION_SECONDS));
        return Map.of("token", token, "expires", now + SESSION_SECONDS, "emotePresence", true,
                "heartbeatSeconds", HEARTBEAT_SECONDS);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> heartbeat(Map<?, ?> request, String authorization) throws Refusal {
        Session session = authorization == null || !authorization.startsWith("Bearer ") ? null
                : sessions.get(authorization.substring("Bearer ".length()));
        if (session == null || session.expires() <= epochSeconds()) throw new Refusal(401, "No session");
        UUID player = session.uuid();
        Object shown = request.get("visible");
        Presence before = visible.get(player), after;
        if (Boolean.TRUE.equals(shown)) {
            if (!(request.get("cosmetics") instanceof Map)) throw new Refusal(400, "Missing cosmetics");
            Map<String, String> cosmetics = BadgeEquipment.bundledEquipment((Map<String, String>) request.get("cosmetics"));
            Object play = request.get("emote");
            after = play == null ? new Presence(cosmetics, null, null) : emote(cosmetics, play);
            visible.put(player, after);
        } else if (Boolean.FALSE.equals(shown)) {
            after = null;
            visible.remove(player);
        } else {
            throw new Refusal(400, "Missing visible");
        }
        // A renewal that shows the same outfit and emote play is no change for the watch.
        boolean same = before == null ? after == null : after != null
                && before.cosmetics().equals(after.cosmetics()) && Objects.equals(before.emoteId(), after.emoteId());
        if (!same) changes.put(player, ++cursor);
        return Map.of();
    }

    /** The heartbeat's emote {"id", "emote", "elapsedMillis"}, dated back from now. */
    private static Presence emote(Map<String, String> cosmetics, Object value) throws Refusal {
        if (!(value instanceof Map)) throw new Refusal(400, "Malformed emote");
        Map<?, ?> wire = (Map<?, ?>) value;
        Object elapsed = wire.get("elapsedMillis");
        if (!(wire.get("emote") instanceof String) || !(elapsed instanceof Number)
                || !(((Number) elapsed).doubleValue() >= 0 && ((Number) elapsed).doubleValue() <= MAX_ELAPSED_MILLIS))
            throw new Refusal(400, "Malformed emote");
        try {
            Emote emote = Emote.valueOf((String) wire.get("emote"));
            long start = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(((Number) elapsed).longValue());
            return new Presence(cosmetics, uuid(wire.get("id")), new EmotePlayback(emote, start));
        } catch (IllegalArgumentException unknown) {
            throw new Refusal(400, "Unknown emote");
        }
    }

    private Map<String, Object> lookup(Map<?, ?> request) throws Refusal {
        boolean cosmetics = Boolean.TRUE.equals(request.get("includeCosmetics"));
        boolean emotes = Boolean.TRUE.equals(request.get("includeEmotes"));
        long now = System.nanoTime();
        Map<String, Object> players = new LinkedHashMap<>();
        for (UUID id : uuids(request, MAX_LOOKUP)) {
            Presence presence = visible.get(id);
            if (presence == null) continue;
            Map<String, Object> player = new LinkedHashMap<>();
            player.put("badge", badges.getOrDefault(id, "user"));
            if (cosmetics) player.put("cosmetics", presence.cosmetics());
            // An emote shows until its play ends.
            if (emotes && presence.emote() != null && presence.emote().active(now))
                player.put("emote", Map.of("id", presence.emoteId().toString(), "emote", presence.emote().emote.name(),
                        "elapsedMillis", TimeUnit.NANOSECONDS.toMillis(now - presence.emote().startNanos)));
            players.put(id.toString(), player);
        }
        return Map.of("players", players, "presenceWatch", true);
    }

    private Map<String, Object> watch(Map<?, ?> request) throws Refusal {
        Object since = request.get("since");
        if (since != null && !(since instanceof String && ((String) since).matches("[0-9]{1,18}")))
            throw new Refusal(400, "Malformed cursor");
        long from = since == null ? 0 : Long.parseLong((String) since);
        List<String> changed = new ArrayList<>();
        for (UUID id : uuids(request, MAX_WATCH)) {
            if (changes.getOrDefault(id, 0L) > from) changed.add(id.toString());
        }
        return Map.of("changed", changed, "cursor", Long.toString(cursor));
    }

    private static String name(Map<?, ?> request) throws Refusal {
        Object name = request.get("name");
        if (!(name instanceof String) || !((String) name).matches("[A-Za-z0-9_]{1,16}"))
            throw new Refusal(400, "Invalid name");
        return (String) name;
    }

    private static List<UUID> uuids(Map<?, ?> request, int max) throws Refusal {
        if (!(request.get("uuids") instanceof List) || ((List<?>) request.get("uuids")).size() > max)
            throw new Refusal(400, "Expected up to " + max + " uuids");
        List<UUID> ids = new ArrayList<>();
        for (Object id : (List<?>) request.get("uuids")) ids.add(uuid(id));
        return ids;
    }

    private static UUID uuid(Object value) throws Refusal {
        try {
            if (value instanceof String) return UUID.fromString((String) value);
        } catch (IllegalArgumentException malformed) {
            // Refused below.
        }
        throw new Refusal(400, "Invalid uuid");
    }

    private static long epochSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}

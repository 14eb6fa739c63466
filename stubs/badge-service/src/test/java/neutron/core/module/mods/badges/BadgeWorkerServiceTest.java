package neutron.core.module.mods.badges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToIntFunction;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import neutron.bridge.BadgeSessions;
import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeService;
import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;
import neutron.stubs.badges.StandInBadgeService;

class BadgeWorkerServiceTest {
    private static final InetSocketAddress LOOPBACK = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);

    /** A signed-in account as the game hands one over; the stand-in service takes its challenge. */
    private static BadgeSessions.Account account(String name) {
        UUID id = UUID.randomUUID();
        return new BadgeSessions.Account() {
            @Override public UUID uuid() { return id; }
            @Override public String name() { return name; }
            @Override public void joinBadgeChallenge(String challenge) {}
        };
    }

    @Test
    void oneWorkerPublishesAndAnotherLooksItUpUntilHidden() throws Exception {
        try (StandInBadgeService service = new StandInBadgeService(LOOPBACK, Map.of())) {
            String url = "http://127.0.0.1:" + service.port();
            BadgeSessions.Account alex = account("Alex");
            UUID id = alex.uuid();
            BadgeWorker publisher = new BadgeWorker(url, alex), viewer = new BadgeWorker(url, account("Sam"));
            try {
                publisher.setCosmetics(Map.of("cape", "ember", "wings", "fin"));
                publisher.setBroadcast(true);
                publisher.start();
                viewer.start();
                await(() -> players(url, id, false).containsKey(id.toString()));
                viewer.request(id);
                await(() -> "user".equals(viewer.badge(id)));
                assertEquals(Map.of("cape", "ember", "wings", "fin"), viewer.cosmetics(id));

                publisher.setEmote(new EmotePlayback(Emote.DANCE, System.nanoTime()));
                await(() -> ((Map<?, ?>) players(url, id, true).get(id.toString())).containsKey("emote"));
                await(() -> viewer.rendered(id) != null);
                assertEquals(Emote.DANCE, viewer.rendered(id).emote);

                publisher.setBroadcast(false);
                await(() -> !players(url, id, false).containsKey(id.toString()));
                // The viewer's presence watch reports the change and its lookup forgets the badge.
                await(() -> viewer.badge(id) == null);
            } finally {
                publisher.close();
                viewer.close();
            }
        }
    }

    @Test
    void aRetryAfterOn429HoldsEveryRequestForItsSeconds() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = lookups(bodies, body -> bodies.size() == 1 ? 429 : 200);
        AtomicLong clock = new AtomicLong();
        BadgeWorker worker = new BadgeWorker("http://127.0.0.1:" + server.getAddress().getPort(), null, clock::get);
        try {
            worker.request(UUID.randomUUID());
            worker.start();
            await(() -> bodies.size() == 1);
            // The worker takes the answer while its clock still reads zero.
            Thread.sleep(300);
            // Past the worker's own 2 s retry, still inside the service's 4 s.
            clock.set(TimeUnit.SECONDS.toNanos(3));
            Thread.sleep(500);
            assertEquals(1, bodies.size());
            clock.set(TimeUnit.SECONDS.toNanos(5));
            await(() -> bodies.size() == 2);
        } finally {
            worker.close();
            server.stop(0);
        }
    }

    @Test
    void aLookupRefusedWith400IsAskedAgainWithoutEmotes() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = lookups(bodies, body -> body.contains("includeEmotes") ? 400 : 200);
        BadgeWorker worker = new BadgeWorker("http://127.0.0.1:" + server.getAddress().getPort(), null);
        try {
            worker.rendered(UUID.randomUUID());
            worker.start();
            await(() -> bodies.size() == 2);
            assertTrue(bodies.get(0).contains("\"includeEmotes\":true"));
            assertFalse(bodies.get(1).contains("includeEmotes"));
        } finally {
            worker.close();
            server.stop(0);
        }
    }

    /** The players a lookup of the one id gets from the service. */
    private static Map<?, ?> players(String url, UUID id, boolean emotes) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("uuids", List.of(id));
        request.put("includeCosmetics", true);
        if (emotes) request.put("includeEmotes", true);
        try (HttpTransport http = new HttpTransport()) {
            return (Map<?, ?>) BadgeService.post(http, BadgeService.endpoint(url).resolve("v1/lookup"), request, null)
                    .get("players");
        }
    }

    /** A service whose lookups answer the status given for the body, with Retry-After 4 on a 429. */
    private static HttpServer lookups(List<String> bodies, ToIntFunction<String> status) throws IOException {
        HttpServer server = HttpServer.create(LOOPBACK, 0);
        server.createContext("/v1/lookup", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            int code = status.applyAsInt(body);
            byte[] answer = (code == 200 ? "{\"players\":{}}" : "{}").getBytes(StandardCharsets.UTF_8);
            if (code == 429) exchange.getResponseHeaders().set("Retry-After", "4");
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static void await(Check check) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!check.holds()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out");
            Thread.sleep(50);
        }
    }
}

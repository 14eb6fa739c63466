package neutron.core.module.mods.hypixelstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import neutron.core.features.hypixelstats.HypixelStatsApi;
import neutron.core.module.ModuleRegistry;
import neutron.core.ui.theme.Theme;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.Test;

class HypixelStatsTest {
    private static final UUID ID = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");

    @Test
    void theRegistryHasTheModuleAndAnAnswerBecomesItsRows() throws Exception {
        assertNotNull(ModuleRegistry.create(null, new Theme()).definition("Hypixel Stats"));
        String body = "{\"success\":true,\"player\":{\"uuid\":\"069a79f444e94726a5befca90e38aaf5\","
                + "\"displayname\":\"Notch\",\"karma\":1500,\"achievementPoints\":42.5}}";
        Map<String, Object> player = HypixelStatsApi.parse(body, ID);
        HypixelStatsModule module = new HypixelStatsModule(null, (id, key) -> null);
        assertEquals("[Name: Notch, Karma: 1500, Achievement Points: 42.5]",
                Arrays.toString(Arrays.stream(module.rows(player)).map(line -> line.text()).toArray()));
    }

    @Test
    void answersForAnotherPlayerOrWithoutSuccessAreDropped() throws Exception {
        assertNull(HypixelStatsApi.parse("{\"success\":true,\"player\":{\"uuid\":\"00000000000000000000000000000000\"}}", ID));
        assertNull(HypixelStatsApi.parse("{\"success\":false,\"cause\":\"Invalid API key\"}", ID));
    }

    @Test
    void rateLimitHeadersSetTheWait() {
        assertEquals(TimeUnit.SECONDS.toNanos(7), HypixelStatsHttp.backoff(429, null, new BasicHeader("RateLimit-Reset", "12"),
                new BasicHeader("Retry-After", "7")));
        assertEquals(TimeUnit.SECONDS.toNanos(60), HypixelStatsHttp.backoff(200, new BasicHeader("RateLimit-Remaining", "0"),
                null, null));
        assertEquals(0, HypixelStatsHttp.backoff(200, new BasicHeader("RateLimit-Remaining", "5"), null, null));
    }
}

package neutron.core.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ClientFlavorTest {

    private static Map<ClientFlavor, String> markers(ClientFlavor... flavors) {
        Map<ClientFlavor, String> map = new EnumMap<>(ClientFlavor.class);
        for (ClientFlavor flavor : flavors) {
            map.put(flavor, flavor.name());
        }
        return map;
    }

    @Test
    void brandsOutrankForgeAndOptiFine() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        assertEquals(ClientFlavor.LUNAR, ClientFlavor.classify(
                markers(ClientFlavor.FORGE, ClientFlavor.OPTIFINE, ClientFlavor.LUNAR), system));
        assertEquals(ClientFlavor.FORGE_OPTIFINE, ClientFlavor.classify(
                markers(ClientFlavor.FORGE, ClientFlavor.OPTIFINE), system));
        assertEquals(ClientFlavor.OPTIFINE, ClientFlavor.classify(markers(ClientFlavor.OPTIFINE), system));
    }

    @Test
    void noMarkersIsVanillaOnlyOnTheSystemLoader() throws Exception {
        assertEquals(ClientFlavor.VANILLA, ClientFlavor.classify(markers(), ClassLoader.getSystemClassLoader()));
        try (URLClassLoader other = new URLClassLoader(new URL[0], null)) {
            assertEquals(ClientFlavor.UNKNOWN, ClientFlavor.classify(markers(), other));
        }
    }

    @Test
    void markerNamesMatchByPrefixOrExactName() {
        assertEquals(ClientFlavor.BADLION, ClientFlavor.marker("net.badlion.client.Anything"));
        assertEquals(ClientFlavor.OPTIFINE, ClientFlavor.marker("net.optifine.Config"));
        assertEquals(ClientFlavor.FORGE, ClientFlavor.marker("net.minecraftforge.fml.common.Loader"));
        assertNull(ClientFlavor.marker("net.minecraftforge.fml.common.LoaderExtra"));
    }
}

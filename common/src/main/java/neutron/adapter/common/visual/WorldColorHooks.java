/*
 * Overrides the sky and fog colours by patching the biome's colour getters and binding the chosen
 * colours on a relay class defined beside the bridge class. The constructor finds or defines the
 * relay and prepares one WORLD_COLOR patch per getter for the running release. colors publishes
 * both colours under this instance's random token; restore unbinds them before undoing the
 * patches.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.WorldColorAccess;

/** Custom sky and fog colours through the world colour relay. */
final class WorldColorHooks implements WorldColorAccess {
    static final String RELAY = "neutron/bridge/WorldColorRelay";
    private static final String BIOME = "net/minecraft/world/level/biome/Biome";

    private final long token = ThreadLocalRandom.current().nextLong();
    private final Method publish;
    private final VisualInstallation installation;

    WorldColorHooks(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        Class<?> relay;
        // Locking the bridge class makes the check and the definition atomic across hooks.
        synchronized (anchor) {
            try {
                relay = Class.forName(RELAY.replace('/', '.'), false, loader);
            } catch (ClassNotFoundException absent) {
                try (InputStream input = WorldColorHooks.class.getResourceAsStream("/" + RELAY + ".class")) {
                    if (input == null) throw new IOException("Missing world color relay", absent);
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(input.readAllBytes());
                }
            }
        }
        publish = relay.getMethod("bind", long.class, int.class, int.class, Object.class, Object.class);
        installation = new VisualInstallation(host.instrumentation(), new MemberBindings(host, names), names,
                token, patches(host.releaseId()));
    }

    /**
     * The biome's sky and fog colour getters, which the sky and fog renderers of 1.20.1 and 1.21.4
     * read. Later releases take these colours from environment attributes, which have no site
     * here, so they throw.
     */
    static List<VisualPatch> patches(String release) {
        if (!release.equals("1.20.1") && !release.equals("1.21.4"))
            throw new IllegalStateException("No world color sites for " + release);
        return List.of(
                new VisualPatch(VisualSession.Feature.WORLD_COLORS, BIOME + "#getSkyColor()I",
                        VisualPatch.Kind.WORLD_COLOR, null, null, 0, 1),
                new VisualPatch(VisualSession.Feature.WORLD_COLORS, BIOME + "#getFogColor()I",
                        VisualPatch.Kind.WORLD_COLOR, null, null, 1, 1));
    }

    void install() throws UnmodifiableClassException {
        installation.install();
    }

    @Override
    public void colors(int skyRgb, int fogRgb) {
        // Both negative unbinds the token, which gives the game's colours back.
        try {
            publish.invoke(null, token, skyRgb, fogRgb, null, null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("World color relay", failure);
        }
    }

    void restore() throws UnmodifiableClassException {
        colors(-1, -1);
        installation.restore();
    }
}

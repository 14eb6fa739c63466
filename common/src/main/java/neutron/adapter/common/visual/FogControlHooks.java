/*
 * Routes the fog distances through FogControlRelay by patching the fog setup with FOG_CONTROL
 * edits (see FogControlPatch). The constructor finds or defines the relay beside the bridge class
 * and prepares the edits for the running release; filter binds the core's filter under this
 * instance's token, and restore unbinds it before undoing them. Until a filter is bound for the
 * token the relay hands every value back unchanged.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.FogControl;

/** Fog distance sites spliced through the fog control relay. */
final class FogControlHooks implements FogControl {
    static final String RELAY = "neutron/bridge/FogControlRelay";
    private static final String SYSTEM = "com/mojang/blaze3d/systems/RenderSystem";

    private final long token = ThreadLocalRandom.current().nextLong();
    private final Method publish;
    private final VisualInstallation installation;

    FogControlHooks(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        Class<?> relay;
        // Locking the bridge class makes the check and the definition atomic across hooks.
        synchronized (anchor) {
            try {
                relay = Class.forName(RELAY.replace('/', '.'), false, loader);
            } catch (ClassNotFoundException absent) {
                try (InputStream input = FogControlHooks.class.getResourceAsStream("/" + RELAY + ".class")) {
                    if (input == null) throw new IOException("Missing fog control relay", absent);
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(input.readAllBytes());
                }
            }
        }
        publish = relay.getMethod("bind", long.class, BiFunction.class, IntUnaryOperator.class);
        installation = new VisualInstallation(host.instrumentation(), new MemberBindings(host, names), names,
                token, patches(host.releaseId()));
    }

    /**
     * 1.20.1 sets the fog start and end through RenderSystem at the end of FogRenderer.setupFog,
     * whose first argument is the camera. No other release's fog sites are known here, so they
     * throw.
     */
    static List<VisualPatch> patches(String release) {
        if (!release.equals("1.20.1")) throw new IllegalStateException("No fog control sites for " + release);
        String setup = "net/minecraft/client/renderer/FogRenderer#setupFog(Lnet/minecraft/client/Camera;"
                + "Lnet/minecraft/client/renderer/FogRenderer$FogMode;FZF)V";
        return List.of(
                new VisualPatch(VisualSession.Feature.FOG_CONTROL, setup, VisualPatch.Kind.FOG_CONTROL,
                        SYSTEM + "#setShaderFogStart(F)V", null, FogControlPatch.START, 1),
                new VisualPatch(VisualSession.Feature.FOG_CONTROL, setup, VisualPatch.Kind.FOG_CONTROL,
                        SYSTEM + "#setShaderFogEnd(F)V", null, FogControlPatch.END, 1));
    }

    /** Publishes the filter and cloud operator under this instance's token; nulls clear them. */
    @Override
    public void filter(BiFunction<Integer, Object[], Object> filter, IntUnaryOperator clouds) {
        try {
            publish.invoke(null, token, filter, clouds);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Fog control relay", failure);
        }
    }

    void install() throws UnmodifiableClassException {
        installation.install();
    }

    void restore() throws UnmodifiableClassException {
        try {
            publish.invoke(null, token, null, null);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Fog control relay", failure);
        }
        installation.restore();
    }
}

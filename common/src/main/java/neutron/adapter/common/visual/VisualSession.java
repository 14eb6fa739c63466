/*
 * Runs one session between this adapter and a relay class that lives in the bridge's class loader.
 * The constructor loads or defines the relay and binds its methods. install opens the relay with a
 * random token and applies the renderer patches for each feature. tick and publish push the
 * current settings into the relay. A feature is enabled only while its installation has no
 * failure, and every feature except PARTICLES also needs the shader state to be INACTIVE. install
 * can run only once; close restores the patches, closes the relay and resets the settings.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.events.HookSpec;
import neutron.spi.Host;
import neutron.spi.NameResolver;

/** One local value bound to the renderer samples that observe it. */
public final class VisualSession implements AutoCloseable {
    /**
     * Id of the hook built by tickHook.
     */
    public static final String TICK_ID = "visual.tick";

    private final Host host;
    private final NameResolver names;
    /**
     * Detected lazily on first use, because detection scans every loaded class.
     */
    private VisualOwners owners;

    public enum Feature {
        POTION_FOIL, HIT_COLOR, MOB_SIZE, PARTICLES, FOG_TINT, SKY_TIME, WEATHER,
        CONNECTED_TEXTURES, DYNAMIC_LIGHTS, ATLAS_ANIMATION, FOIL_COLOR, TERRAIN_QUADS,
        WORLD_COLORS, RENDER_DETAILS, FOG_CONTROL, GLINT, TAB
    }

    public record Settings(int particlesPerTick, float redGain, float greenGain, float blueGain,
                           float skyTurns, float rain, float thunder) {
        /**
         * -1 and NaN mean "no override", so publish sends NaN for these filters.
         */
        public static final Settings VANILLA = new Settings(-1, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);

        /**
         * NaN passes both range checks, because every comparison with NaN is false. Only finite
         * values outside [0,1] and budgets below -1 are rejected.
         */
        public Settings {
            if (particlesPerTick < -1) throw new IllegalArgumentException("particle budget");
            for (float filter : new float[]{redGain, greenGain, blueGain, skyTurns, rain, thunder}) {
                if (filter < 0 || filter > 1) throw new IllegalArgumentException("Expected [0,1] or NaN");
            }
        }
    }

    /**
     * A random value passed to open and to every VisualInstallation, tying the patches to this
     * session's relay.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    /**
     * Holds installations that succeeded, which may report a failure later; missing holds the
     * reasons for features that never installed.
     */
    private final Map<Feature, VisualInstallation> installed = new EnumMap<>(Feature.class);
    private final Map<Feature, String> missing = new EnumMap<>(Feature.class);
    private final Method open, closeRelay, budget, filters, admission;
    private Object relay;
    private Settings settings = Settings.VANILLA;
    private boolean started, closed, tickAvailable;
    /**
     * Starts INACTIVE, so installed features count as enabled until the first tick reads the real
     * shader state.
     */
    private VisualOwners.Shader shader = VisualOwners.Shader.INACTIVE;

    public VisualSession(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
        this.host = host;
        this.names = names;
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> bridge = Class.forName("neutron.bridge.Bridge", false, loader);
        String type = "neutron/bridge/VisualRelayV1";
        Class<?> relay;
        // Locking the bridge class stops two sessions from defining the relay at once; the second
        // one finds it with forName.
        synchronized (bridge) {
            try {
                relay = Class.forName(type.replace('/', '.'), false, bridge.getClassLoader());
            } catch (ClassNotFoundException missingClass) {
                try (InputStream input = VisualSession.class.getResourceAsStream("/" + type + ".class")) {
                    if (input == null) throw new IOException("Missing visual relay", missingClass);
                    // privateLookupIn on the bridge defines the relay bytes in the bridge's loader
                    // and package.
                    relay = MethodHandles.privateLookupIn(bridge, MethodHandles.lookup()).defineClass(input.readAllBytes());
                }
            }
        }
        open = relay.getMethod("open", long.class);
        budget = relay.getMethod("budget", int.class, boolean.class);
        filters = relay.getMethod("filters", float[].class);
        closeRelay = relay.getMethod("close");
        admission = relay.getMethod("admission", BooleanSupplier.class);
    }

    private VisualOwners owners() {
        if (owners == null) owners = VisualOwners.detect(host);
        return owners;
    }

    /**
     * Entry hook on the client tick that calls tick() once per tick.
     */
    public HookSpec tickHook() {
        return new HookSpec(TICK_ID, "net/minecraft/client/Minecraft#tick()V", HookSpec.Site.ENTRY, 1, List.of(),
                false, (events, args) -> tick());
    }

    /** Installs the real renderer samples. */
    public void install(boolean providerTickAvailable) throws ReflectiveOperationException, UnmodifiableClassException {
        install(providerTickAvailable, List.of(Feature.PARTICLES, Feature.FOG_TINT, Feature.SKY_TIME, Feature.WEATHER));
    }

    void installParticles() throws ReflectiveOperationException, UnmodifiableClassException {
        // Assumes a provider tick is available, so PARTICLES is never skipped here.
        install(true, List.of(Feature.PARTICLES));
    }

    private void install(boolean providerTickAvailable, List<Feature> features)
            throws ReflectiveOperationException, UnmodifiableClassException {
        // One-shot: started is set before any work, so even a failed install can't be retried.
        if (started || closed) throw new IllegalStateException("Visual session already used");
        started = true;
        tickAvailable = providerTickAvailable;
        List<VisualPatch> patches = VisualPatch.forRelease(host.releaseId());
        MemberBindings bindings = new MemberBindings(host, names);
        relay = open.invoke(null, token);
        try {
            for (Feature feature : features) {
                if (feature == Feature.PARTICLES && !tickAvailable) {
                    missing.put(feature, "Provider tick unavailable");
                    continue;
                }
                VisualInstallation edit = null;
                try {
                    edit = new VisualInstallation(host.instrumentation(), bindings, names, token,
                            patches.stream().filter(patch -> patch.feature() == feature).toList());
                    // Added before install() so close can restore a half-applied edit. On failure
                    // it is restored, removed and recorded in missing, and the loop goes on to the
                    // next feature.
                    installed.put(feature, edit);
                    edit.install();
                } catch (RuntimeException | LinkageError | UnmodifiableClassException error) {
                    missing.put(feature, error.toString());
                    if (edit != null) edit.restore();
                    installed.remove(feature);
                    host.log("Visual feature unavailable: " + feature, error);
                }
            }
            // Only the full feature set pushes the initial state. tick refreshes the shader state,
            // and the explicit publish sends the filters even if tick saw no change.
            if (features.contains(Feature.FOG_TINT)) {tick(); publish();}
        } catch (RuntimeException | Error | UnmodifiableClassException error) {
            try {close();} catch (Exception cleanup) {error.addSuppressed(cleanup);}
            throw error;
        }
    }

    public void setAdmission(BooleanSupplier visible) {
        // A null supplier is always forwarded; a non-null one is forwarded only while PARTICLES is
        // enabled.
        if (relay != null && (visible == null || enabled(Feature.PARTICLES))) invoke(admission, visible);
    }

    public void settings(Settings value) {
        value = Objects.requireNonNull(value);
        // Publishes only on a real change, so setting an equal Settings costs nothing.
        if (!settings.equals(value)) {settings = value; publish();}
    }

    public void tick() {
        if (relay == null) return;
        VisualOwners.Shader next = owners().shader(tickAvailable);
        // Republishes when the shader state changes, and on every tick while any installation
        // reports a failure, so features that failed drop out of the filters. The budget call then
        // passes true, while publish passes false.
        if (shader != next || installed.values().stream().anyMatch(i -> i.failure != null)) {
            shader = next;
            publish();
        }
        invoke(budget, enabled(Feature.PARTICLES) ? settings.particlesPerTick : -1, true);
    }

    private boolean enabled(Feature feature) {
        VisualInstallation installation = installed.get(feature);
        return relay != null && installation != null && installation.failure == null &&
                (feature == Feature.PARTICLES || shader == VisualOwners.Shader.INACTIVE);
    }

    public Optional<String> unavailable(Feature feature) {
        // These two features always report a reason: the owning mod, the shader state, or the mod
        // they require.
        if (feature == Feature.CONNECTED_TEXTURES || feature == Feature.DYNAMIC_LIGHTS)
            return Optional.of(owners().terrainReason(feature, shader));
        if (enabled(feature)) return Optional.empty();
        // Reasons are checked in order: install-time reason, then the installation's later
        // failure, then the session or shader state.
        if (missing.containsKey(feature)) return Optional.of(missing.get(feature));
        VisualInstallation installation = installed.get(feature);
        if (installation != null && installation.failure != null) return Optional.of(installation.failure);
        return Optional.of(shader == VisualOwners.Shader.INACTIVE || feature == Feature.PARTICLES
                ? "Visual session inactive" : VisualOwners.shaderReason(shader));
    }

    private void publish() {
        if (relay == null) return;
        // Eight slots default to NaN, so disabled features send no override. For example, skyTurns
        // 0.25 gives values[4] ≈ 1.5708 and values[7] ≈ 4.7124.
        float[] values = new float[8];
        Arrays.fill(values, Float.NaN);
        if (enabled(Feature.FOG_TINT)) {values[0] = settings.redGain; values[1] = settings.greenGain; values[2] = settings.blueGain;}
        if (enabled(Feature.SKY_TIME)) {values[3] = settings.skyTurns; values[4] = settings.skyTurns * 6.2831855F; values[7] = values[4] + 3.1415927F;}
        if (enabled(Feature.WEATHER)) {values[5] = settings.rain; values[6] = settings.thunder;}
        invoke(filters, (Object) values);
        invoke(budget, enabled(Feature.PARTICLES) ? settings.particlesPerTick : -1, false);
    }

    private void invoke(Method method, Object... arguments) {
        try {
            method.invoke(relay, arguments);
        } catch (ReflectiveOperationException error) {
            // Failures thrown inside the relay arrive as InvocationTargetException, a
            // ReflectiveOperationException, so they are wrapped here too.
            throw new IllegalStateException("Visual relay " + method.getName(), error);
        }
    }

    @Override public void close() throws UnmodifiableClassException {
        // Set first, so install can't start after close. Only installations that restore
        // successfully are removed, and relay is cleared only after its close succeeds, so calling
        // close again retries what is left. Failures are collected and rethrown after the settings
        // are reset.
        closed = true;
        Throwable failure = null;
        for (var iterator = installed.values().iterator(); iterator.hasNext(); ) {
            VisualInstallation installation = iterator.next();
            try {
                installation.restore();
                iterator.remove();
            } catch (UnmodifiableClassException | RuntimeException | Error error) {
                failure = VisualInstallation.collect(failure, error);
            }
        }
        if (relay != null) {
            try {
                invoke(closeRelay);
                relay = null;
            } catch (RuntimeException | Error error) {
                failure = VisualInstallation.collect(failure, error);
            }
        }
        settings = Settings.VANILLA;
        VisualInstallation.rethrow(failure);
    }
}

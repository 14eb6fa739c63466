/*
 * Works out which optional client mods own certain visual features, and whether a shader pack is
 * active, so callers can report why a feature stays off. detect first scans the classes already
 * loaded by the client's class loader for known marker classes. It then prefers the mod loader's
 * own registry, queried by reflection, and falls back to the marker scan for an id when there is
 * no registry or a query fails. When the "iris" id is present, it also binds a reflective
 * shader-pack query, which shader(boolean) calls each time it is asked. Classes are looked up with
 * initialize=false, so detection never runs their static initializers.
 */
package neutron.adapter.common.visual;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import neutron.spi.Host;

/** Resolves visual owners without initializing optional mod classes. */
final class VisualOwners {
    /**
     * UNKNOWN means nothing could confirm absence, for example on a non-vanilla loader where
     * neither the registry nor the marker scan answered.
     */
    enum Presence {PRESENT, ABSENT, UNKNOWN}

    enum Shader {INACTIVE, ACTIVE, UNKNOWN}

    /**
     * Maps fully qualified marker class names to mod ids. The "sodium" and "iris" ids each have
     * two class names, and finding either one marks the id present.
     */
    private static final Map<String, String> MARKERS = Map.of("me.pepperbell.continuity.client.ContinuityClient", "continuity", "dev.lambdaurora.lambdynlights.LambDynLights", "lambdynlights", "net.caffeinemc.mods.sodium.client.SodiumClientMod", "sodium", "me.jellysquid.mods.sodium.client.SodiumClientMod", "sodium", "net.irisshaders.iris.Iris", "iris", "net.coderbot.iris.Iris", "iris");
    /**
     * Resolved once in the constructor; only the shader state is queried again later.
     */
    private final Presence continuity, lamb, sodium, iris;
    private final Supplier<Shader> shader;

    VisualOwners(Function<String, Presence> mods, Supplier<Shader> shader) {
        this.continuity = mods.apply("continuity");
        this.lamb = mods.apply("lambdynlights");
        this.sodium = mods.apply("sodium");
        this.iris = mods.apply("iris");
        this.shader = shader;
    }

    /**
     * When canRefresh is false, the answer for a present "iris" stays UNKNOWN instead of calling
     * the supplier.
     */
    Shader shader(boolean canRefresh) {
        return switch (iris) {
            case ABSENT -> Shader.INACTIVE;
            case PRESENT -> canRefresh ? shader.get() : Shader.UNKNOWN;
            case UNKNOWN -> Shader.UNKNOWN;
        };
    }

    static String shaderReason(Shader shader) {
        return shader == Shader.ACTIVE ? "Iris shader pack active" : "Iris shader ownership unknown";
    }

    /**
     * Always returns text: the conflict if there is one, otherwise the "Requires" message for the
     * feature.
     */
    String terrainReason(VisualSession.Feature feature, Shader shader) {
        String conflict = terrainConflict(feature, shader);
        if (conflict != null) return conflict;
        return feature == VisualSession.Feature.CONNECTED_TEXTURES ? "Requires Continuity" : "Requires LambDynamicLights";
    }

    /**
     * Checks run in priority order: the feature's owning mod, then the shader state, then
     * "sodium". For example, DYNAMIC_LIGHTS with "lambdynlights" PRESENT and shader ACTIVE yields
     * the dynamic-lights message. Returns null only when the shader is INACTIVE and no matching
     * mod is PRESENT.
     */
    String terrainConflict(VisualSession.Feature feature, Shader shader) {
        if (feature == VisualSession.Feature.CONNECTED_TEXTURES && continuity == Presence.PRESENT)
            return "Connected textures provided by Continuity";
        if (feature == VisualSession.Feature.DYNAMIC_LIGHTS && lamb == Presence.PRESENT)
            return "Dynamic lights provided by LambDynamicLights";
        if (shader != Shader.INACTIVE) return shaderReason(shader);
        if (sodium == Presence.PRESENT) return "Sodium owns terrain rendering";
        return null;
    }

    static VisualOwners detect(Host host) {
        ClassLoader loader = host.clientClass().getClassLoader();
        Set<String> markers = new HashSet<>();
        for (Class<?> type : host.instrumentation().getAllLoadedClasses()) {
            // Only classes defined by the client's own loader count, so a class with the same name
            // from another loader never marks an id.
            if (type.getClassLoader() != loader) continue;
            String id = MARKERS.get(type.getName());
            if (id != null) markers.add(id);
        }
        // On the "vanilla" loader an unseen marker means ABSENT; on any other loader it only means
        // UNKNOWN.
        Presence missing = host.loader().equals("vanilla") ? Presence.ABSENT : Presence.UNKNOWN;
        Function<String, Presence> fallback = id -> markers.contains(id) ? Presence.PRESENT : missing;
        Function<String, Presence> mods = registry(host, loader, fallback);
        Supplier<Shader> shader = () -> Shader.UNKNOWN;
        // The constructor applies mods to "iris" again, so a registry query for that id runs
        // twice.
        if (mods.apply("iris") == Presence.PRESENT) {
            try {
                Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, loader);
                // getInstance runs once; the lambda reuses that instance and Method on every
                // refresh and turns any failure into UNKNOWN instead of throwing.
                Object instance = type.getMethod("getInstance").invoke(null);
                Method query = type.getMethod("isShaderPackInUse");
                shader = () -> {
                    try {
                        return (boolean) query.invoke(instance) ? Shader.ACTIVE : Shader.INACTIVE;
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                        return Shader.UNKNOWN;
                    }
                };
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                // If the API can't be bound, shader keeps the constant UNKNOWN supplier.
                host.log("Iris shader state unavailable", error);
            }
        }
        return new VisualOwners(mods, shader);
    }

    private static Function<String, Presence> registry(Host host, ClassLoader loader, Function<String, Presence> fallback) {
        // A loader id that is not listed returns the marker fallback unchanged. "neoforge" on
        // release "1.20.1" uses the net.minecraftforge ModList name.
        String api = switch (host.loader()) {
            case "fabric" -> "net.fabricmc.loader.api.FabricLoader";
            case "quilt" -> "org.quiltmc.loader.api.QuiltLoader";
            case "forge" -> "net.minecraftforge.fml.ModList";
            case "neoforge" -> "1.20.1".equals(host.releaseId())
                    ? "net.minecraftforge.fml.ModList"
                    : "net.neoforged.fml.ModList";
            default -> null;
        };
        if (api == null) return fallback;
        try {
            Class<?> type = Class.forName(api, false, loader);
            return registry(type, api.endsWith("ModList"), fallback);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            host.log("Visual mod list unavailable, using loaded game classes", error);
            return fallback;
        }
    }

    /**
     * The ModList shape uses isLoaded on the object from get(); the other shape uses isModLoaded,
     * either static or on getInstance(). A static query gets a null receiver. Lookup failures
     * propagate, and the caller then returns the fallback; a failure while querying one id falls
     * back for that id only.
     */
    static Function<String, Presence> registry(Class<?> type, boolean fml, Function<String, Presence> fallback)
            throws ReflectiveOperationException {
        Method query = type.getMethod(fml ? "isLoaded" : "isModLoaded", String.class);
        Object instance = Modifier.isStatic(query.getModifiers()) ? null
                : type.getMethod(fml ? "get" : "getInstance").invoke(null);
        return id -> {
            try {
                return (boolean) query.invoke(instance, id) ? Presence.PRESENT : Presence.ABSENT;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                return fallback.apply(id);
            }
        };
    }
}

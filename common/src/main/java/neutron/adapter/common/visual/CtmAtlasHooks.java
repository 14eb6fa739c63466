/*
 * Adds extra sprites to the block atlas by patching the game's sprite-source list loading and
 * publishing, through a relay class defined next to the bridge class, a handle to expand that
 * takes the loaded list, the resource manager and the atlas id. The constructor resolves
 * per-release handles for identifiers, source lists, Output.add, resource listing, packs and
 * resource opening, and prepares one ATLAS_SOURCES patch. bind publishes or clears that handle
 * under this instance's random token and reloads resource packs when a loader is first attached.
 * expand asks the Loader for name-to-path additions through an ActiveResources view and appends a
 * proxy SpriteSource that registers them.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.stream.Stream;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.CtmAtlasAccess;

final class CtmAtlasHooks implements CtmAtlasAccess {
    static final String RELAY = "neutron/bridge/CtmAtlasRelay";
    private static final String SPRITE_SOURCE = "net/minecraft/client/renderer/texture/atlas/SpriteSource";
    private static final String PACK = "net/minecraft/server/packs/PackResources";
    private static final String RESOURCE = "net/minecraft/server/packs/resources/Resource";
    private static final String MANAGER = "net/minecraft/server/packs/resources/ResourceManager";
    private static final String PROVIDER = "net/minecraft/server/packs/resources/ResourceProvider";

    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    private final Object minecraft;
    private final MethodHandle expansion;
    private final MethodHandle reload;
    private final MethodHandle id;
    private final MethodHandle sources;
    private final MethodHandle sourceList;
    private final MethodHandle add;
    private final MethodHandle list;
    private final MethodHandle packs;
    private final MethodHandle packId;
    private final MethodHandle sourcePack;
    private final MethodHandle resource;
    private final MethodHandle open;
    private final Class<?> spriteSource;
    private final Class<?> selector;
    private final String runMethod;
    /**
     * Swapped by bind and read by expand; volatile so that expand sees the latest value from
     * another thread.
     */
    private volatile Loader loader;

    CtmAtlasHooks(Host host, NameResolver names) throws ReflectiveOperationException, IOException {
        // Only 1.20.1 uses SpriteResourceLoader and an identifier constructor taking a string;
        // 1.20.1 and 1.21.4 name the identifier class ResourceLocation; other releases use
        // SpriteSourceList, Identifier and its static parse.
        var legacy = host.releaseId().equals("1.20.1");
        var oldId = legacy || host.releaseId().equals("1.21.4");
        var identifier = "net/minecraft/resources/" + (oldId ? "ResourceLocation" : "Identifier");
        var sourceType = "net/minecraft/client/renderer/texture/atlas/"
                + (legacy ? "SpriteResourceLoader" : "SpriteSourceList");
        var bindings = new MemberBindings(host, names);
        // The game instance is fetched once here and later passed to reloadResourcePacks when a
        // loader is first bound.
        minecraft = MemberBindings.call(bindings.bind(
                "net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;",
                MemberBindings.Kind.STATIC));
        reload = TerrainTextures.get(bindings, "net/minecraft/client/Minecraft", "reloadResourcePacks",
                "java/util/concurrent/CompletableFuture");
        // Turns a string into the game's identifier, and is used both for sprite names in expand
        // and for resource lookups in ActiveResources.find.
        id = bindings.bind(identifier + (legacy ? "#<init>(Ljava/lang/String;)V"
                        : "#parse(Ljava/lang/String;)L" + identifier + ";"),
                legacy ? MemberBindings.Kind.CONSTRUCTOR : MemberBindings.Kind.STATIC);
        spriteSource = bindings.type(SPRITE_SOURCE);
        var output = SPRITE_SOURCE + "$Output";
        // Only the mapped name of SpriteSource.run is kept, because the proxy in expand matches
        // methods by name alone.
        runMethod = names.memberName(SPRITE_SOURCE + "#run(Lnet/minecraft/server/packs/resources/ResourceManager;L"
                + output + ";)V");
        sources = bindings.bind(sourceType + "#sources", MemberBindings.Kind.GET);
        sourceList = bindings.bind(sourceType + "#<init>(Ljava/util/List;)V", MemberBindings.Kind.CONSTRUCTOR);
        add = bindings.bind(output + "#add(L" + identifier + ";Lnet/minecraft/server/packs/resources/Resource;)V",
                MemberBindings.Kind.VIRTUAL);
        var selectorOwner = MANAGER + "$Selector";
        // Only release id 26.3 passes a Selector to listResources; other releases pass a
        // java.util.function.Predicate and leave selector null, which ActiveResources.list checks.
        var latest = host.releaseId().equals("26.3");
        selector = latest ? bindings.type(selectorOwner) : null;
        var predicateType = latest ? selectorOwner : "java/util/function/Predicate";
        list = bindings.bind(MANAGER + "#listResources(Ljava/lang/String;L" + predicateType + ";)Ljava/util/Map;",
                MemberBindings.Kind.VIRTUAL);
        packs = TerrainTextures.get(bindings, MANAGER, "listPacks", "java/util/stream/Stream");
        packId = TerrainTextures.get(bindings, PACK, "packId", "java/lang/String");
        sourcePack = TerrainTextures.get(bindings, RESOURCE, "sourcePackId", "java/lang/String");
        resource = bindings.bind(PROVIDER + "#getResource(L" + identifier + ";)Ljava/util/Optional;",
                MemberBindings.Kind.VIRTUAL);
        open = TerrainTextures.get(bindings, RESOURCE, "open", "java/io/InputStream");
        publish = relay(host).getMethod("bind", long.class, MethodHandle.class);
        // expand is bound to this instance, giving an (Object,Object,Object)Object handle that is
        // published to the relay by bind.
        expansion = MethodHandles.lookup().findVirtual(CtmAtlasHooks.class, "expand",
                MethodType.methodType(Object.class, Object.class, Object.class, Object.class)).bindTo(this);
        var method = sourceType + "#load(Lnet/minecraft/server/packs/resources/ResourceManager;L"
                + identifier + ";)L" + sourceType + ";";
        // Targets the source type's load(ResourceManager, identifier) method, with sourceType also
        // passed into the patch.
        var patch = new VisualPatch(VisualSession.Feature.CONNECTED_TEXTURES, method,
                VisualPatch.Kind.ATLAS_SOURCES, null, sourceType, 0, 1);
        installation = new VisualInstallation(host.instrumentation(), bindings, names, token, List.of(patch));
    }

    // Loads the relay next to the bridge class, defining it there on first use.
    private static Class<?> relay(Host host) throws ReflectiveOperationException, IOException {
        var classes = host.clientClass().getClassLoader();
        var anchor = Class.forName("neutron.bridge.Bridge", false, classes);
        // Locks the bridge class object, the same lock AtlasAnimationHooks takes, so the check and
        // the definition run as one step for callers sharing that loader.
        synchronized (anchor) {
            try {
                return Class.forName(RELAY.replace('/', '.'), false, classes);
            } catch (ClassNotFoundException absent) {
                try (var input = CtmAtlasHooks.class.getResourceAsStream("/" + RELAY + ".class")) {
                    if (input == null) throw new IOException("Missing connected texture atlas relay", absent);
                    // With the anchor as lookup class, the relay is defined in neutron.bridge
                    // inside the client loader.
                    return MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
                            .defineClass(input.readAllBytes());
                }
            }
        }
    }
    void install() throws UnmodifiableClassException { installation.install(); }
    /**
     * bind(null) clears the published handle before the patch is removed, unless no loader was
     * bound.
     */
    void restore() throws UnmodifiableClassException { bind(null); installation.restore(); }

    @Override
    public void bind(Loader next) {
        // The loader is assigned before the comparison, so repeating the same loader changes
        // nothing else.
        var previous = loader;
        loader = next;
        if (previous == next) return;
        try {
            // A non-null loader publishes the bound expand handle and null publishes null;
            // switching between two non-null loaders republishes the same handle.
            publish.invoke(null, token, next == null ? null : expansion);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Connected texture atlas relay", failure);
        }
        // Only the null to non-null transition reloads, e.g. bind(a) reloads, a later bind(b) does
        // not, and bind(null) followed by bind(a) reloads again.
        if (previous == null && next != null) MemberBindings.call(reload, minecraft);
    }

    // Appends a generated sprite source to the block atlas that registers the loader's additions.
    private Object expand(Object existing, Object manager, Object atlas) {
        var current = loader;
        // Only the atlas whose identifier prints as minecraft:blocks is extended; any other atlas,
        // or no bound loader, gets the list back unchanged.
        if (current == null || !"minecraft:blocks".equals(atlas.toString())) return existing;
        var resources = new ActiveResources(manager);
        var registered = new HashMap<>();
        // The Loader gets a fresh ActiveResources with this manager's pack order; each addition
        // maps a sprite name to a resource path.
        var additions = current.load(resources);
        // If bind swapped the loader while load ran, or nothing was added, the original list is
        // returned.
        if (loader != current || additions.isEmpty()) return existing;
        for (var entry : additions.entrySet()) {
            var nativeResource = resources.find(entry.getValue());
            // Additions whose path has no resource in the manager are dropped without error.
            if (nativeResource != null) registered.put(MemberBindings.call(id, entry.getKey()), nativeResource);
        }
        if (registered.isEmpty()) return existing;
        // The proxy only implements run, adding every registered sprite to the Output given as
        // run's second argument; Object methods get identity behaviour and any other call throws.
        var generated = Proxy.newProxyInstance(spriteSource.getClassLoader(), new Class<?>[] {spriteSource},
                (proxy, method, args) -> {
                    var name = method.getName();
                    if (runMethod.equals(name)) {
                        registered.forEach((sprite, file) -> MemberBindings.call(add, args[1], sprite, file));
                        return null;
                    }
                    if (method.getDeclaringClass() == Object.class) return switch (name) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "toString" -> "Connected Textures sprite source";
                        default -> throw new UnsupportedOperationException(name);
                    };
                    throw new UnsupportedOperationException(name);
                });
        // The sources are copied into a new list and a new source list is built from it, so this
        // code never changes the list it was given.
        ArrayList<Object> extended = new ArrayList<>((List<?>) MemberBindings.call(sources, existing));
        extended.add(generated);
        return MemberBindings.call(sourceList, extended);
    }

    /**
     * Resource view handed to the Loader, tied to one resource manager for a single expand call.
     */
    private final class ActiveResources implements Resources {
        private final Object manager;
        private final Map<String, Integer> priority = new HashMap<>();
        ActiveResources(Object manager) {
            this.manager = manager;
            // Packs get increasing indexes in stream order, e.g. three packs get 0, 1 and 2; a
            // repeated pack id keeps the current map size, which is at least its earlier index.
            try (var ordered = (Stream<?>) MemberBindings.call(packs, manager)) {
                ordered.forEachOrdered(pack -> priority.put(String.valueOf(MemberBindings.call(packId, pack)),
                        priority.size()));
            }
        }

        @Override
        public List<String> list(String folder) {
            // Only paths ending in .properties are kept; for 26.3 the same test is wrapped in a
            // Selector proxy that answers every call by testing its first argument.
            Predicate<Object> wanted = path -> path.toString().endsWith(".properties");
            var filter = selector == null ? wanted : Proxy.newProxyInstance(
                    selector.getClassLoader(), new Class<?>[] {selector}, (proxy, method, args) ->
                    wanted.test(args[0]));
            var files = (java.util.Map<?, ?>) MemberBindings.call(list, manager, folder, filter);
            // Map keys are returned as their toString text.
            return files.keySet().stream().map(Object::toString).toList();
        }

        @Override
        public int priority(String path) {
            var value = find(path);
            // Returns the stream index of the pack that supplies the resource, or -1 when the path
            // has no resource or its pack id was never listed.
            return value == null ? -1 : priority.getOrDefault(String.valueOf(MemberBindings.call(sourcePack, value)), -1);
        }

        Object find(String path) {
            // Each path is turned into a game identifier first, and an empty Optional becomes
            // null.
            var value = MemberBindings.call(resource, manager, MemberBindings.call(id, path));
            return ((Optional<?>) value).orElse(null);
        }

        @Override
        public InputStream open(String path) throws IOException {
            var value = find(path);
            // A missing resource yields null rather than an exception.
            if (value == null) return null;
            // IOException and unchecked failures pass through unchanged; any other throwable is
            // wrapped in an IOException carrying the path.
            try {
                return (InputStream) open.invoke(value);
            } catch (IOException failure) {
                throw failure;
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new IOException(path, failure);
            }
        }
    }
}

/*
 * Retextures block-model quads as terrain is meshed. The constructor resolves client members,
 * obtains a relay class in the client loader and registers one renderer patch; install and restore
 * apply and undo that patch. bind takes a snapshot of the rules and publishes this object's edit
 * handle, or null, to the relay under a random token. Patched rendering then calls edit with the
 * world, position and quad. edit asks each rule in turn and returns a cached rewritten quad or the
 * original; the caches live in a Generation tied to the current block atlas.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.TerrainQuadAccess;

final class TerrainQuadHooks implements TerrainQuadAccess {
    static final String RELAY = "neutron/bridge/TerrainQuadRelayV2";

    /**
     * Random per instance and passed both to the relay and to every class edit, so the two agree
     * on one key.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    private final MethodHandle filter;
    private final TerrainTextures textures;
    private final TerrainGeometry geometry;
    private final Map<String, Rule> installed = new LinkedHashMap<>();
    /**
     * Read by edit without locks, so both are replaced whole rather than mutated; generation is
     * null whenever no rule is bound.
     */
    private volatile List<Rule> rules = List.of();
    private volatile Generation generation;

    TerrainQuadHooks(Host host, NameResolver names)
            throws ReflectiveOperationException, IOException {
        MemberBindings bindings = new MemberBindings(host, names);
        String version = host.releaseId();
        this.geometry = new TerrainGeometry(bindings, version);
        this.textures = new TerrainTextures(bindings, version);
        publish = relay(host).getMethod("bind", long.class, MethodHandle.class);
        // The private edit method bound to this instance, typed (Object, Object, Object) Object.
        filter = MethodHandles.lookup().findVirtual(TerrainQuadHooks.class, "edit",
                MethodType.methodType(Object.class, Object.class, Object.class,
                        Object.class)).bindTo(this);
        installation = new VisualInstallation(host.instrumentation(), bindings, names,
                token, List.of(patch(version)));
        installation.addFabricTerrain(FabricTerrainPatch.targets(host));
    }

    /**
     * Builds the owner#name(descriptor) of the ModelBlockRenderer method to patch. Releases
     * starting with "26." target putQuadWithTint. Others target putQuadData, whose tail is a
     * CommonRenderStorage and an int on "1.21.11", and otherwise four floats then five ints, as in
     * ...BakedQuad;FFFFIIIII)V.
     */
    private static VisualPatch patch(String release) {
        boolean modern = release.startsWith("26.");
        String block = "net/minecraft/client/renderer/block/";
        String type = modern
                ? TerrainTextures.MODEL + "geometry/BakedQuad"
                : block + "model/BakedQuad";
        String getter = modern
                ? block + "BlockAndTintGetter"
                : "net/minecraft/world/level/BlockAndTintGetter";
        String args = "L" + getter + ";L" + TerrainTextures.STATE
                + ";L" + TerrainTextures.POS + ";";
        String target = modern
                ? "#putQuadWithTint(L" + block + "BlockQuadOutput;FFF"
                + args + "L" + type + ";)V"
                : "#putQuadData(" + args + "L"
                + "com/mojang/blaze3d/vertex/VertexConsumer;L"
                + "com/mojang/blaze3d/vertex/PoseStack$Pose;L"
                + type + ";"
                + (release.equals("1.21.11")
                ? "L" + block + "ModelBlockRenderer$CommonRenderStorage;I)V"
                : "FFFFIIIII)V");
        return new VisualPatch(VisualSession.Feature.TERRAIN_QUADS,
                block + "ModelBlockRenderer" + target, VisualPatch.Kind.TERRAIN_QUAD,
                null, type, modern ? 5 : 1, 1);
    }

    /**
     * Finds the relay in the client loader, or defines it there from class bytes read as a
     * resource of this class. Locking on Bridge makes the check and the define atomic across
     * instances, since defining one name twice in a loader fails with a LinkageError. The private
     * lookup places the class in Bridge's package.
     */
    private static Class<?> relay(Host host)
            throws ReflectiveOperationException, IOException {
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        synchronized (anchor) {
            try {
                return Class.forName(RELAY.replace('/', '.'), false, loader);
            } catch (ClassNotFoundException absent) {
                try (InputStream input = TerrainQuadHooks.class.getResourceAsStream(
                        "/" + RELAY + ".class")) {
                    if (input == null) {
                        throw new IOException("Missing terrain quad relay", absent);
                    }
                    return MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
                            .defineClass(input.readAllBytes());
                }
            }
        }
    }

    void install() throws UnmodifiableClassException {
        installation.install();
    }

    /**
     * Rules and the relay handle are cleared before the renderer's code is restored.
     */
    void restore() throws UnmodifiableClassException {
        installed.clear();
        rules = List.of();
        publish(null);
        generation = null;
        installation.restore();
    }

    @Override
    public void bind(String owner, Rule rule) {
        // A null rule unbinds owner; otherwise its rule is set. Removing an absent owner, or
        // binding the same rule instance again, does nothing and triggers no rebuild. A rebound
        // owner keeps its first place in rule order.
        if (rule == null ? installed.remove(owner) == null : installed.put(owner, rule) == rule) {
            return;
        }
        rules = List.copyOf(installed.values());
        // Each change gets fresh caches, since cached faces hold results of the old rules; rebuild
        // then re-meshes loaded terrain if a world is open.
        generation = installed.isEmpty() ? null : new Generation(textures.generation());
        publish(installed.isEmpty() ? null : filter);
        textures.rebuild();
    }

    private void publish(MethodHandle binding) {
        try {
            publish.invoke(null, token, binding);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Terrain quad relay", failure);
        }
    }

    @Override
    public Object atlasGeneration() {
        Object id = textures.generation();
        Generation current = generation;
        if (current != null && current.atlas != id) {
            generation = new Generation(id);
        }
        return id;
    }

    @Override
    public InputStream open(String resource) throws IOException {
        return textures.open(resource);
    }

    @Override
    public boolean vanilla(String resource) {
        return textures.vanilla(resource);
    }

    /**
     * Each volatile field is read once, so one call sees a single rule list and cache. The first
     * rule with a non-null Replacement wins, unless its texture resolves to null (absent or
     * missingno); that case moves on to the next rule. A null texture keeps the quad's sprite and
     * changes only the orientation. Any runtime or linkage failure returns the original quad.
     */
    private Object edit(Object world, Object pos, Object original) {
        List<Rule> active = rules;
        Generation cache = generation;
        if (active.isEmpty() || cache == null
                || world == null || pos == null || original == null) {
            return original;
        }
        try {
            Object sprite = geometry.sprite(original);
            String id = cache.ids.computeIfAbsent(sprite, textures::texture);
            int side = geometry.side(original);
            TileFace face = new TileFace(world, pos, side, id);
            for (Rule rule : active) {
                Replacement result = rule.select(face);
                if (result == null) {
                    continue;
                }
                Object target = sprite;
                if (result.texture != null) {
                    // computeIfAbsent stores no null, so an unresolved name is looked up again on
                    // each call.
                    target = cache.sprites.computeIfAbsent(result.texture, textures::sprite);
                    if (target == null) {
                        continue;
                    }
                }
                // Once 8192 variants are cached the map is emptied wholesale, not evicted entry by
                // entry.
                if (cache.faces.size() >= 8192) {
                    cache.faces.clear();
                }
                return cache.faces.computeIfAbsent(
                        new Variant(original, sprite, target, result.orientation),
                        this::replace);
            }
            return original;
        } catch (RuntimeException | LinkageError e) {
            return original;
        }
    }

    private Object replace(Variant key) {
        float[] from = textures.bounds(key.sprite);
        // Bounds are {u0, u1, v0, v1}; for an orientation-only change one array serves as both
        // source and target.
        float[] to = key.sprite == key.target ? from : textures.bounds(key.target);
        return geometry.edit(key.quad, key.sprite, key.target, from, to, key.orientation);
    }

    private final class TileFace implements Face {
        private final Object world;
        private final Object pos;
        private final int side;
        private final String texture;

        TileFace(Object world, Object pos, int side, String texture) {
            this.world = world;
            this.pos = pos;
            this.side = side;
            this.texture = texture;
        }

        @Override public String texture() { return texture; }
        @Override public int side() { return side; }
        @Override public int x() { return textures.x(pos); }
        @Override public int y() { return textures.y(pos); }
        @Override public int z() { return textures.z(pos); }

        @Override
        public String block(int dx, int dy, int dz) {
            return textures.block(world, pos, dx, dy, dz);
        }
    }

    private static final class Generation {
        final Object atlas;
        final Map<Object, String> ids = new ConcurrentHashMap<>();
        final Map<String, Object> sprites = new ConcurrentHashMap<>();
        final Map<Variant, Object> faces = new ConcurrentHashMap<>();
        Generation(Object atlas) { this.atlas = atlas; }
    }

    /**
     * Equality uses the identity of quad and target plus orientation; sprite is left out because
     * edit always derives it from the quad. For identity hashes 7 and 3 and orientation 2,
     * hashCode gives (7*31+3)*31+2 = 6822.
     */
    private record Variant(Object quad, Object sprite, Object target, int orientation) {
        @Override
        public int hashCode() {
            return (System.identityHashCode(quad) * 31
                    + System.identityHashCode(target)) * 31 + orientation;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Variant key
                    && quad == key.quad && target == key.target
                    && orientation == key.orientation;
        }
    }
}

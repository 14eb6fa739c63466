/*
 * Finds light-emitting entities near the camera and feeds them to a DynamicLightAccess.Sources
 * sink, and lets a DynamicLightAccess.Light sampler rewrite packed light values at block
 * positions. The constructor resolves every game member once through MemberBindings into method
 * handles, choosing member names and the dirty-marking call by release. It then wraps the
 * block-light patch from patch() in a VisualInstallation. The relay class is found or defined in
 * the client's loader, and bind publishes the bound light handle to it under a per-instance random
 * token. The installation and the Indigo transform receive that same token. restore unbinds the
 * sampler before restoring the installation.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MemberBindings.Kind;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.DynamicLightAccess;

/** Bounded local light query for dynamic-light session. */
final class DynamicLightHooks implements DynamicLightAccess {
    /**
     * Internal name of the relay class; relay() converts it to a dotted binary name to load it,
     * and uses it as a resource path to read its bytes.
     */
    static final String RELAY = "neutron/bridge/DynamicLightRelay";
    private static final String MC = "net/minecraft/client/Minecraft";
    private static final String LEVEL = "net/minecraft/world/level/Level";
    private static final String CLIENT_LEVEL = "net/minecraft/client/multiplayer/ClientLevel";
    private static final String RENDERER =
            "net/minecraft/client/renderer/LevelRenderer";
    private static final String WORLD = "net/minecraft/world/";
    private static final String ENTITY = WORLD + "entity/Entity";
    private static final String LIVING = WORLD + "entity/LivingEntity";
    private static final String DROP = WORLD + "entity/item/ItemEntity";
    private static final String ITEM = WORLD + "item/";
    private static final String STACK = ITEM + "ItemStack";
    private static final String BLOCK = WORLD + "level/block/Block";
    private static final String STATE = WORLD + "level/block/state/BlockState";
    private static final String DIMENSION = WORLD + "level/dimension/DimensionType";
    private static final String POS = "net/minecraft/core/BlockPos";
    private static final String VEC = "net/minecraft/core/Vec3i";
    /**
     * Descriptor of the six int parameters shared by both dirty-marking methods: the minimum
     * corner, then the maximum corner.
     */
    private static final String RANGE = "(IIIIII)V";
    /**
     * Erased type that bx, by and bz are adapted to, so light() can call them with invokeExact on
     * a plain Object position.
     */
    private static final MethodType COORDINATE =
            MethodType.methodType(int.class, Object.class);

    /**
     * Random per-instance value that is passed to the relay binding, the installation and the
     * Indigo transform alike.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    private final MethodHandle filter;
    private final Object minecraft;
    private final Object itemRegistry;
    private final MethodHandle level;
    private final MethodHandle renderer;
    private final MethodHandle dirtyRange;
    private final MethodHandle camera;
    private final MethodHandle entities;
    private final MethodHandle dimension;
    private final MethodHandle minY;
    private final MethodHandle height;
    private final MethodHandle x;
    private final MethodHandle y;
    private final MethodHandle z;
    private final MethodHandle size;
    private final MethodHandle alive;
    private final MethodHandle invisible;
    private final MethodHandle burning;
    private final MethodHandle held;
    private final MethodHandle offhand;
    private final MethodHandle dropped;
    private final MethodHandle empty;
    private final MethodHandle item;
    private final MethodHandle block;
    private final MethodHandle defaultState;
    private final MethodHandle emission;
    private final MethodHandle itemKey;
    private final MethodHandle bx;
    private final MethodHandle by;
    private final MethodHandle bz;
    private final Class<?> livingType;
    private final Class<?> droppedType;
    private final Class<?> blockItemType;
    /**
     * True only on release 1.20.1, where dirty regions go to LevelRenderer in block coordinates
     * instead of to ClientLevel in section coordinates.
     */
    private final boolean blocks;
    /**
     * Sampler read by light() on whatever thread calls it; volatile so that a bind from another
     * thread, including the null set by restore, is seen there.
     */
    private volatile DynamicLightAccess.Light sampler;

    DynamicLightHooks(Host host, NameResolver names)
            throws ReflectiveOperationException, IOException {
        var bindings = new MemberBindings(host, names);
        String release = host.releaseId();
        blocks = release.equals("1.20.1");
        // oldQuad covers 1.20.1 and 1.21.4. It selects the ResourceLocation key type, the
        // LevelRenderer.getLightColor patch site and the Indigo hook.
        boolean oldQuad = blocks || release.equals("1.21.4");
        // The client instance and the item registry are read once here and reused for every later
        // call.
        minecraft = call(bindings.bind(MC + "#getInstance()L" + MC + ";", Kind.STATIC));
        itemRegistry = call(bindings.bind(
                "net/minecraft/core/registries/BuiltInRegistries#ITEM",
                Kind.GET_STATIC));
        level = bindings.bind(MC + "#level", Kind.GET);
        renderer = blocks ?
                bindings.bind(MC + "#levelRenderer", Kind.GET) : null;
        dirtyRange = bindings.bind(blocks ?
                RENDERER + "#setBlocksDirty" + RANGE :
                CLIENT_LEVEL + "#setSectionRangeDirty" + RANGE, Kind.VIRTUAL);
        camera = get(bindings, MC, "getCameraEntity", "L" + ENTITY + ";");
        entities = get(bindings, CLIENT_LEVEL, "entitiesForRendering", "Ljava/lang/Iterable;");
        dimension = get(bindings, LEVEL, "dimensionType", "L" + DIMENSION + ";");
        minY = get(bindings, DIMENSION, "minY", "I");
        height = get(bindings, DIMENSION, "height", "I");
        x = get(bindings, ENTITY, "getX", "D");
        y = get(bindings, ENTITY, "getY", "D");
        z = get(bindings, ENTITY, "getZ", "D");
        size = get(bindings, ENTITY, "getBbHeight", "F");
        alive = get(bindings, ENTITY, "isAlive", "Z");
        invisible = get(bindings, ENTITY, "isInvisible", "Z");
        burning = get(bindings, ENTITY, "isOnFire", "Z");
        livingType = bindings.type(LIVING);
        droppedType = bindings.type(DROP);
        blockItemType = bindings.type("net/minecraft/world/item/BlockItem");
        held = get(bindings, LIVING, "getMainHandItem", "L" + STACK + ";");
        offhand = get(bindings, LIVING, "getOffhandItem", "L" + STACK + ";");
        dropped = get(bindings, DROP, "getItem", "L" + STACK + ";");
        empty = get(bindings, STACK, "isEmpty", "Z");
        item = get(bindings, STACK, "getItem", "L" + ITEM + "Item;");
        block = get(bindings, "net/minecraft/world/item/BlockItem", "getBlock",
                "L" + BLOCK + ";");
        defaultState = get(bindings, BLOCK, "defaultBlockState", "L" + STATE + ";");
        emission = get(bindings,
                "net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase",
                "getLightEmission", "I");
        itemKey = bindings.bind("net/minecraft/core/Registry#getKey(Ljava/lang/Object;)"
                + "Lnet/minecraft/resources/" + (oldQuad ? "ResourceLocation" : "Identifier")
                + ";", Kind.VIRTUAL);
        // The Vec3i getters are adapted to (Object)int so that the call sites in light() match
        // exactly; without asType, invokeExact would throw WrongMethodTypeException.
        bx = get(bindings, VEC, "getX", "I").asType(COORDINATE);
        by = get(bindings, VEC, "getY", "I").asType(COORDINATE);
        bz = get(bindings, VEC, "getZ", "I").asType(COORDINATE);
        // publish is the relay's static bind(long, MethodHandle) method, found reflectively
        // because the relay lives in the client's class loader.
        publish = relay(host).getMethod("bind", long.class, MethodHandle.class);
        // filter is light(int, Object) bound to this, which gives the (int, Object)int handle that
        // bind hands to the relay.
        filter = MethodHandles.lookup().findVirtual(DynamicLightHooks.class, "light",
                MethodType.methodType(int.class, int.class, Object.class)).bindTo(this);
        var vanilla = patch(release, oldQuad);
        installation =
                new VisualInstallation(host.instrumentation(), bindings, names,
                        token, List.of(vanilla));
        // On Fabric with an oldQuad release, Indigo's AoCalculator also gets a transform built
        // from the patch site's mapped descriptor. If that class is absent, the constructor simply
        // ends, because this is its last step.
        if (oldQuad && host.loader().equals("fabric")) {
            Class<?> calculator;
            try {
                calculator = Class.forName(
                        "net/fabricmc/fabric/impl/client/indigo/renderer/aocalc/AoCalculator"
                                .replace('/', '.'), false,
                        host.clientClass().getClassLoader());
            } catch (ClassNotFoundException missing) {
                return;
            }
            String descriptor = names.descriptor(vanilla.method());
            installation.addFabric(calculator,
                    bytes -> IndigoLightPatch.transform(bytes, descriptor, token));
        }
    }

    /** Returns the version-owned block-light source. */
    static VisualPatch patch(String release, boolean oldQuad) {
        // Picks the lighting method to patch: LevelRenderer.getLightColor on oldQuad releases, its
        // form with a leading BrightnessGetter on 1.21.11, and
        // BlockModelLighter$Cache.getLightCoords on every other release. The argument index is
        // stored in the VisualPatch together with the descriptor.
        String blockGetter = "Lnet/minecraft/world/level/BlockAndTintGetter;";
        String blockState = "Lnet/minecraft/world/level/block/state/BlockState;";
        String pos = "Lnet/minecraft/core/BlockPos;)I";
        String descriptor;
        int argument;
        if (oldQuad) {
            descriptor = RENDERER + "#getLightColor(" + blockGetter + blockState + pos;
            argument = 2;
        } else if (release.equals("1.21.11")) {
            descriptor = RENDERER + "#getLightColor(Lnet/minecraft/client/renderer/LevelRenderer$BrightnessGetter;"
                    + blockGetter + blockState + pos;
            argument = 3;
        } else {
            descriptor = "net/minecraft/client/renderer/block/BlockModelLighter$Cache#getLightCoords("
                    + blockState
                    + "Lnet/minecraft/client/renderer/block/BlockAndTintGetter;" + pos;
            argument = 2;
        }
        return new VisualPatch(VisualSession.Feature.DYNAMIC_LIGHTS, descriptor,
                VisualPatch.Kind.BLOCK_LIGHT, null, null, 0, argument);
    }

    /**
     * Returns the relay class from the client's loader, defining it from this jar's class bytes
     * when it is not loaded yet. Locking on the Bridge class makes the check and the definition
     * atomic across concurrent callers, because defining the same name twice in one loader fails
     * with LinkageError. privateLookupIn on Bridge puts the new class in Bridge's package and
     * loader.
     */
    private static Class<?> relay(Host host)
            throws ReflectiveOperationException, IOException {
        var loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        synchronized (anchor) {
            try {
                return Class.forName(RELAY.replace('/', '.'), false, loader);
            } catch (ClassNotFoundException missing) {
                try (InputStream input = DynamicLightHooks.class.getResourceAsStream(
                        "/" + RELAY + ".class")) {
                    // A missing resource is reported as IOException, with the
                    // ClassNotFoundException kept as its cause.
                    if (input == null) {
                        throw new IOException("Missing dynamic light relay", missing);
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

    void restore() throws UnmodifiableClassException {
        // Unbinding first clears sampler and the relay handle, so any light() call that is still
        // reached returns its input unchanged while the installation is restored.
        bind(null);
        installation.restore();
    }

    @Override
    public Object world() {
        return call(level, minecraft);
    }

    @Override
    public int minY() {
        return (int) call(minY, call(dimension, world()));
    }

    @Override
    public int maxY() {
        Object type = call(dimension, world());
        // With minY -64 and height 384, the top usable y is -64 + 384 - 1 = 319.
        return (int) call(minY, type) + (int) call(height, type) - 1;
    }

    @Override
    public void collect(DynamicLightAccess.Sources sink) {
        // Nothing is collected unless there is both a camera entity and a level. The camera entity
        // is sampled first, then every rendered entity except it. A false return from sample stops
        // the whole pass, so a sink that refuses a source ends the scan.
        Object view = call(camera, minecraft);
        Object world = world();
        if (view == null || world == null) return;
        double cx = (double) call(x, view);
        double cy = (double) call(y, view);
        double cz = (double) call(z, view);
        if (!sample(sink, view, cx, cy, cz)) return;
        for (Object entity : (Iterable<?>) call(entities, world)) {
            if (entity != view && !sample(sink, entity, cx, cy, cz)) return;
        }
    }

    /**
     * Returns false only when the sink refuses a source; entities that are skipped or give no
     * light return true, so collection goes on.
     */
    private boolean sample(DynamicLightAccess.Sources sink,
            Object entity, double cx, double cy, double cz) {
        double ex = (double) call(x, entity);
        double ey = (double) call(y, entity);
        double ez = (double) call(z, entity);
        double dx = ex - cx;
        double dy = ey - cy;
        double dz = ez - cz;
        // 1024 is a squared distance, so only entities within 32 blocks count. For example, dx 30,
        // dy 10, dz 0 gives 1000 and is kept, while dx 33 gives 1089 and is skipped. Dead and
        // invisible entities are skipped as well.
        if (dx * dx + dy * dy + dz * dz > 1024
                || !(boolean) call(alive, entity)
                || (boolean) call(invisible, entity)) return true;
        // A burning entity gives the full 15 and skips the item checks. Otherwise a living entity
        // takes the brighter of its two hands, and a dropped item takes its own stack.
        int brightness = (boolean) call(burning, entity) ? 15 : 0;
        if (brightness == 0 && livingType.isInstance(entity)) {
            brightness = Math.max(stackLight(call(held, entity)),
                    stackLight(call(offhand, entity)));
        } else if (brightness == 0 && droppedType.isInstance(entity)) {
            brightness = stackLight(call(dropped, entity));
        }
        // The source sits at half the bounding-box height above the entity's y, e.g. y 64 with
        // height 1.8 gives 64.9.
        return brightness <= 0 || sink.accept(ex,
                ey + (float) call(size, entity) * 0.5D, ez, brightness);
    }

    /**
     * Block items take the light emission of their block's default state. Other items are matched
     * by the text of their registry key against fixed levels. Unlisted, empty or null stacks, and
     * items without a key, give 0.
     */
    private int stackLight(Object stack) {
        if (stack == null || (boolean) call(empty, stack)) return 0;
        Object value = call(item, stack);
        if (blockItemType.isInstance(value)) {
            return (int) call(emission, call(defaultState, call(block, value)));
        }
        Object key = call(itemKey, itemRegistry, value);
        if (key == null) return 0;
        return switch (key.toString()) {
            case "minecraft:glowstone_dust", "minecraft:magma_cream" -> 8;
            case "minecraft:blaze_rod", "minecraft:blaze_powder" -> 10;
            case "minecraft:lava_bucket" -> 15;
            default -> 0;
        };
    }

    @Override
    public void bind(DynamicLightAccess.Light next) {
        // sampler is set before publishing, so a newly published filter already sees the new
        // sampler; a null next unpublishes the filter by sending null.
        sampler = next;
        try {
            publish.invoke(null, token, next == null ? null : filter);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Dynamic light relay", failure);
        }
    }

    @SuppressWarnings("unused")
    private int light(int packed, Object pos) {
        DynamicLightAccess.Light current = sampler;
        if (current == null || (packed & 0xff) >= 240) return packed;
        try {
            int level = current.sample((int) bx.invokeExact(pos),
                    (int) by.invokeExact(pos),
                    (int) bz.invokeExact(pos), packed & 0xff);
            return (packed & ~0xff) | level;
        } catch (RuntimeException | LinkageError unavailable) {
            return packed;
        } catch (Error error) {
            throw error;
        } catch (Throwable failure) {
            throw new IllegalStateException("Dynamic light coordinates", failure);
        }
    }

    @Override
    public void dirty(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (blocks) {
            call(dirtyRange, call(renderer, minecraft),
                    x0, y0, z0, x1, y1, z1);
        } else {
            // ClientLevel marks whole sections, so the block bounds are shifted right by 4. The
            // arithmetic shift floors negatives: x0 -17 gives section -2, and x1 31 gives section
            // 1.
            call(dirtyRange, world(), x0 >> 4,
                    y0 >> 4, z0 >> 4, x1 >> 4, y1 >> 4, z1 >> 4);
        }
    }

    /**
     * Binds a no-argument instance method from its owner, name and return descriptor, e.g.
     * Entity#getX()D.
     */
    private static MethodHandle get(MemberBindings bindings, String owner,
            String name, String descriptor) {
        return bindings.bind(owner + "#" + name + "()" + descriptor, Kind.VIRTUAL);
    }

    private static Object call(MethodHandle method, Object... args) {
        return MemberBindings.call(method, args);
    }
}

/*
 * Reaches the Minecraft client by reflection for the terrain hooks. It covers sprite lookup in the
 * block atlas, sprite names and UV bounds, resource opening, pack origin, block ids around a
 * position and world re-meshing. The constructor binds every member through MemberBindings once,
 * picking class and member names from the release string. It also eagerly takes the client
 * instance, the atlas id, the block registry and the stone identifier. The other methods only
 * invoke the stored handles, reading the current atlas and resource manager on each call.
 */
package neutron.adapter.common.visual;

import static neutron.adapter.common.binding.MemberBindings.call;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.util.Optional;

import neutron.adapter.common.binding.MemberBindings;

final class TerrainTextures {
    static final String MC = "net/minecraft/client/Minecraft";
    static final String ATLAS = "net/minecraft/client/renderer/texture/TextureAtlas";
    static final String SPRITE = "net/minecraft/client/renderer/texture/TextureAtlasSprite";
    static final String MODEL = "net/minecraft/client/resources/model/";
    static final String STATE = "net/minecraft/world/level/block/state/BlockState";
    static final String POS = "net/minecraft/core/BlockPos";
    static final String VEC = "net/minecraft/core/Vec3i";
    static final String DIR = "net/minecraft/core/Direction";
    private static final String PACKS = "net/minecraft/server/packs/resources/";

    private final Object minecraft;
    private final Object atlasId;
    private final Object stone;
    private final Object blocks;
    private final MethodHandle atlasManager;
    private final MethodHandle atlas;
    private final MethodHandle sprite;
    private final MethodHandle contents;
    private final MethodHandle name;
    private final MethodHandle manager;
    private final MethodHandle resource;
    private final MethodHandle resourceOpen;
    private final MethodHandle packId;
    private final MethodHandle identifier;
    private final MethodHandle level;
    private final MethodHandle renderer;
    private final MethodHandle rebuild;
    private final MethodHandle blockState;
    private final MethodHandle block;
    private final MethodHandle key;
    private final MethodHandle offset;
    private final MethodHandle u0;
    private final MethodHandle u1;
    private final MethodHandle v0;
    private final MethodHandle v1;
    private final MethodHandle x;
    private final MethodHandle y;
    private final MethodHandle z;

    /**
     * first selects the ResourceLocation constructor for identifiers. old (first or second)
     * selects ResourceLocation, ModelManager and getAtlas, and latest selects LevelExtractor.
     * Other releases use Identifier.parse and AtlasManager, under a sprite package when the
     * release starts with "26.".
     */
    TerrainTextures(MemberBindings bindings, String release) {
        boolean first = release.equals("1.20.1");
        boolean second = release.equals("1.21.4");
        boolean old = first || second;
        boolean latest = release.equals("26.2") || release.equals("26.3");
        String id = "net/minecraft/resources/" + (old ? "ResourceLocation" : "Identifier");
        minecraft = call(bindings.bind(MC + "#getInstance()L" + MC + ";", MemberBindings.Kind.STATIC));
        identifier = bindings.bind(id + (first
                ? "#<init>(Ljava/lang/String;)V"
                : "#parse(Ljava/lang/String;)L" + id + ";"),
                first ? MemberBindings.Kind.CONSTRUCTOR : MemberBindings.Kind.STATIC);
        String atlasOwner = old
                ? MODEL + "ModelManager"
                : MODEL + (release.startsWith("26.") ? "sprite/" : "") + "AtlasManager";
        atlasManager = get(bindings, MC, old ? "getModelManager" : "getAtlasManager",
                atlasOwner);
        atlas = bindings.bind(atlasOwner + (old ? "#getAtlas" : "#getAtlasOrThrow") + "(L"
                + id + ";)L" + ATLAS + ";", MemberBindings.Kind.VIRTUAL);
        atlasId = call(bindings.bind(old
                ? ATLAS + "#LOCATION_BLOCKS"
                : "net/minecraft/data/AtlasIds#BLOCKS", MemberBindings.Kind.GET_STATIC));
        sprite = bindings.bind(ATLAS + "#getSprite(L" + id + ";)L" + SPRITE + ";",
                MemberBindings.Kind.VIRTUAL);
        // Parsed once; generation looks this sprite up to mark the current atlas.
        stone = call(identifier, "minecraft:block/stone");
        String spriteContents = "net/minecraft/client/renderer/texture/SpriteContents";
        contents = get(bindings, SPRITE, "contents", spriteContents);
        name = get(bindings, spriteContents, "name", id);
        u0 = noArgs(bindings, SPRITE, "getU0", "F");
        u1 = noArgs(bindings, SPRITE, "getU1", "F");
        v0 = noArgs(bindings, SPRITE, "getV0", "F");
        v1 = noArgs(bindings, SPRITE, "getV1", "F");
        manager = get(bindings, MC, "getResourceManager", PACKS + "ResourceManager");
        resource = bindings.bind(PACKS + "ResourceProvider#getResource(L" + id + ";)Ljava/util/Optional;",
                MemberBindings.Kind.VIRTUAL);
        resourceOpen = get(bindings, PACKS + "Resource", "open", "java/io/InputStream");
        packId = get(bindings, PACKS + "Resource", "sourcePackId", "java/lang/String");
        level = bindings.bind(MC + "#level", MemberBindings.Kind.GET);
        renderer = bindings.bind(MC + (latest ? "#levelExtractor" : "#levelRenderer"),
                MemberBindings.Kind.GET);
        rebuild = noArgs(bindings, "net/minecraft/client/renderer/"
                + (latest ? "extract/LevelExtractor" : "LevelRenderer"), "allChanged", "V");
        blockState = bindings.bind("net/minecraft/world/level/BlockGetter#getBlockState(L"
                + POS + ";)L" + STATE + ";", MemberBindings.Kind.VIRTUAL);
        block = get(bindings, "net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase",
                "getBlock", "net/minecraft/world/level/block/Block");
        blocks = call(bindings.bind("net/minecraft/core/registries/BuiltInRegistries#BLOCK",
                MemberBindings.Kind.GET_STATIC));
        key = bindings.bind("net/minecraft/core/Registry#getKey(Ljava/lang/Object;)L" + id + ";",
                MemberBindings.Kind.VIRTUAL);
        offset = bindings.bind(POS + "#offset(III)L" + POS + ";", MemberBindings.Kind.VIRTUAL);
        x = noArgs(bindings, VEC, "getX", "I");
        y = noArgs(bindings, VEC, "getY", "I");
        z = noArgs(bindings, VEC, "getZ", "I");
    }

    /**
     * The atlas is fetched anew, so after a resource reload this returns a different sprite
     * object; TerrainQuadHooks compares the result by identity to tell atlases apart.
     */
    Object generation() { return call(sprite, atlas(), stone); }

    /**
     * Parses texture as an identifier and looks it up in the current block atlas. A null sprite,
     * or the missingno sprite the atlas gives for unknown names, yields null, so callers can tell
     * a missing texture from a real one.
     */
    Object sprite(String texture) {
        Object target = atlas();
        Object value = call(sprite, target, call(identifier, texture));
        return value == null || "minecraft:missingno".equals(texture(value)) ? null : value;
    }

    private Object atlas() {
        return call(atlas, call(atlasManager, minecraft), atlasId);
    }

    /**
     * String.valueOf turns a null name into "null" rather than throwing.
     */
    String texture(Object value) { return String.valueOf(call(name, call(contents, value))); }

    /**
     * Order is u0, u1, v0, v1, which TerrainQuadHooks relies on.
     */
    float[] bounds(Object value) {
        return new float[] {(Float) call(u0, value), (Float) call(u1, value),
                (Float) call(v0, value), (Float) call(v1, value)};
    }

    boolean inWorld() { return call(level, minecraft) != null; }

    /**
     * Runs allChanged only while a level is loaded.
     */
    void rebuild() {
        if (inWorld()) {
            call(rebuild, call(renderer, minecraft));
        }
    }

    /**
     * Returns null when no pack provides path. IOException and unchecked throwables pass through
     * unchanged. Any other Throwable the handle invocation declares is wrapped in an IOException
     * whose message is the path.
     */
    InputStream open(String path) throws IOException {
        Object found = resource(path);
        if (found == null) {
            return null;
        }
        try {
            return (InputStream) resourceOpen.invoke(found);
        } catch (IOException failure) {
            throw failure;
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IOException(path, failure);
        }
    }

    /**
     * True only when the resource's pack id is exactly "vanilla"; an absent resource gives false.
     */
    boolean vanilla(String path) {
        Object found = resource(path);
        if (found == null) {
            return false;
        }
        Object source = call(packId, found);
        return "vanilla".equals(source);
    }

    private Object resource(String path) {
        return ((Optional<?>) call(resource, call(manager, minecraft),
                call(identifier, path))).orElse(null);
    }

    /**
     * Names the block at position shifted by (dx, dy, dz), as the string of its registry key. The
     * offset call is skipped for a zero shift, so a face asking about its own block reuses
     * position.
     */
    String block(Object world, Object position, int dx, int dy, int dz) {
        Object at = dx == 0 && dy == 0 && dz == 0
                ? position
                : call(offset, position, dx, dy, dz);
        return String.valueOf(call(key, blocks,
                call(block, call(blockState, world, at))));
    }

    int x(Object value) { return (Integer) call(x, value); }
    int y(Object value) { return (Integer) call(y, value); }
    int z(Object value) { return (Integer) call(z, value); }

    /**
     * Builds a no-argument lookup returning an object type. For example, get(b, MC,
     * "getResourceManager", PACKS + "ResourceManager") binds
     * net/minecraft/client/Minecraft#getResourceManager()Lnet/minecraft/server/packs/resources/ResourceManager;.
     */
    static MethodHandle get(
            MemberBindings b, String owner, String method, String type) {
        return noArgs(b, owner, method, "L" + type + ";");
    }

    static MethodHandle noArgs(
            MemberBindings b, String owner, String method, String result) {
        return b.bind(owner + "#" + method + "()" + result,
                MemberBindings.Kind.VIRTUAL);
    }
}

/*
 * Resolves reflective handles into the game's block atlas, sprites, baked quads, block positions,
 * block states and block registry, and uses them for three jobs. It names blocks through the
 * registry, caching the results. It builds an 8-bit mask of which neighbouring positions around
 * one face hold the same block. It builds a CtmSpriteIndex from the atlas's uploaded sprites.
 * Every handle is looked up in the constructor, and any missing member makes construction throw,
 * so a built instance always has all of them bound.
 */
package neutron.core.module.visual;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import neutron.core.mapping.Mappings;
import neutron.core.portable.features.render.CtmPackRule;

/**
 * Reflection bindings for connected-texture rendering: atlas sprites, baked
 * quads, block positions and block registry names.
 */
final class CtmRenderAccess {
    final Method blockAtlas;
    final Method refresh;
    final Method rebuild;
    final Method vertexData;
    final Method tint;
    final Method face;
    final Method x;
    final Method y;
    final Method z;
    /**
     * rebuild is looked up on this field's declared type, so the field has to be resolved before
     * it in the constructor.
     */
    final Field renderGlobal;
    final Class<?> quadType;
    final Constructor<?> newQuad;

    private final Constructor<?> newPos;
    private final Method setPos;
    private final Method state;
    private final Method stateBlock;
    private final Method nameForBlock;
    private final Method minU, maxU, minV, maxV;
    private final Method missing;
    private final Field uploaded;
    private final Object registry;
    /**
     * Maps a block object to its registry name. Only non-null names are stored, so a block with no
     * name is looked up again on every call.
     */
    private final Map<Object, String> blockNames = new ConcurrentHashMap<Object, String>();

    /**
     * The class loader comes from the game instance so that every game class resolves in the same
     * loader as the running game.
     */
    CtmRenderAccess(final Object mc, final Mappings m) throws ReflectiveOperationException {
        final ClassLoader loader = mc.getClass().getClassLoader();
        final Class<?> minecraft = Mappings.GameClass.MINECRAFT.resolve(m, loader);
        blockAtlas = minecraft.getMethod(name(m, "T", "func_147117_R", "getTextureMapBlocks"));
        refresh = minecraft.getMethod(name(m, "B", "func_175603_A", "scheduleResourcesRefresh"));
        renderGlobal = minecraft.getField(Mappings.Member.RENDER_GLOBAL.in(m));
        rebuild = renderGlobal.getType().getMethod(name(m, "a", "func_72712_a", "loadRenderers"));

        final Class<?> atlas = blockAtlas.getReturnType();
        // getDeclaredField finds a member declared directly on the atlas class whatever its
        // visibility, and setAccessible lets it be read. The other lookups use getMethod, which
        // only sees public members.
        uploaded = atlas.getDeclaredField(name(m, "k", "field_94252_e", "mapUploadedSprites"));
        uploaded.setAccessible(true);
        missing = atlas.getMethod(name(m, "f", "func_174944_f", "getMissingSprite"));

        final Class<?> sprite = Mappings.GameClass.TEXTURE_ATLAS_SPRITE.resolve(m, loader);
        minU = sprite.getMethod(Mappings.Member.SPRITE_MIN_U.in(m));
        maxU = sprite.getMethod(Mappings.Member.SPRITE_MAX_U.in(m));
        minV = sprite.getMethod(Mappings.Member.SPRITE_MIN_V.in(m));
        maxV = sprite.getMethod(Mappings.Member.SPRITE_MAX_V.in(m));

        quadType = Mappings.GameClass.BAKED_QUAD.resolve(m, loader);
        final Class<?> facing = Mappings.GameClass.FACING.resolve(m, loader);
        // The quad constructor must take exactly an int array, an int and the facing type, or
        // getConstructor throws.
        newQuad = quadType.getConstructor(int[].class, int.class, facing);
        vertexData = quadType.getMethod(Mappings.Member.QUAD_VERTEX_DATA.in(m));
        tint = quadType.getMethod(Mappings.Member.QUAD_TINT_INDEX.in(m));
        face = quadType.getMethod(Mappings.Member.QUAD_FACE.in(m));

        final Class<?> position = Mappings.GameClass.BLOCK_POS.resolve(m, loader);
        final Class<?> mutable = Mappings.GameClass.MUTABLE_BLOCK_POS.resolve(m, loader);
        newPos = mutable.getConstructor();
        setPos = mutable.getMethod(Mappings.Member.MUTABLE_POS_SET.in(m), int.class, int.class, int.class);
        x = position.getMethod(Mappings.Member.BLOCK_POS_X.in(m));
        y = position.getMethod(Mappings.Member.BLOCK_POS_Y.in(m));
        z = position.getMethod(Mappings.Member.BLOCK_POS_Z.in(m));
        state = Mappings.GameClass.BLOCK_ACCESS.resolve(m, loader).getMethod(Mappings.Member.BLOCK_STATE_AT.in(m), position);
        stateBlock = Mappings.GameClass.BLOCK_STATE.resolve(m, loader).getMethod(Mappings.Member.STATE_BLOCK.in(m));

        final Field registryField =
                Mappings.GameClass.BLOCK.resolve(m, loader).getField(Mappings.Member.BLOCK_REGISTRY.in(m));
        // The static registry field is read once with a null receiver, and that same instance is
        // used for every later name lookup.
        registry = registryField.get(null);
        nameForBlock = registryField.getType().getMethod(Mappings.Member.REGISTRY_NAME.in(m), Object.class);
    }

    /**
     * Picks the first name for NOTCH and the second for SRG; any other mapping set gets the third.
     */
    private static String name(final Mappings m, final String notch, final String srg, final String mcp) {
        return m == Mappings.NOTCH ? notch : m == Mappings.SRG ? srg : mcp;
    }

    /**
     * A cache hit returns at once. Two threads that miss at the same moment both invoke the
     * registry and put the same string, which is harmless.
     */
    String blockName(final Object block) throws ReflectiveOperationException {
        final String known = blockNames.get(block);
        if (known != null) return known;
        final Object id = nameForBlock.invoke(registry, block);
        // A null id is returned without caching, because ConcurrentHashMap rejects null values.
        if (id == null) return null;
        final String result = id.toString();
        blockNames.put(block, result);
        return result;
    }

    /**
     * Axis 0, 1 and 2 are added to x, y and z respectively in mask.
     */
    static int offset(final int side, final int bit, final int axis) {
        return CtmPackRule.offset(side, bit, axis);
    }

    /**
     * Probes eight offsets around the face, reusing one mutable position. Bit i is set when the
     * block at probe i is the same object, by identity, as the given block. For example, if only
     * probes 0 and 3 match, the mask is 1 | 8 = 9, and results always range from 0 to 255.
     */
    int mask(final Object world, final Object block, final int side,
             final int x0, final int y0, final int z0) throws ReflectiveOperationException {
        int mask = 0;
        final Object at = newPos.newInstance();
        for (int i = 0; i < 8; ++i) {
            setPos.invoke(at, x0 + offset(side, i, 0), y0 + offset(side, i, 1), z0 + offset(side, i, 2));
            // A null state leaves the bit clear.
            final Object candidate = state.invoke(world, at);
            if (candidate != null && stateBlock.invoke(candidate) == block) mask |= 1 << i;
        }
        return mask;
    }

    /**
     * Skips null sprites, the atlas's missing sprite (compared by identity) and entries whose key
     * is not a String. The float casts unbox the Float results of the reflective calls.
     */
    CtmSpriteIndex sprites(final Object atlas) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        final Map<Object, Object> sprites = (Map<Object, Object>) uploaded.get(atlas);
        final Object missingSprite = missing.invoke(atlas);
        CtmSpriteIndex index = new CtmSpriteIndex();
        for (final Map.Entry<Object, Object> entry : sprites.entrySet()) {
            final Object sprite = entry.getValue();
            if (sprite != null && sprite != missingSprite && entry.getKey() instanceof String) {
                index.add(new CtmSpriteIndex.Sprite((String) entry.getKey(),
                        (float) minU.invoke(sprite), (float) maxU.invoke(sprite),
                        (float) minV.invoke(sprite), (float) maxV.invoke(sprite)));
            }
        }
        return index;
    }
}

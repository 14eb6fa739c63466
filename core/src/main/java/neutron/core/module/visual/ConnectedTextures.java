/*
 * Connected Textures: resource-pack ctm rules give a block face a different tile depending on which
 * neighbours around it hold the same block. atlas runs while the block atlas collects its sprites
 * and lets CtmPacks read the rules and register their tiles; the sprite index over the stitched
 * atlas is built on the next faces call. faces finds the sprite a quad is drawn with, asks the
 * rules for the tile this face and neighbour mask call for, and copies the quad with its texture
 * coordinates moved onto that tile. Turning the module on reloads resources so the tiles get into
 * the atlas; turning it off drops the rules and rebuilds the chunks. On the modern releases the
 * adapter's CtmAtlasAccess reads the rules and adds their tiles on each atlas load, and a rule bound
 * to its TerrainQuadAccess gives each meshed face its connected tile.
 */
package neutron.core.module.visual;

import java.util.ArrayList;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.portable.features.render.CtmPackRule;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.TerrainQuadAccess;

final class ConnectedTextures extends Module {
    private final Object minecraft;
    private final CtmPacks packs;
    /** Null when a game member could not be bound. */
    private final CtmRenderAccess access;
    /** Sprites of the stitched atlas; null until built after the latest atlas call. */
    private volatile CtmSpriteIndex index;
    /** The adapter's ports on the modern releases; null on 1.8.9. */
    private final CtmAtlasAccess atlasPort;
    private final TerrainQuadAccess quads;

    ConnectedTextures(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, "Connected Textures", "Connect matching block faces using resource-pack rules.",
                Category.RENDER);
        this.minecraft = minecraft;
        this.packs = new CtmPacks(minecraft, mappings);
        CtmRenderAccess bound = null;
        try {
            bound = new CtmRenderAccess(minecraft, mappings);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Unsupported game: faces leaves every quad alone.
        }
        access = bound;
        atlasPort = game == null ? null : game.feature(CtmAtlasAccess.class).orElse(null);
        quads = game == null ? null : game.feature(TerrainQuadAccess.class).orElse(null);
    }

    @Override protected void onEnable() {
        if (atlasPort != null) {
            atlasPort.bind(packs::load);
            quads.bind(getName(), this::select);
            return;
        }
        // The tiles only reach the atlas through a resource reload, which calls atlas.
        if (access == null) return;
        try {
            access.refresh.invoke(minecraft);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // The rules load with the next reload instead.
        }
    }

    @Override protected void onDisable() {
        packs.clear();
        index = null;
        if (atlasPort != null) {
            atlasPort.bind(null);
            quads.bind(getName(), null);
            return;
        }
        if (access == null) return;
        try {
            Object renderer = access.renderGlobal.get(minecraft);
            if (renderer != null) access.rebuild.invoke(renderer);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // Chunks lose the tiles once they rebuild for another reason.
        }
    }

    /**
     * The connected tile for a modern face, from the same rules and neighbour mask as connect; a
     * tile named without a folder in the packs is held under 1.8.9's blocks/ folder.
     */
    private TerrainQuadAccess.Replacement select(TerrainQuadAccess.Face face) {
        String block = face.block(0, 0, 0), sprite = face.texture();
        int side = face.side();
        if (!packs.matches(block, sprite, side)) sprite = sprite.replace(":block/", ":blocks/");
        if (!packs.matches(block, sprite, side)) return null;
        int mask = 0;
        for (int i = 0; i < 8; ++i) {
            if (block.equals(face.block(CtmPackRule.offset(side, i, 0), CtmPackRule.offset(side, i, 1),
                    CtmPackRule.offset(side, i, 2)))) mask |= 1 << i;
        }
        String tile = packs.tile(block, sprite, side, mask, face.x(), face.y(), face.z());
        return tile == null ? null : new TerrainQuadAccess.Replacement(tile, 0);
    }

    void atlas(Object atlas, Object manager) {
        index = null;
        packs.atlas(atlas, manager);
    }

    List<?> faces(Object world, Object block, Object pos, Object face, List<?> original) {
        if (access == null || !packs.hasRules() || original == null || original.isEmpty()) return original;
        try {
            CtmSpriteIndex sprites = sprites();
            String name = access.blockName(block);
            if (sprites == null || name == null) return original;
            int x = (Integer) access.x.invoke(pos), y = (Integer) access.y.invoke(pos), z = (Integer) access.z.invoke(pos);
            List<Object> result = null;
            for (int i = 0; i < original.size(); i++) {
                Object quad = original.get(i);
                Object changed = connect(quad, world, block, name, sprites, x, y, z);
                if (changed == quad) continue;
                if (result == null) result = new ArrayList<Object>(original);
                result.set(i, changed);
            }
            return result == null ? original : result;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return original;
        }
    }

    /** The quad moved onto its connected tile, or the quad itself when no rule applies. */
    private Object connect(Object quad, Object world, Object block, String name, CtmSpriteIndex sprites,
            int x, int y, int z) throws ReflectiveOperationException {
        if (quad == null || quad.getClass() != access.quadType) return quad;
        Object side = access.face.invoke(quad);
        if (!(side instanceof Enum<?>)) return quad;
        int face = ((Enum<?>) side).ordinal();
        int[] data = (int[]) access.vertexData.invoke(quad);
        CtmSpriteIndex.Sprite source = sprites.source(data);
        if (source == null || !packs.matches(name, source.name, face)) return quad;
        String tile = packs.tile(name, source.name, face, access.mask(world, block, face, x, y, z), x, y, z);
        CtmSpriteIndex.Sprite target = tile == null ? null : sprites.named(tile);
        if (target == null || target == source) return quad;
        return access.newQuad.newInstance(source.remap(data, target), access.tint.invoke(quad), side);
    }

    /** Builds the index once per stitched atlas; chunk builders may race here and build it twice. */
    private CtmSpriteIndex sprites() throws ReflectiveOperationException {
        CtmSpriteIndex current = index;
        if (current == null) {
            current = access.sprites(access.blockAtlas.invoke(minecraft));
            index = current;
        }
        return current;
    }
}

/*
 * Better Grass and Snow: the side faces of grass blocks take the full grass top where the slope
 * continues (Fancy: the block below the neighbour on that side is grass; Fast: every side), and
 * with Better Snow a snowed grass block whose neighbour on that side is snow shows plain snow
 * there. faces swaps the face's quads for one quad over the whole face, textured with the chosen
 * sprite; the grass top keeps tint index 0 so the biome colour applies. Any quad the game did not
 * bake as a plain full quad leaves the face unchanged. On the modern releases the same choice is a
 * rule bound to the adapter's TerrainQuadAccess, which retextures the grass block's side faces; it
 * is bound again when a setting changes, which re-meshes the terrain.
 */
package neutron.core.module.visual;

import java.util.Collections;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.spi.port.TerrainQuadAccess;

final class BetterTerrain extends Module {
    private static final String GRASS_TOP = "minecraft:blocks/grass_top";
    private static final String SNOW = "minecraft:blocks/snow";

    private final Object minecraft;
    /** Null when a game member could not be bound; faces then changes nothing. */
    private final BetterTerrainBindings bindings;
    private final ModeSetting grass = register(new ModeSetting("Better Grass",
            new String[] {"Off", "Fast", "Fancy"}, "Fancy"));
    private final BoolSetting snow = register(new BoolSetting("Better Snow", true));
    /** The adapter's port on the modern releases; null on 1.8.9. */
    private final TerrainQuadAccess quads;
    /** The block steps to the side each face of a block looks at, by face index. */
    private static final int[][] SIDE = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    BetterTerrain(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, "Better Grass and Snow", "Blend grass and snow over the sides of grass blocks.",
                Category.RENDER);
        this.minecraft = minecraft;
        BetterTerrainBindings bound = null;
        try {
            bound = new BetterTerrainBindings(minecraft, mappings);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Unsupported game: the module stays registered but leaves every face alone.
        }
        bindings = bound;
        quads = game == null ? null : game.feature(TerrainQuadAccess.class).orElse(null);
        // Chunks are built once, so a changed choice only shows after they are rebuilt.
        grass.onChange(this::rebuildIfEnabled);
        snow.onChange(this::rebuildIfEnabled);
    }

    @Override protected void onEnable() { rebuild(); }

    @Override protected void onDisable() {
        if (quads != null) quads.bind(getName(), null);
        else rebuild();
    }

    /** The grass top or snow over a modern grass block's side face, by the same rules as faces. */
    private TerrainQuadAccess.Replacement select(TerrainQuadAccess.Face face) {
        int side = face.side();
        if (side < 2 || !face.block(0, 0, 0).equals("minecraft:grass_block")) return null;
        int[] step = SIDE[side];
        String below = face.block(step[0], -1, step[2]);
        if (snow.isOn() && snowy(face.block(0, 1, 0))) {
            return snowy(face.block(step[0], 0, step[2])) || snowy(below)
                    ? new TerrainQuadAccess.Replacement("minecraft:block/snow", 0) : null;
        }
        return grass.get().equals("Fast") || grass.get().equals("Fancy") && below.equals("minecraft:grass_block")
                ? new TerrainQuadAccess.Replacement("minecraft:block/grass_block_top", 0) : null;
    }

    private static boolean snowy(String block) {
        return block.equals("minecraft:snow") || block.equals("minecraft:snow_block");
    }

    List<?> faces(Object world, Object block, Object pos, Object face, List<?> original) {
        // Only the four side faces of a grass block, and only faces the game has quads for.
        if (bindings == null || block != bindings.grass || !(face instanceof Enum<?>)
                || ((Enum<?>) face).ordinal() < 2 || original == null || original.isEmpty()) return original;
        try {
            for (Object quad : original) if (!bindings.plainQuad(quad, face)) return original;
            Object side = bindings.offset.invoke(pos, face);
            Object below = block(world, bindings.down.invoke(side));
            String sprite = null;
            boolean tinted = false;
            if (snow.isOn() && snowy(block(world, bindings.offset.invoke(pos, up(face))))) {
                Object beside = block(world, side);
                if (snowy(beside) || snowy(below)) sprite = SNOW;
            } else if (grass.get().equals("Fast") || grass.get().equals("Fancy") && below == bindings.grass) {
                sprite = GRASS_TOP;
                tinted = true;
            }
            if (sprite == null) return original;
            Object atlas = bindings.atlas.invoke(minecraft);
            Object icon = bindings.sprite.invoke(atlas, sprite);
            if (icon == null || icon == bindings.missing.invoke(atlas)) return original;
            int[] data = ((int[]) bindings.vertices.invoke(original.get(0))).clone();
            if (!cover(data, ((Enum<?>) face).ordinal(), bindings.bounds(icon))) return original;
            return Collections.singletonList(bindings.newQuad.newInstance(data, tinted ? 0 : -1, face));
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return original;
        }
    }

    private Object block(Object world, Object pos) throws ReflectiveOperationException {
        Object state = bindings.stateAt.invoke(world, pos);
        return state == null ? null : bindings.stateBlock.invoke(state);
    }

    private boolean snowy(Object block) {
        return block != null && (block == bindings.snow || block == bindings.snowLayer);
    }

    /** The UP constant of the facing enum, found by its ordinal. */
    private static Object up(Object face) {
        return ((Enum<?>) face).getDeclaringClass().getEnumConstants()[1];
    }

    /**
     * Lays the sprite over the whole side face: u runs along the face's horizontal axis and v from
     * the top edge down. Returns false unless the data is four 7-int vertices on a full face.
     */
    static boolean cover(int[] data, int ordinal, float[] bounds) {
        if (!NaturalTextureAtlas.fullFace(data, ordinal)) return false;
        // North and south faces run along x, west and east along z; north and east are mirrored so
        // the texture reads left to right from outside.
        int axis = ordinal < 4 ? 0 : 2;
        boolean flip = ordinal == 2 || ordinal == 5;
        for (int vertex = 0; vertex < 28; vertex += 7) {
            float along = Float.intBitsToFloat(data[vertex + axis]);
            float height = Float.intBitsToFloat(data[vertex + 1]);
            float u = flip ? 1 - along : along;
            data[vertex + 4] = Float.floatToRawIntBits(bounds[0] + (bounds[1] - bounds[0]) * u);
            data[vertex + 5] = Float.floatToRawIntBits(bounds[2] + (bounds[3] - bounds[2]) * (1 - height));
        }
        return true;
    }

    private void rebuildIfEnabled() {
        if (isEnabled()) rebuild();
    }

    private void rebuild() {
        if (quads != null) { quads.bind(getName(), this::select); return; }
        if (bindings == null) return;
        try {
            bindings.rebuild(minecraft);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // The new look appears once chunks rebuild for another reason.
        }
    }
}

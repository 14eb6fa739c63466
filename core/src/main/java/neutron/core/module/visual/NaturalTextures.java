/*
 * Natural Textures: full block faces whose texture a resource pack's natural.properties lists (or,
 * without one, a few default ground textures) are turned or mirrored per block, so large areas of
 * one block stop showing a visible grid. The rules are read into a NaturalTextureAtlas on the
 * client thread once the module is on; faces then picks, from the block position and face, one of
 * the variants the rule allows, the same one every time the chunk is built. On the modern releases
 * the same rules, read through the adapter's TerrainQuadAccess, choose the orientation of each face
 * the port meshes, read again whenever the block atlas is rebuilt.
 */
package neutron.core.module.visual;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.portable.features.render.NaturalTextureRules;
import neutron.spi.port.TerrainQuadAccess;

final class NaturalTextures extends Module {
    private final Object minecraft;
    /** Null when a game member could not be bound. */
    private final NaturalTextureBindings bindings;
    /** The rules of the current packs, or null before they are read or when no rule applies. */
    private volatile NaturalTextureAtlas atlas;
    /** Set once a read was tried since the module was turned on, so a failing read is not repeated. */
    private boolean read;
    /** The adapter's port on the modern releases; null on 1.8.9. */
    private final TerrainQuadAccess quads;
    /** The modern rules, sprite name to variant mask, and the atlas they were read for. */
    private volatile Map<String, Integer> masks = new HashMap<String, Integer>();
    private Object generation;

    NaturalTextures(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, "Natural Textures", "Vary the orientation of repeated block textures.", Category.RENDER);
        this.minecraft = minecraft;
        NaturalTextureBindings bound = null;
        try {
            bound = new NaturalTextureBindings(minecraft.getClass().getClassLoader(), mappings);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Unsupported game: faces leaves every quad alone.
        }
        bindings = bound;
        quads = game == null ? null : game.feature(TerrainQuadAccess.class).orElse(null);
    }

    @Override protected void onEnable() {
        read = false;
        generation = null;
        if (quads == null) load();
    }

    @Override protected void onDisable() {
        if (quads != null) { quads.bind(getName(), null); return; }
        atlas = null;
        refresh();
    }

    @Override public void onTick() {
        if (quads != null) {
            Object current = quads.atlasGeneration();
            if (current == generation) return;
            generation = current;
            masks = modernMasks();
            quads.bind(getName(), face -> {
                Integer mask = masks.get(face.texture());
                int variant = mask == null ? 0 : hash(face.x(), face.y(), face.z(), face.side()) & mask;
                return variant == 0 ? null : new TerrainQuadAccess.Replacement(null, variant);
            });
            return;
        }
        // Resources may not be ready when the module is turned on at start-up.
        if (!read) load();
    }

    List<?> faces(Object world, Object block, Object pos, Object face, List<?> original) {
        NaturalTextureAtlas current = atlas;
        if (current == null || original == null || original.isEmpty() || pos == null) return original;
        try {
            int x = (Integer) bindings.xyz[0].invoke(pos);
            int y = (Integer) bindings.xyz[1].invoke(pos);
            int z = (Integer) bindings.xyz[2].invoke(pos);
            int seed = hash(x, y, z, face instanceof Enum<?> ? ((Enum<?>) face).ordinal() : 6);
            List<Object> result = null;
            for (int i = 0; i < original.size(); i++) {
                Object quad = original.get(i);
                NaturalTextureAtlas.Variants variants = current.variants(quad, face);
                if (variants == null) continue;
                // Variant 0 is the quad itself; only masks' subsets were baked.
                int variant = seed & variants.mask;
                if (variant == 0 || variants.quads[variant] == null) continue;
                if (original.size() == 1) return variants.singletons[variant];
                if (result == null) result = new ArrayList<Object>(original);
                result.set(i, variants.quads[variant]);
            }
            return result == null ? original : result;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return original;
        }
    }

    /** Reads the rules from the current packs and rebuilds the chunks with them. */
    private void load() {
        read = true;
        if (bindings == null) return;
        try {
            atlas = bindings.readAtlas(minecraft, bindings.atlas.invoke(minecraft));
        } catch (ReflectiveOperationException | IOException | RuntimeException unavailable) {
            atlas = null;
        }
        refresh();
    }

    private void refresh() {
        if (bindings == null) return;
        try {
            bindings.refresh(minecraft);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // Chunks show the change once they rebuild for another reason.
        }
    }

    /** The packs' natural.properties through the port; without one, a few ground textures of the game's own pack. */
    private Map<String, Integer> modernMasks() {
        Map<String, Integer> found = new HashMap<String, Integer>();
        Properties properties = new Properties();
        try (InputStream optifine = quads.open("optifine/natural.properties")) {
            if (optifine != null) properties.load(optifine);
            else try (InputStream mcpatcher = quads.open("mcpatcher/natural.properties")) {
                if (mcpatcher != null) properties.load(mcpatcher);
                else for (String base : new String[] {"dirt", "coarse_dirt", "sand", "red_sand", "gravel", "snow", "grass_block_top"}) {
                    if (quads.vanilla("textures/block/" + base + ".png")) properties.setProperty(base, "4");
                }
            }
        } catch (IOException unreadable) {
            return found;
        }
        for (String key : properties.stringPropertyNames()) {
            int mask = NaturalTextureRules.mask(properties.getProperty(key));
            String sprite = NaturalTextureRules.sprite(key, "block/");
            if (mask != 0 && sprite != null) found.put(sprite, mask);
        }
        return found;
    }

    /** A fixed mix of position and face, spread over all bits. */
    static int hash(int x, int y, int z, int face) {
        int h = x * 3129871 ^ z * 116129781 ^ y * 42317861 ^ face * 668265263;
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        return h;
    }
}

/*
 * Resolves, when constructed, every game member the natural texture path uses, and turns the
 * natural texture rules of the active resource packs into a NaturalTextureAtlas. Names come from
 * the given Mappings, either through Mappings lookups or through name for members picked directly.
 * readAtlas goes from the resource manager to a resource and then to properties. It then looks
 * each named sprite up in the block atlas and turns its UV bounds into a Rule. find and
 * readProperties wrap the resource lookups, and refresh triggers a renderer rebuild.
 */
package neutron.core.module.visual;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import neutron.core.mapping.Mappings;
import neutron.core.portable.features.render.NaturalTextureRules;

/** Eager game and atlas method lookup for the natural texture path. */
final class NaturalTextureBindings {
    /**
     * Package-visible handles for NaturalTextureAtlas and other code in this package: quads are
     * read through face, tint and vertices, and copies are built through quad.
     */
    final Method atlas, sprite, face, tint, vertices;
    final Constructor<?> quad;
    final Method[] xyz;
    private final Method manager, resource, stream, metadata, packName;
    private final Method missingSprite, rebuild, minU, maxU, minV, maxV;
    private final Field world, renderer;
    private final Constructor<?> location;

    /**
     * Any member that cannot be found throws out of the constructor, so an instance exists only
     * when every lookup succeeded.
     */
    NaturalTextureBindings(ClassLoader loader, Mappings mappings) throws ReflectiveOperationException {
        Class<?> minecraft = Mappings.GameClass.MINECRAFT.resolve(mappings, loader);
        Class<?> position = Mappings.GameClass.BLOCK_POS.resolve(mappings, loader);
        xyz = new Method[] {position.getMethod(Mappings.Member.BLOCK_POS_X.in(mappings)),
                position.getMethod(Mappings.Member.BLOCK_POS_Y.in(mappings)),
                position.getMethod(Mappings.Member.BLOCK_POS_Z.in(mappings))};

        Class<?> bakedQuad = Mappings.GameClass.BAKED_QUAD.resolve(mappings, loader);
        // The parameter order is vertex data, tint index and facing, which is the order
        // NaturalTextureAtlas.bake passes.
        quad = bakedQuad.getConstructor(int[].class, int.class,
                Mappings.GameClass.FACING.resolve(mappings, loader));
        face = bakedQuad.getMethod(Mappings.Member.QUAD_FACE.in(mappings));
        tint = bakedQuad.getMethod(Mappings.Member.QUAD_TINT_INDEX.in(mappings));
        vertices = bakedQuad.getMethod(Mappings.Member.QUAD_VERTEX_DATA.in(mappings));

        world = minecraft.getField(Mappings.Member.WORLD.in(mappings));
        renderer = minecraft.getField(Mappings.Member.RENDER_GLOBAL.in(mappings));
        // Looked up on the declared type of the renderer field, not on the object that field holds
        // at run time.
        rebuild = renderer.getType().getMethod(name(mappings, "a", "func_72712_a", "loadRenderers"));
        atlas = minecraft.getMethod(name(mappings, "T", "func_147117_R", "getTextureMapBlocks"));
        // The atlas, sprite and resource types are taken from the return types of resolved
        // methods, so they need no class mappings of their own.
        Class<?> textureMap = atlas.getReturnType();
        sprite = textureMap.getMethod(name(mappings, "a", "func_110572_b", "getAtlasSprite"), String.class);
        missingSprite = textureMap.getMethod(name(mappings, "f", "func_174944_f", "getMissingSprite"));
        Class<?> spriteType = sprite.getReturnType();
        minU = spriteType.getMethod(Mappings.Member.SPRITE_MIN_U.in(mappings));
        maxU = spriteType.getMethod(Mappings.Member.SPRITE_MAX_U.in(mappings));
        minV = spriteType.getMethod(Mappings.Member.SPRITE_MIN_V.in(mappings));
        maxV = spriteType.getMethod(Mappings.Member.SPRITE_MAX_V.in(mappings));

        manager = minecraft.getMethod(name(mappings, "Q", "func_110442_L", "getResourceManager"));
        Class<?> resourceKey = Mappings.GameClass.RESOURCE_LOCATION.resolve(mappings, loader);
        location = resourceKey.getConstructor(String.class);
        resource = manager.getReturnType().getMethod(name(mappings, "a", "func_110536_a", "getResource"),
                resourceKey);
        stream = resource.getReturnType().getMethod(name(mappings, "b", "func_110527_b", "getInputStream"));
        metadata = resource.getReturnType().getMethod(name(mappings, "a", "func_110526_a", "getMetadata"),
                String.class);
        packName = resource.getReturnType().getMethod(name(mappings, "d", "func_177240_d", "getResourcePackName"));
    }

    private static String name(Mappings mappings, String notch, String srg, String mcp) {
        // Chooses by identity of the mappings constant: the first name for NOTCH, the second for
        // SRG and the third for any other mapping.
        return mappings == Mappings.NOTCH ? notch : mappings == Mappings.SRG ? srg : mcp;
    }

    void refresh(Object minecraft) throws ReflectiveOperationException {
        Object global = renderer.get(minecraft);
        // The rebuild is skipped while either the renderer field or the world field is null.
        if (global != null && world.get(minecraft) != null) rebuild.invoke(global);
    }

    /**
     * Returns null when no rule resolves to a real sprite, so callers then have no atlas; an
     * oversized properties file throws IOException.
     */
    NaturalTextureAtlas readAtlas(Object minecraft, Object atlasTexture)
            throws ReflectiveOperationException, IOException {
        Object resources = manager.invoke(minecraft);
        Properties properties = readProperties(resources, "optifine/natural.properties");
        // The second path is read only when the first resource is absent.
        if (properties == null) properties = readProperties(resources, "mcpatcher/natural.properties");
        // Without a properties file, each listed block texture served by the pack named Default
        // gets a rule with value 4; textures that come from any other pack get no rule.
        if (properties == null) {
            properties = new Properties();
            for (String base : new String[] {"dirt", "coarse_dirt", "sand", "red_sand", "gravel", "snow", "grass_top"}) {
                Object resourceHandle = find(resources, "textures/blocks/" + base + ".png");
                if (resourceHandle == null) continue;
                try (InputStream input = (InputStream) stream.invoke(resourceHandle)) {
                    // The metadata result is discarded; the stream is opened and closed around the
                    // call.
                    metadata.invoke(resourceHandle, "texture");
                    if ("Default".equals(packName.invoke(resourceHandle))) properties.setProperty(base, "4");
                }
            }
        }

        List<NaturalTextureAtlas.Rule> rules = new ArrayList<NaturalTextureAtlas.Rule>();
        Object missing = missingSprite.invoke(atlasTexture);
        // Iteration follows the property name set, whose order is not defined; because bake takes
        // the first matching rule, this order matters only when two rules match the same quad.
        for (String key : properties.stringPropertyNames()) {
            int rotations = mask(properties.getProperty(key).trim());
            // A zero mask allows no variants, so the entry adds no rule.
            if (rotations == 0) continue;
            String spriteName = spriteName(key);
            if (spriteName == null) continue;
            Object icon = sprite.invoke(atlasTexture, spriteName);
            // Names that resolve to the missing sprite are skipped, so an unknown texture never
            // adds a rule covering the missing sprite's UV area.
            if (icon != null && icon != missing)
                rules.add(new NaturalTextureAtlas.Rule(rotations, ((Float) minU.invoke(icon)).floatValue(),
                        ((Float) maxU.invoke(icon)).floatValue(), ((Float) minV.invoke(icon)).floatValue(),
                        ((Float) maxV.invoke(icon)).floatValue()));
        }
        return rules.isEmpty() ? null : new NaturalTextureAtlas(this, rules);
    }

    static int mask(String value) {
        // Parsing of values and keys is left to NaturalTextureRules; spriteName supplies the
        // blocks/ prefix.
        return NaturalTextureRules.mask(value);
    }

    static String spriteName(String key) {
        return NaturalTextureRules.sprite(key, "blocks/");
    }

    private Properties readProperties(Object resources, String path)
            throws ReflectiveOperationException, IOException {
        Object resourceHandle = find(resources, path);
        // A missing resource gives null, which readAtlas treats as no file.
        if (resourceHandle == null) return null;
        try (InputStream input = (InputStream) stream.invoke(resourceHandle)) {
            metadata.invoke(resourceHandle, "texture");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Reads in 2048-byte chunks and fails as soon as the total would pass 65536 bytes,
                // before anything is parsed.
                if (bytes.size() + read > 65536) throw new IOException("Oversized natural.properties");
                bytes.write(buffer, 0, read);
            }
            Properties parsed = new Properties();
            // Properties.load on a byte stream reads the text as ISO 8859-1.
            parsed.load(new ByteArrayInputStream(bytes.toByteArray()));
            return parsed;
        }
    }

    private Object find(Object resources, String path) throws ReflectiveOperationException {
        try {
            return resource.invoke(resources, location.newInstance(path));
        } catch (InvocationTargetException e) {
            // Only a wrapped FileNotFoundException counts as absent; every other failure
            // propagates.
            if (e.getCause() instanceof FileNotFoundException) return null;
            throw e;
        }
    }
}

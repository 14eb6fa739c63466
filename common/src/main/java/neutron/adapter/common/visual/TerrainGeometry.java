/*
 * Rebuilds baked quads with changed texture coordinates in one of three layouts chosen from the
 * release string: int-array vertex data, packed positions with long UVs, or packed data plus a
 * material object. The constructor binds only the accessors and constructor of the active layout.
 * edit decodes the four corners, can rotate their UVs on a full unit face, and remaps UVs from one
 * sprite rectangle to another. It then builds a new quad, or returns the original whenever a check
 * fails.
 */
package neutron.adapter.common.visual;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import neutron.adapter.common.binding.MemberBindings;

/** Adapts baked-quad edits to one version-family representation. */
final class TerrainGeometry {
    private static final String POINT = "Lorg/joml/Vector3fc;";

    /**
     * packed covers every release except 1.20.1 and 1.21.4, materialBased covers "26." releases,
     * materialGlint covers only 26.3, and emissionIncluded covers all but 1.20.1.
     */
    private final boolean packed;
    private final boolean materialBased;
    private final boolean emissionIncluded;
    private final boolean materialGlint;
    /**
     * Handles that belong to an inactive layout stay null; every method branches on the same
     * flags, so only bound handles are called.
     */
    private final MethodHandle vertices;
    private final MethodHandle positions;
    private final MethodHandle uv;
    private final MethodHandle face;
    private final MethodHandle tint;
    private final MethodHandle shade;
    private final MethodHandle emission;
    private final MethodHandle sprite;
    private final MethodHandle quad;
    private final MethodHandle material;
    private final MethodHandle newMaterial;
    private final MethodHandle layer;
    private final MethodHandle itemType;
    private final MethodHandle glint;
    private final MethodHandle specialGlint;
    private final MethodHandle shadeDirection;
    private final MethodHandle x;
    private final MethodHandle y;
    private final MethodHandle z;

    TerrainGeometry(MemberBindings bindings, String release) throws ReflectiveOperationException {
        packed = !release.equals("1.20.1") && !release.equals("1.21.4");
        materialBased = release.startsWith("26.");
        materialGlint = release.equals("26.3");
        emissionIncluded = !release.equals("1.20.1");
        String type = materialBased
                ? "net/minecraft/client/resources/model/geometry/BakedQuad"
                : "net/minecraft/client/renderer/block/model/BakedQuad";
        String materialType = type + "$MaterialInfo";
        String direction = "Lnet/minecraft/core/Direction;";
        String spriteType = "Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;";
        // When packed, the constructor takes four positions and four UV longs, otherwise one int
        // array. Then come either direction and material, or tint index, direction, sprite, shade
        // flag and, when included, emission.
        String arg = packed ? POINT.repeat(4) + "JJJJ" : "[I";
        String params = materialBased
                ? direction + "L" + materialType + ";"
                : "I" + direction + spriteType + "Z"
                + (emissionIncluded ? "I" : "");
        quad = bindings.bind(type + "#<init>(" + arg + params + ")V",
                MemberBindings.Kind.CONSTRUCTOR);
        face = TerrainTextures.get(bindings, type, packed ? "direction" : "getDirection",
                "net/minecraft/core/Direction");
        vertices = packed ? null : TerrainTextures.noArgs(bindings, type, "getVertices", "[I");
        positions = packed ? bindings.bind(type + "#position(I)Lorg/joml/Vector3fc;",
                MemberBindings.Kind.VIRTUAL) : null;
        uv = packed ? bindings.bind(type + "#packedUV(I)J",
                MemberBindings.Kind.VIRTUAL) : null;
        if (packed) {
            // x, y and z are looked up on the runtime return type of position, each returning
            // float.
            Class<?> pointType = positions.type().returnType();
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodType value = MethodType.methodType(float.class);
            x = lookup.findVirtual(pointType, "x", value);
            y = lookup.findVirtual(pointType, "y", value);
            z = lookup.findVirtual(pointType, "z", value);
        } else x = y = z = null;
        if (materialBased) {
            String layers = "net/minecraft/client/renderer/chunk/ChunkSectionLayer";
            String render = "net/minecraft/client/renderer/rendertype/RenderType";
            material = TerrainTextures.get(bindings, type, "materialInfo", materialType);
            String renderType = "L" + render + ";";
            // The 26.3 material takes three render types, a tint, a shade direction and emission.
            // Other material releases take one render type, a tint, a shade flag and emission.
            String materialArgs = materialGlint
                    ? renderType.repeat(3) + "I" + direction + "I"
                    : renderType + "IZI";
            newMaterial = bindings.bind(materialType + "#<init>(" + spriteType
                            + "L" + layers + ";" + materialArgs + ")V",
                    MemberBindings.Kind.CONSTRUCTOR);
            layer = TerrainTextures.get(bindings, materialType, "layer", layers);
            itemType = TerrainTextures.get(bindings, materialType, "itemRenderType", render);
            glint = materialGlint
                    ? TerrainTextures.get(bindings, materialType, "itemGlintRenderType", render)
                    : null;
            specialGlint = materialGlint
                    ? TerrainTextures.get(bindings, materialType,
                    "itemGlintSpecialRenderType", render) : null;
            shadeDirection = materialGlint
                    ? TerrainTextures.get(bindings, materialType, "shadeDirectionOverride",
                    "net/minecraft/core/Direction") : null;
            sprite = TerrainTextures.get(bindings, materialType, "sprite",
                    "net/minecraft/client/renderer/texture/TextureAtlasSprite");
            tint = TerrainTextures.noArgs(bindings, materialType, "tintIndex", "I");
            emission = TerrainTextures.noArgs(bindings, materialType, "lightEmission", "I");
            shade = materialGlint ? null
                    : TerrainTextures.noArgs(bindings, materialType, "shade", "Z");
        } else {
            shadeDirection = specialGlint = glint = itemType = null;
            material = layer = newMaterial = null;
            sprite = TerrainTextures.get(bindings, type,
                    packed ? "sprite" : "getSprite",
                    "net/minecraft/client/renderer/texture/TextureAtlasSprite");
            tint = TerrainTextures.noArgs(bindings, type,
                    packed ? "tintIndex" : "getTintIndex", "I");
            emission = !emissionIncluded ? null : TerrainTextures.noArgs(bindings, type,
                    packed ? "lightEmission" : "getLightEmission", "I");
            shade = TerrainTextures.noArgs(bindings, type,
                    packed ? "shade" : "isShade", "Z");
        }
    }

    Object sprite(Object value) {
        // In material-based quads the sprite sits on the material, so it is read there.
        return MemberBindings.call(sprite, materialBased
                ? MemberBindings.call(material, value) : value);
    }

    /**
     * The face Direction's ordinal is used by fullFace as side 0 to 5.
     */
    int side(Object value) {
        return ((Enum<?>) MemberBindings.call(face, value)).ordinal();
    }

    Object edit(Object original, Object oldSprite, Object targetSprite,
                float[] from, float[] to, int orientation) {
        Object[] points = packed ? new Object[4] : null;
        int[] data = packed ? null : (int[]) MemberBindings.call(vertices, original);
        int stride = data == null ? 0 : data.length / 4;
        // Unpacked data must split into four vertices of at least six ints, because UVs sit at
        // offsets 4 and 5; otherwise the quad is returned unchanged.
        if (!packed && (stride < 6 || data.length != stride * 4)) return original;
        long[] coords = new long[4];
        float[] xyz = new float[12];
        for (int i = 0; i < 4; i++) {
            if (packed) {
                points[i] = MemberBindings.call(positions, original, i);
                coords[i] = (long) MemberBindings.call(uv, original, i);
                xyz[i * 3] = (float) MemberBindings.call(x, points[i]);
                xyz[i * 3 + 1] = (float) MemberBindings.call(y, points[i]);
                xyz[i * 3 + 2] = (float) MemberBindings.call(z, points[i]);
            } else {
                int vertex = stride * i;
                // Joins the two UV ints high word first, matching the packed layout, so u and v
                // decode both forms the same way.
                coords[i] = ((long) data[vertex + 4] << 32) | (data[vertex + 5] & 0xffffffffL);
                for (int j = 0; j < 3; j++) {
                    xyz[i * 3 + j] = Float.intBitsToFloat(data[vertex + j]);
                }
            }
        }
        // A non-zero orientation needs a quad covering a whole unit face with UVs on the corners
        // of from.
        if (orientation != 0) {
            if (!fullFace(xyz, side(original))) return original;
            coords = rotate(coords, from, orientation);
            if (coords == null) return original;
        }
        // Remapping runs only when the sprite changes; with the same sprite, the rotated or
        // original UVs are kept.
        if (targetSprite != oldSprite && !remap(coords, from, to)) return original;
        Object direction = MemberBindings.call(face, original);
        if (materialBased) {
            Object originalMaterial = MemberBindings.call(material, original);
            // The original material is reused unless the sprite changes.
            Object mat = targetSprite == oldSprite
                    ? originalMaterial : rematerial(originalMaterial, targetSprite);
            return MemberBindings.call(quad, points[0], points[1], points[2], points[3],
                    coords[0], coords[1], coords[2], coords[3], direction, mat);
        }
        int tintIndex = (int) MemberBindings.call(tint, original);
        boolean shaded = (boolean) MemberBindings.call(shade, original);
        if (packed) return MemberBindings.call(quad, points[0], points[1], points[2], points[3],
                coords[0], coords[1], coords[2], coords[3], tintIndex, direction,
                targetSprite, shaded, MemberBindings.call(emission, original));
        // UVs are written into a clone of the vertex data; positions and other ints are copied
        // unchanged.
        int[] updated = data.clone();
        for (int i = 0; i < 4; i++) {
            updated[i * stride + 4] = (int) (coords[i] >>> 32);
            updated[i * stride + 5] = (int) coords[i];
        }
        return emissionIncluded
                ? MemberBindings.call(quad, updated, tintIndex, direction, targetSprite,
                shaded, MemberBindings.call(emission, original))
                : MemberBindings.call(quad, updated, tintIndex, direction, targetSprite, shaded);
    }

    /**
     * Copies every material property except the sprite into a new material, in the argument order
     * of whichever constructor was bound.
     */
    private Object rematerial(Object original, Object sprite) {
        Object sectionLayer = MemberBindings.call(layer, original);
        Object item = MemberBindings.call(itemType, original);
        Object tintIndex = MemberBindings.call(tint, original);
        Object light = MemberBindings.call(emission, original);
        if (materialGlint) return MemberBindings.call(newMaterial, sprite, sectionLayer, item,
                MemberBindings.call(glint, original),
                MemberBindings.call(specialGlint, original), tintIndex,
                MemberBindings.call(shadeDirection, original), light);
        return MemberBindings.call(newMaterial, sprite, sectionLayer, item, tintIndex,
                MemberBindings.call(shade, original), light);
    }

    /**
     * The normal axis is (side / 2 + 1) % 3, so sides 0 and 1 test y, 2 and 3 z, and 4 and 5 x,
     * and every corner's normal coordinate must equal side & 1. The other two axes must be 0 or 1.
     * Each corner sets bit a + 2b, so 0xf means four distinct corners; for example, corners (0,0),
     * (1,0), (0,1) and (1,1) set bits 1, 2, 4 and 8.
     */
    private static boolean fullFace(float[] xyz, int side) {
        if (side < 0 || side > 5) return false;
        int normal = (side / 2 + 1) % 3;
        int corners = 0;
        for (int i = 0; i < xyz.length; i += 3) {
            if (xyz[i + normal] != (side & 1)) return false;
            float a = xyz[i + (normal + 1) % 3];
            float b = xyz[i + (normal + 2) % 3];
            if ((a != 0F && a != 1F) || (b != 0F && b != 1F)) return false;
            corners |= 1 << ((int) a + 2 * (int) b);
        }
        return corners == 0xf;
    }

    /**
     * Each vertex goes into slot u + 2v by which edge of bounds its UV lies on; an off-edge UV or
     * two vertices in one slot gives null. Bit 2 of orientation mirrors u, and the low two bits
     * apply that many turns of (u, v) to (1 - v, u). Slot i then takes the UV of the transformed
     * slot; for example, with orientation 1, slot 0 turns to (1,0) and takes slot 1's UV.
     */
    private static long[] rotate(long[] coords, float[] bounds, int orientation) {
        int[] slots = {-1, -1, -1, -1};
        for (int vertex = 0; vertex < coords.length; vertex++) {
            int u = edge(u(coords[vertex]), bounds[0], bounds[1]);
            int v = edge(v(coords[vertex]), bounds[2], bounds[3]);
            if (u < 0 || v < 0 || slots[u + 2 * v] >= 0) return null;
            slots[u + 2 * v] = vertex;
        }
        long[] out = new long[4];
        for (int i = 0; i < slots.length; i++) {
            int u = (i & 1) ^ (orientation >>> 2);
            int v = i >>> 1;
            for (int turn = 0; turn < (orientation & 3); turn++) {
                int previous = u;
                u = 1 - v;
                v = previous;
            }
            out[slots[i]] = coords[slots[u + 2 * v]];
        }
        return out;
    }

    /**
     * The tolerance is one eighth of the range, for example 0.03125 for 0.25 to 0.5. An empty or
     * inverted range gives -1.
     */
    private static int edge(float value, float min, float max) {
        if (!(min < max)) return -1;
        float epsilon = (max - min) * 0.125F;
        if (Math.abs(value - min) <= epsilon) return 0;
        return Math.abs(value - max) <= epsilon ? 1 : -1;
    }

    /**
     * Each UV becomes a 0 to 1 fraction of from, is rejected if more than 0.001 outside that
     * range, and is placed at the same fraction of to. For example, from u 0.5 to 0.75, to u 0 to
     * 0.25, u 0.625 gives fraction 0.5 and new u 0.125. Entries are updated in place.
     */
    private static boolean remap(long[] coords, float[] from, float[] to) {
        if (!(from[0] < from[1] && from[2] < from[3]
                && to[0] < to[1] && to[2] < to[3])) return false;
        for (int i = 0; i < coords.length; i++) {
            float u = (u(coords[i]) - from[0]) / (from[1] - from[0]);
            float v = (v(coords[i]) - from[2]) / (from[3] - from[2]);
            if (!(u >= -0.001F && u <= 1.001F && v >= -0.001F && v <= 1.001F)) return false;
            coords[i] = pack(to[0] + u * (to[1] - to[0]), to[2] + v * (to[3] - to[2]));
        }
        return true;
    }

    /**
     * A UV long holds u's raw float bits in the high 32 bits and v's in the low 32 bits. pack
     * masks v so its sign bit cannot spill into u.
     */
    private static float u(long uv) { return Float.intBitsToFloat((int) (uv >>> 32)); }
    private static float v(long uv) { return Float.intBitsToFloat((int) uv); }
    private static long pack(float u, float v) {
        return ((long) Float.floatToRawIntBits(u) << 32) | (Float.floatToRawIntBits(v) & 0xffffffffL);
    }
}

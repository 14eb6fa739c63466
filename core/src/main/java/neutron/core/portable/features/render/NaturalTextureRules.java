/*
 * Parses the entries of a natural.properties file: each key names a block texture, each value
 * says which orientations it may take ("4" any quarter turn, "2" a half turn, "F" mirrored, and
 * "4F" or "2F" both). mask turns a value into the variant mask of NaturalTextureAtlas: bits 0 and
 * 1 are quarter turns and bit 2 is the mirror, so "4" gives 3, "2" gives 2, "F" gives 4 and "4F"
 * gives 7. Anything else gives 0, which allows no variant. sprite turns a key into the atlas
 * sprite name.
 */
package neutron.core.portable.features.render;

/** The value and key rules of natural.properties. */
public final class NaturalTextureRules {
    private NaturalTextureRules() {
    }

    public static int mask(String value) {
        if (value == null) return 0;
        String rule = value.trim();
        int mask = 0;
        if (rule.endsWith("F")) {
            mask = 4;
            rule = rule.substring(0, rule.length() - 1);
        }
        switch (rule) {
            case "4": return mask | 3;
            case "2": return mask | 2;
            case "": return mask;
            default: return 0;
        }
    }

    /**
     * A key with a domain ("minecraft:blocks/stone") is kept as it is; a bare texture name gets
     * the minecraft domain and the folder, so "stone" with "blocks/" gives "minecraft:blocks/stone".
     * A blank key gives null.
     */
    public static String sprite(String key, String folder) {
        if (key == null) return null;
        String name = key.trim();
        if (name.isEmpty()) return null;
        if (name.endsWith(".png")) name = name.substring(0, name.length() - 4);
        if (name.indexOf(':') >= 0) return name;
        return "minecraft:" + (name.startsWith(folder) ? name : folder + name);
    }
}

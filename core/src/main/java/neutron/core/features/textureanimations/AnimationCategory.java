/*
 * The groups of animated block textures Texture Animations switches, each with its setting name
 * and the 1.8.9 atlas sprites (without the "minecraft:" domain) that belong to it. Water, lava,
 * fire and portal also have OptiFine options of their own. modernPaths names the same sprites on the
 * modern releases.
 */
package neutron.core.features.textureanimations;

public enum AnimationCategory {
    WATER("Water", "blocks/water_still", "blocks/water_flow"),
    LAVA("Lava", "blocks/lava_still", "blocks/lava_flow"),
    FIRE("Fire", "blocks/fire_layer_0", "blocks/fire_layer_1"),
    PORTAL("Portal", "blocks/portal"),
    PRISMARINE("Prismarine", "blocks/prismarine_rough"),
    SEA_LANTERN("Sea Lantern", "blocks/sea_lantern");

    /** The same sprites on the modern releases, in the same order. */
    private static final String[][] MODERN = {
            {"block/water_still", "block/water_flow"}, {"block/lava_still", "block/lava_flow"},
            {"block/fire_0", "block/fire_1"}, {"block/nether_portal"}, {"block/prismarine"},
            {"block/sea_lantern"}};

    /** The name of the category's on/off setting. */
    public final String setting;
    private final String[] legacyPaths;

    AnimationCategory(String setting, String... legacyPaths) {
        this.setting = setting;
        this.legacyPaths = legacyPaths;
    }

    public String[] legacyPaths() {
        return legacyPaths;
    }

    /** The category's atlas sprites on the modern releases, without the "minecraft:" domain. */
    public String[] modernPaths() {
        return MODERN[ordinal()];
    }
}

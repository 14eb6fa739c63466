/*
 * Custom Colors: sky and fog colours from the active resource packs, in the mcpatcher/optifine
 * layout. The packs' color.properties may set fog.nether, fog.end and sky.end (RRGGBB), and the
 * colormaps colormap/sky0.png and colormap/fog0.png give the overworld sky and fog by the climate
 * of the biome the camera is in (x by temperature, y by rainfall times temperature, as the grass
 * colormap). A colormap colour is scaled by how far the game's own value has been darkened or
 * tinted from the biome's base colour, so day, night and weather still show. The pack data is read
 * once per resource reload, on the first call after it. On the modern releases the module has a sky
 * and a fog colour setting instead, which each tick hands the adapter's WorldColorAccess; disabling
 * gives the game's colours back.
 */
package neutron.core.module.visual;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ColorSetting;
import neutron.spi.port.WorldColorAccess;

final class CustomColors extends Module {
    /** Folders searched in order; the first one holding a file supplies it. */
    private static final String[] FOLDERS = {"optifine/", "mcpatcher/"};
    /** The game's overworld fog colour before the time of day darkens it. */
    private static final double[] OVERWORLD_FOG = {0.7529412, 0.84705883, 1.0};
    /** The game's end fog colour before its brightness is applied. */
    private static final double[] END_FOG = {160 / 255.0, 128 / 255.0, 160 / 255.0};

    private final Object minecraft;
    /** Null when a game member could not be bound; color then returns its input. */
    private final CustomColorAccess access;
    /** The data read for the current resource generation; replaced after each reload. */
    private volatile Palette palette;
    /** The adapter's port on the modern releases, with the settings it reads; null on 1.8.9. */
    private final WorldColorAccess port;
    private final ColorSetting sky, fog;

    CustomColors(GameAccess game, Object minecraft, Mappings mappings) {
        super(game, "Custom Colors", "Use resource-pack sky and fog colours.", Category.RENDER);
        this.minecraft = minecraft;
        CustomColorAccess bound = null;
        try {
            bound = new CustomColorAccess(minecraft.getClass().getClassLoader(), mappings);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Unsupported game: colours stay the game's.
        }
        access = bound;
        port = game == null ? null : game.feature(WorldColorAccess.class).orElse(null);
        sky = port == null ? null : register(new ColorSetting("Sky Color", 0xFF78A7FF));
        fog = port == null ? null : register(new ColorSetting("Fog Color", 0xFFC0D8FF));
    }

    @Override public void onTick() {
        if (port != null) port.colors(sky.argb() & 0xFFFFFF, fog.argb() & 0xFFFFFF);
    }

    @Override protected void onDisable() {
        if (port != null) port.colors(-1, -1);
    }

    /**
     * The sky (fog false) or fog colour to use; worldOrProvider is the world for the sky and
     * overworld fog, or the dimension's provider for nether and end fog.
     */
    Object color(Object worldOrProvider, Object original, boolean fog) {
        if (access == null || original == null || worldOrProvider == null) return original;
        try {
            Palette current = palette();
            if (current == null) return original;
            Object provider = access.provider.getDeclaringClass().isInstance(worldOrProvider)
                    ? access.provider.get(worldOrProvider) : worldOrProvider;
            int dimension = (int) access.dimension.invoke(provider);
            double[] vanilla = {access.red.getDouble(original), access.green.getDouble(original),
                    access.blue.getDouble(original)};
            double[] result;
            if (dimension == -1) {
                result = fog && current.netherFog >= 0 ? channels(current.netherFog) : null;
            } else if (dimension == 1) {
                if (fog) result = current.endFog >= 0 ? scaled(current.endFog, vanilla, END_FOG) : null;
                else result = current.endSky >= 0 ? channels(current.endSky) : null;
            } else {
                result = climate(current, vanilla, fog);
            }
            return result == null ? original : access.vector.newInstance(result[0], result[1], result[2]);
        } catch (Throwable unavailable) {
            return original;
        }
    }

    /** The overworld colour from the colormap at the camera's biome, or null without one. */
    private double[] climate(Palette current, double[] vanilla, boolean fog) throws Throwable {
        int[][] map = fog ? current.fogMap : current.skyMap;
        Object world = access.world.get(minecraft);
        Object camera = world == null ? null : (Object) access.view.invoke(minecraft);
        if (map == null || camera == null) return null;
        Object pos = access.blockPos.newInstance(access.x.getDouble(camera), access.y.getDouble(camera),
                access.z.getDouble(camera));
        Object biome = (Object) access.biome.invoke(world, pos);
        if (biome == null) return null;
        float temperature = clamp((float) access.temperature.invoke(biome, pos));
        float rainfall = clamp((float) access.rainfall.invoke(biome)) * temperature;
        int[] row = map[Math.round((1 - rainfall) * (map.length - 1))];
        int custom = row[Math.round((1 - temperature) * (row.length - 1))];
        double[] base = fog ? OVERWORLD_FOG : channels((int) access.baseSky.invoke(biome, temperature));
        return scaled(custom, vanilla, base);
    }

    /**
     * Each channel of custom times the game's value over the base it started from; a zero base
     * channel keeps the game's value. For example a base of 0.5 darkened to 0.25 halves custom.
     */
    private static double[] scaled(int custom, double[] vanilla, double[] base) {
        double[] color = channels(custom);
        for (int i = 0; i < 3; i++) {
            color[i] = base[i] > 0 ? Math.min(1, color[i] * vanilla[i] / base[i]) : vanilla[i];
        }
        return color;
    }

    private static double[] channels(int rgb) {
        return new double[] {(rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0, (rgb & 255) / 255.0};
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    /** The current generation's data, read again when the resource manager has been rebuilt. */
    private Palette palette() throws Throwable {
        Object generation = access.generation(minecraft);
        if (generation == null) return null;
        Palette current = palette;
        if (current == null || current.generation != generation) {
            current = new Palette(generation, properties(generation, "color.properties"),
                    image(generation, "colormap/sky0.png"), image(generation, "colormap/fog0.png"));
            palette = current;
        }
        return current;
    }

    private Properties properties(Object generation, String name) throws IOException {
        Properties properties = new Properties();
        for (String folder : FOLDERS) {
            try (InputStream input = access.open(generation, folder + name)) {
                if (input == null) continue;
                properties.load(input);
                break;
            }
        }
        return properties;
    }

    /** Rows of 0xRRGGBB pixels, or null when no pack has the image or it cannot be decoded. */
    private int[][] image(Object generation, String name) throws IOException {
        for (String folder : FOLDERS) {
            try (InputStream input = access.open(generation, folder + name)) {
                if (input == null) continue;
                BufferedImage image;
                try {
                    image = ImageIO.read(input);
                } catch (IOException | RuntimeException undecodable) {
                    return null;
                }
                if (image == null) return null;
                int[][] rows = new int[image.getHeight()][];
                for (int y = 0; y < rows.length; y++) {
                    rows[y] = image.getRGB(0, y, image.getWidth(), 1, null, 0, image.getWidth());
                }
                return rows;
            }
        }
        return null;
    }

    /** What one resource generation's packs define; -1 marks a colour they leave unset. */
    private static final class Palette {
        final Object generation;
        final int netherFog, endFog, endSky;
        final int[][] skyMap, fogMap;

        Palette(Object generation, Properties properties, int[][] skyMap, int[][] fogMap) {
            this.generation = generation;
            this.netherFog = rgb(properties.getProperty("fog.nether"));
            this.endFog = rgb(properties.getProperty("fog.end"));
            this.endSky = rgb(properties.getProperty("sky.end"));
            this.skyMap = skyMap;
            this.fogMap = fogMap;
        }

        /** A six-digit hex colour, or -1 for a missing or malformed value. */
        private static int rgb(String value) {
            if (value == null || !value.trim().matches("[0-9a-fA-F]{6}")) return -1;
            return Integer.parseInt(value.trim(), 16);
        }
    }
}

/*
 * One connected-texture rule read from a resource pack's .properties file (the mcpatcher/optifine
 * ctm format). The constructor takes the rule's path relative to assets/minecraft/, its properties
 * and a lookup from numeric block id to registry name. It reads the method, the tiles (turned
 * into resource names "domain:path.png"), matchTiles and matchBlocks (derived from the file name
 * when both are absent), faces, minHeight/maxHeight and weight, and throws
 * IllegalArgumentException for a rule it cannot use. index picks the tile for one block face from
 * the mask of same-block neighbours that offset lays out around that face.
 */
package neutron.core.portable.features.render;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntFunction;

/** A parsed connected-texture rule and the tile choice it makes. */
public final class CtmPackRule {
    /** Neighbour bits of a mask, as laid out by offset. */
    private static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8;

    /** Neighbours in face-plane units (right, up) for mask bits 0 to 7. */
    private static final int[][] NEIGHBOURS = {
            {-1, 0}, {1, 0}, {0, 1}, {0, -1}, {-1, 1}, {1, 1}, {-1, -1}, {1, -1}};
    /**
     * The face's right and up directions as x, y, z steps, by face index down, up, north, south,
     * west, east.
     */
    private static final int[][][] AXES = {
            {{1, 0, 0}, {0, 0, 1}}, {{1, 0, 0}, {0, 0, -1}},
            {{-1, 0, 0}, {0, 1, 0}}, {{1, 0, 0}, {0, 1, 0}},
            {{0, 0, 1}, {0, 1, 0}}, {{0, 0, -1}, {0, 1, 0}}};

    private enum Method { CTM, HORIZONTAL, VERTICAL, TOP, RANDOM, REPEAT, FIXED }

    private final Method method;
    private final int width, height;
    /** Tile resources in tile order, each "domain:path". */
    public final String[] resources;
    /** Atlas sprite names the rule applies to; empty when it applies by block. */
    public final Set<String> sprites = new LinkedHashSet<>();
    /** Block registry names the rule is limited to; empty means any block. */
    public final Set<String> blocks = new LinkedHashSet<>();
    /** Bit 1 << face for every face the rule applies to. */
    public final int faces;
    public final int minY, maxY;
    public final int weight;

    public CtmPackRule(String path, Properties properties, IntFunction<String> blockName) {
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        String file = withoutProperties(path.substring(folder.length()));
        method = method(properties.getProperty("method", "ctm").trim());
        width = number(properties.getProperty("width"), 0);
        height = number(properties.getProperty("height"), 0);
        resources = tiles(folder, properties.getProperty("tiles", ""));
        int needed = switch (method) {
            case CTM -> 47;
            case HORIZONTAL, VERTICAL -> 4;
            case TOP, FIXED -> 1;
            case RANDOM -> Math.max(1, resources.length);
            case REPEAT -> width * height;
        };
        if (needed <= 0 || resources.length != needed) {
            throw new IllegalArgumentException("Wrong tile count in " + path);
        }
        String tiles = properties.getProperty("matchTiles");
        String ids = properties.getProperty("matchBlocks");
        // Without either match, a file named block_<id>.properties matches that block and any
        // other file name matches the tile of that name.
        if (tiles == null && ids == null) {
            if (file.startsWith("block_")) ids = file.substring(6);
            else tiles = file;
        }
        if (tiles != null) {
            for (String tile : split(tiles)) sprites.add(sprite(tile));
        }
        if (ids != null) {
            for (String id : split(ids)) {
                String name = block(id, blockName);
                if (name != null) blocks.add(name);
            }
            // A block list that names nothing usable would otherwise match every block.
            if (blocks.isEmpty()) throw new IllegalArgumentException("No known block in " + path);
        }
        faces = faces(properties.getProperty("faces"));
        minY = number(properties.getProperty("minHeight"), Integer.MIN_VALUE);
        maxY = number(properties.getProperty("maxHeight"), Integer.MAX_VALUE);
        weight = number(properties.getProperty("weight"), 0);
    }

    /**
     * Tile index for a face given its neighbour mask (bit i set when neighbour i, see offset, is
     * the same block) and the block position.
     */
    public int index(int face, int mask, int x, int y, int z) {
        boolean left = (mask & LEFT) != 0, right = (mask & RIGHT) != 0;
        boolean up = (mask & UP) != 0, down = (mask & DOWN) != 0;
        switch (method) {
            case CTM:
                // Column by left/right links and row by up/down links of the 12-wide template.
                return row(up, down) * 12 + column(left, right);
            case HORIZONTAL:
                return left ? (right ? 1 : 2) : (right ? 0 : 3);
            case VERTICAL:
                return down ? (up ? 1 : 0) : (up ? 2 : 3);
            case RANDOM: {
                long seed = (x * 3129871L) ^ (z * 116129781L) ^ y ^ ((long) face << 40);
                seed = seed * seed * 42317861L + seed * 11L;
                return (int) Math.floorMod(seed >> 16, (long) resources.length);
            }
            case REPEAT: {
                int u = AXES[face][0][0] * x + AXES[face][0][1] * y + AXES[face][0][2] * z;
                int v = -(AXES[face][1][0] * x + AXES[face][1][1] * y + AXES[face][1][2] * z);
                return Math.floorMod(v, height) * width + Math.floorMod(u, width);
            }
            default:
                return 0;
        }
    }

    private static int column(boolean left, boolean right) {
        return left ? (right ? 2 : 3) : (right ? 1 : 0);
    }

    private static int row(boolean up, boolean down) {
        return up ? (down ? 2 : 3) : (down ? 1 : 0);
    }

    /**
     * Step along axis (0 x, 1 y, 2 z) to neighbour bit of the given face: bits 0 to 3 are left,
     * right, up and down, bits 4 to 7 the corners up-left, up-right, down-left and down-right.
     */
    public static int offset(int side, int bit, int axis) {
        int[][] plane = AXES[side];
        return NEIGHBOURS[bit][0] * plane[0][axis] + NEIGHBOURS[bit][1] * plane[1][axis];
    }

    /** Domain of "domain:path", or minecraft when there is none. */
    public static String domain(String resource) {
        int colon = resource.indexOf(':');
        return colon < 0 ? "minecraft" : resource.substring(0, colon);
    }

    /** Path of "domain:path", or the whole string when there is no domain. */
    public static String path(String resource) {
        return resource.substring(resource.indexOf(':') + 1);
    }

    public static String withoutPng(String path) {
        return path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
    }

    private static String withoutProperties(String name) {
        return name.endsWith(".properties") ? name.substring(0, name.length() - 11) : name;
    }

    private static Method method(String name) {
        switch (name) {
            case "ctm": return Method.CTM;
            case "horizontal": return Method.HORIZONTAL;
            case "vertical": return Method.VERTICAL;
            case "top": return Method.TOP;
            case "random": return Method.RANDOM;
            case "repeat": return Method.REPEAT;
            case "fixed": return Method.FIXED;
            default: throw new IllegalArgumentException("Unsupported method " + name);
        }
    }

    /**
     * Tiles are numbers or ranges ("0-46") in the rule's folder, file names in that folder, or
     * paths: "textures/..." and "mcpatcher/..." style paths relative to assets/minecraft, or
     * "domain:path". A bare name without an extension is a block texture.
     */
    private static String[] tiles(String folder, String list) {
        List<String> names = new ArrayList<>();
        for (String tile : split(list)) {
            int dash = tile.indexOf('-');
            if (dash > 0 && isNumber(tile.substring(0, dash)) && isNumber(tile.substring(dash + 1))) {
                int from = Integer.parseInt(tile.substring(0, dash));
                int to = Integer.parseInt(tile.substring(dash + 1));
                if (to < from || to - from > 256) throw new IllegalArgumentException("Tile range " + tile);
                for (int i = from; i <= to; i++) names.add("minecraft:" + folder + i + ".png");
            } else if (isNumber(tile)) {
                names.add("minecraft:" + folder + tile + ".png");
            } else if (tile.indexOf(':') >= 0) {
                names.add(tile.endsWith(".png") ? tile : tile + ".png");
            } else if (tile.startsWith("./")) {
                names.add("minecraft:" + folder + png(tile.substring(2)));
            } else if (tile.indexOf('/') >= 0) {
                names.add("minecraft:" + png(tile));
            } else if (tile.endsWith(".png")) {
                names.add("minecraft:" + folder + tile);
            } else {
                names.add("minecraft:textures/blocks/" + tile + ".png");
            }
        }
        return names.toArray(new String[0]);
    }

    private static String png(String path) {
        return path.endsWith(".png") ? path : path + ".png";
    }

    /** Sprite name of a matchTiles entry, as the 1.8.9 block atlas names it. */
    private static String sprite(String tile) {
        String name = withoutPng(tile);
        if (name.indexOf(':') >= 0) return name;
        if (name.startsWith("textures/")) return "minecraft:" + name.substring(9);
        return "minecraft:" + (name.indexOf('/') >= 0 ? name : "blocks/" + name);
    }

    /** A numeric id through blockName, or a name with the minecraft domain added when missing. */
    private static String block(String id, IntFunction<String> blockName) {
        if (isNumber(id)) return blockName.apply(Integer.parseInt(id));
        String[] parts = id.split(":");
        if (isNumber(parts[0])) return blockName.apply(Integer.parseInt(parts[0]));
        // Metadata after the name ("stone:1" or "minecraft:stone:1") is not part of the block.
        if (parts.length == 1 || isNumber(parts[1])) return "minecraft:" + parts[0];
        return parts[0] + ":" + parts[1];
    }

    private static int faces(String list) {
        if (list == null) return 63;
        int faces = 0;
        for (String face : split(list)) {
            switch (face) {
                case "bottom", "down" -> faces |= 1;
                case "top", "up" -> faces |= 2;
                case "north" -> faces |= 4;
                case "south" -> faces |= 8;
                case "west" -> faces |= 16;
                case "east" -> faces |= 32;
                case "sides" -> faces |= 60;
                case "all" -> faces |= 63;
                default -> throw new IllegalArgumentException("Unknown face " + face);
            }
        }
        return faces;
    }

    private static String[] split(String list) {
        String trimmed = list.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("[\\s,]+");
    }

    private static boolean isNumber(String text) {
        if (text.isEmpty() || text.length() > 9) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }

    private static int number(String text, int fallback) {
        if (text == null) return fallback;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException bad) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
    }
}

/*
 * The wardrobe's file actions. loadLocal imports the typed OBJ and PNG paths into the local store
 * for this session. exportLocal writes a starting point for a slot into a directory: for the cape
 * a 64x32 PNG with the cape's six faces in the vanilla layout painted in distinct colours, for the
 * other slots also an 8-pixel box OBJ whose faces map onto the same kind of PNG layout.
 */
package neutron.core.portable.menu;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.Slot;
import neutron.core.portable.cosmetics.LocalCosmeticStore;

public final class WardrobeSurface {
    private static final int TEXTURE_W = 64, TEXTURE_H = 32, BOX = 8;
    /** Face colours: top, bottom, right, front, left, back. */
    private static final int[] FACES = {0xFFE0E0E0, 0xFF808080, 0xFF4A90D9, 0xFFD94A4A, 0xFF4AD98A, 0xFFD9C24A};
    /** Corners of each box face, in the order of FACES, as unit offsets from the box's lowest corner. */
    private static final int[][][] CORNERS = {
        {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}}, {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}},
        {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}}, {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},
        {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}}, {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}},
    };
    private static final String[] NORMALS = {"0 1 0", "0 -1 0", "-1 0 0", "0 0 1", "1 0 0", "0 0 -1"};

    private WardrobeSurface() {
    }

    public static void loadLocal(LocalCosmeticStore local, Slot slot, String objPath, String pngPath) throws IOException {
        local.load(slot, objPath, pngPath);
    }

    /** Writes <slot>.png, and <slot>.obj for slots other than the cape, creating the directory. */
    public static void exportLocal(Slot slot, String directory) throws IOException {
        if (directory == null || directory.trim().isEmpty()) throw new IllegalArgumentException("Export directory is empty");
        Path target = Paths.get(directory.trim());
        Files.createDirectories(target);
        String name = slot.name().toLowerCase(Locale.ROOT);
        // The cape is 10 wide, 16 tall and 1 deep; other slots get a cube of BOX pixels.
        boolean cape = slot == Slot.CAPE;
        int[][] regions = regions(cape ? 10 : BOX, cape ? 16 : BOX, cape ? 1 : BOX);
        BufferedImage image = new BufferedImage(TEXTURE_W, TEXTURE_H, BufferedImage.TYPE_INT_ARGB);
        for (int face = 0; face < regions.length; face++) {
            int[] r = regions[face];
            for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++) image.setRGB(x, y, FACES[face]);
        }
        if (!ImageIO.write(image, "png", target.resolve(name + ".png").toFile()))
            throw new IOException("No PNG writer available");
        if (!cape) Files.write(target.resolve(name + ".obj"), box(name, regions).getBytes(StandardCharsets.UTF_8));
    }

    /** The box unwrap Minecraft uses: x, y, width, height of top, bottom, right, front, left, back. */
    private static int[][] regions(int w, int h, int d) {
        return new int[][] {
            {d, 0, w, d}, {d + w, 0, w, d}, {0, d, d, h}, {d, d, w, h}, {d + w, d, d, h}, {d + w + d, d, w, h},
        };
    }

    /** An OBJ box centred on the origin, each face textured from its region. */
    private static String box(String name, int[][] regions) {
        StringBuilder obj = new StringBuilder("# ").append(name).append(" template: replace the box, keep the texture layout\n");
        float half = BOX / 2f;
        for (int face = 0; face < CORNERS.length; face++) {
            for (int[] corner : CORNERS[face]) {
                obj.append(String.format(Locale.ROOT, "v %.1f %.1f %.1f%n", corner[0] * BOX - half, corner[1] * BOX - half,
                        corner[2] * BOX - half));
            }
            int[] r = regions[face];
            float u0 = r[0] / (float) TEXTURE_W, u1 = (r[0] + r[2]) / (float) TEXTURE_W;
            float v0 = 1 - r[1] / (float) TEXTURE_H, v1 = 1 - (r[1] + r[3]) / (float) TEXTURE_H;
            obj.append(String.format(Locale.ROOT, "vt %.5f %.5f%nvt %.5f %.5f%nvt %.5f %.5f%nvt %.5f %.5f%n",
                    u0, v0, u1, v0, u1, v1, u0, v1));
            obj.append("vn ").append(NORMALS[face]).append('\n');
        }
        // Corners are listed clockwise seen from outside, so faces name them backwards to turn
        // counter-clockwise as OBJ expects.
        for (int face = 0; face < CORNERS.length; face++) {
            obj.append('f');
            for (int i = 4; i >= 1; i--) obj.append(' ').append(face * 4 + i).append('/').append(face * 4 + i).append('/')
                    .append(face + 1);
            obj.append('\n');
        }
        return obj.toString();
    }
}

/*
 * The player's own cosmetics, imported from files on this machine and drawn only for the local
 * player. A slot holds at most one Asset: for the cape an image, for any other slot an OBJ mesh
 * with its PNG texture, placed by the slot's Attachment. load imports for the session. The cape
 * can also be chosen among the PNG files of the cape directory; that choice is kept in a file
 * there and loaded again when the store is created. Every change puts a new Asset object in the
 * slot, which is how the renderers tell that they must upload again.
 */
package neutron.core.portable.cosmetics;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.ObjModel;
import neutron.core.cosmetics.Slot;
import neutron.spi.port.CosmeticGeometry;

/** Locally imported cosmetics by slot. */
public final class LocalCosmeticStore {
    /** File in the cape directory holding the chosen cape's name. */
    private static final String CHOICE = "selected.txt";
    /** Largest image side and pixel count accepted, as for the bundled textures. */
    private static final int MAX_SIDE = 4096, MAX_PIXELS = 1 << 22;

    /** An imported image as ARGB pixels, rows from the top. */
    public static final class Image {
        public final int width, height;
        private final int[] argb;

        Image(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            argb = image.getRGB(0, 0, width, height, null, 0, width);
        }

        /** A copy of the pixels. */
        public int[] pixels() {
            return argb.clone();
        }
    }

    /** An imported mesh as quads, triangles repeating their last corner. */
    public static final class Mesh {
        public final Attachment attachment;
        /** x y z nx ny nz u v per corner. */
        private final float[] corners;
        /** 0xRRGGBB per corner. */
        private final int[] colors;

        Mesh(ObjModel model, Attachment attachment) {
            this.attachment = attachment;
            List<int[]> quads = new ArrayList<int[]>();
            for (int[] face : model.faces) {
                if (face.length == 4) quads.add(face);
                else for (int i = 1; i + 1 < face.length; i++) quads.add(new int[] {face[0], face[i], face[i + 1], face[i + 1]});
            }
            corners = new float[quads.size() * 4 * 8];
            colors = new int[quads.size() * 4];
            int at = 0;
            for (int[] quad : quads) {
                float[] normal = model.normals == null ? faceNormal(model.positions, quad) : null;
                for (int vertex : quad) {
                    System.arraycopy(model.positions, vertex * 3, corners, at * 8, 3);
                    if (normal == null) System.arraycopy(model.normals, vertex * 3, corners, at * 8 + 3, 3);
                    else System.arraycopy(normal, 0, corners, at * 8 + 3, 3);
                    System.arraycopy(model.texCoords, vertex * 2, corners, at * 8 + 6, 2);
                    colors[at++] = model.colors[vertex];
                }
            }
        }

        /** Streams every quad corner, textured, with its own colour. */
        public void emit(CosmeticGeometry.VertexSink sink) {
            for (int i = 0; i < colors.length; i++) {
                int o = i * 8;
                sink.vertex(corners[o], corners[o + 1], corners[o + 2], corners[o + 3], corners[o + 4],
                        corners[o + 5], corners[o + 6], corners[o + 7], colors[i], true);
            }
        }

        /** The unit normal of the first three corners, for models without normals. */
        private static float[] faceNormal(float[] p, int[] quad) {
            int a = quad[0] * 3, b = quad[1] * 3, c = quad[2] * 3;
            float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
            float vx = p[c] - p[a], vy = p[c + 1] - p[a + 1], vz = p[c + 2] - p[a + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            return length > 0f ? new float[] {nx / length, ny / length, nz / length} : new float[] {0f, 0f, 0f};
        }
    }

    /** One slot's import: its image, and for slots other than the cape its mesh. */
    public static final class Asset {
        public final Image image;
        public final Mesh mesh;

        Asset(Image image, Mesh mesh) {
            this.image = image;
            this.mesh = mesh;
        }

        /** The image as a new ARGB BufferedImage. */
        public BufferedImage pixels() {
            BufferedImage copy = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB);
            copy.setRGB(0, 0, image.width, image.height, image.argb, 0, image.width);
            return copy;
        }
    }

    private final Path capes;
    private final Map<Slot, Asset> assets = new EnumMap<Slot, Asset>(Slot.class);
    private String capeChoice;

    /** Loads the cape chosen last time, if its file is still there and readable. */
    public LocalCosmeticStore(Path capeDirectory) {
        capes = capeDirectory;
        try {
            Path choice = capes.resolve(CHOICE);
            if (Files.isRegularFile(choice)) {
                String name = new String(Files.readAllBytes(choice), StandardCharsets.UTF_8).trim();
                if (!name.isEmpty()) selectCape(name);
            }
        } catch (IOException | RuntimeException unusable) {
            capeChoice = null;
        }
    }

    /** The slot's import, or null. */
    public synchronized Asset get(Slot slot) {
        return assets.get(slot);
    }

    /** File name of the chosen cape, or null. */
    public synchronized String capeChoice() {
        return capeChoice;
    }

    /** Chooses the next cape file in name order; after the last one, no cape. */
    public synchronized void nextCape() throws IOException {
        List<String> files = capeFiles();
        int next = files.indexOf(capeChoice) + 1;
        if (next < files.size()) selectCape(files.get(next));
        else {
            capeChoice = null;
            assets.remove(Slot.CAPE);
        }
        saveChoice();
    }

    /** Reads the chosen cape's file again, so edits to it show. */
    public synchronized void reloadCape() throws IOException {
        if (capeChoice != null) selectCape(capeChoice);
    }

    /** The PNG files in the cape directory, by name; none while it does not exist. */
    public List<String> capeFiles() throws IOException {
        List<String> names = new ArrayList<String>();
        if (!Files.isDirectory(capes)) return names;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(capes)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (Files.isRegularFile(file) && name.toLowerCase(Locale.ROOT).endsWith(".png")) names.add(name);
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Creates the cape directory if needed and shows it in the system's file browser. */
    public void openCapeDirectory() throws IOException {
        Files.createDirectories(capes);
        Desktop.getDesktop().open(capes.toFile());
    }

    /** Empties the slot; for the cape the choice is forgotten too. */
    public synchronized void clear(Slot slot) {
        assets.remove(slot);
        if (slot != Slot.CAPE || capeChoice == null) return;
        capeChoice = null;
        try {
            saveChoice();
        } catch (IOException unsaved) {
            // The cape stays cleared for this session.
        }
    }

    /**
     * Imports for this session: for the cape only the PNG, for other slots the OBJ mesh and the PNG
     * that textures it. A blank path or an oversized image is refused with IllegalArgumentException.
     */
    public synchronized void load(Slot slot, String objPath, String pngPath) throws IOException {
        Image image = image(path(pngPath, "PNG"));
        Mesh mesh = null;
        if (slot != Slot.CAPE) {
            try (InputStream in = Files.newInputStream(path(objPath, "OBJ"))) {
                mesh = new Mesh(ObjModel.load(in), Attachment.forSlot(slot));
            }
        }
        assets.put(slot, new Asset(image, mesh));
    }

    private void selectCape(String name) throws IOException {
        assets.put(Slot.CAPE, new Asset(image(capes.resolve(name)), null));
        capeChoice = name;
    }

    private void saveChoice() throws IOException {
        Path choice = capes.resolve(CHOICE);
        if (capeChoice == null) {
            Files.deleteIfExists(choice);
        } else {
            Files.createDirectories(capes);
            Files.write(choice, capeChoice.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Path path(String text, String kind) {
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException(kind + " path is empty");
        return Paths.get(text.trim());
    }

    private static Image image(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) throw new IOException("Not an image: " + file.getFileName());
        if (image.getWidth() > MAX_SIDE || image.getHeight() > MAX_SIDE
                || (long) image.getWidth() * image.getHeight() > MAX_PIXELS) {
            throw new IllegalArgumentException("Image too large: " + file.getFileName());
        }
        return new Image(image);
    }
}

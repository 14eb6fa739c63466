/*
 * Reads a Wavefront OBJ model: positions (with the common optional r g b after x y z), texture
 * coordinates, normals and polygon faces, whose corners may be written v, v/vt, v//vn or v/vt/vn
 * and counted from the end when negative. Each distinct corner becomes one vertex. Texture v is
 * flipped, so 0 is the image's top row as the textures are uploaded. Other statements (groups,
 * materials, smoothing) are skipped; a malformed number or index fails with IOException.
 */
package neutron.core.cosmetics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A polygon mesh read from OBJ text. */
public final class ObjModel {
    /** xyz per vertex. */
    public final float[] positions;
    /** uv per vertex; 0, 0 where a corner gave none. */
    public final float[] texCoords;
    /** xyz per vertex, or null when some corner gave none. */
    public final float[] normals;
    /** 0xRRGGBB per vertex; white where the position gave no colour. */
    public final int[] colors;
    /** Vertex indices of each polygon, three or more. */
    public final int[][] faces;

    private ObjModel(float[] positions, float[] texCoords, float[] normals, int[] colors, int[][] faces) {
        this.positions = positions;
        this.texCoords = texCoords;
        this.normals = normals;
        this.colors = colors;
        this.faces = faces;
    }

    public static ObjModel load(InputStream input) throws IOException {
        List<float[]> v = new ArrayList<float[]>(), vt = new ArrayList<float[]>(), vn = new ArrayList<float[]>();
        List<int[]> faces = new ArrayList<int[]>();
        Map<String, Integer> corners = new HashMap<String, Integer>();
        List<int[]> refs = new ArrayList<int[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                switch (parts[0]) {
                    case "v": v.add(numbers(parts, 3, 6)); break;
                    case "vt": vt.add(numbers(parts, 2, 3)); break;
                    case "vn": vn.add(numbers(parts, 3, 3)); break;
                    case "f":
                        if (parts.length < 4) throw new IOException("Face with fewer than three corners");
                        int[] face = new int[parts.length - 1];
                        for (int i = 1; i < parts.length; i++) {
                            String[] index = parts[i].split("/", -1);
                            int[] ref = {
                                index(index[0], v.size()),
                                index.length > 1 && !index[1].isEmpty() ? index(index[1], vt.size()) : -1,
                                index.length > 2 && !index[2].isEmpty() ? index(index[2], vn.size()) : -1,
                            };
                            // Keyed by the resolved indices, since a negative index names a
                            // different element depending on where it stands.
                            String key = ref[0] + "/" + ref[1] + "/" + ref[2];
                            Integer vertex = corners.get(key);
                            if (vertex == null) {
                                vertex = refs.size();
                                refs.add(ref);
                                corners.put(key, vertex);
                            }
                            face[i - 1] = vertex;
                        }
                        faces.add(face);
                        break;
                    default: break;
                }
            }
        } catch (NumberFormatException malformed) {
            throw new IOException("Malformed OBJ number", malformed);
        }
        int n = refs.size();
        float[] positions = new float[n * 3], texCoords = new float[n * 2], normals = new float[n * 3];
        int[] colors = new int[n];
        boolean allNormals = true;
        for (int i = 0; i < n; i++) {
            int[] ref = refs.get(i);
            float[] p = v.get(ref[0]);
            System.arraycopy(p, 0, positions, i * 3, 3);
            colors[i] = p.length >= 6 ? channel(p[3]) << 16 | channel(p[4]) << 8 | channel(p[5]) : 0xFFFFFF;
            if (ref[1] >= 0) {
                texCoords[i * 2] = vt.get(ref[1])[0];
                texCoords[i * 2 + 1] = 1.0f - vt.get(ref[1])[1];
            }
            if (ref[2] >= 0) System.arraycopy(vn.get(ref[2]), 0, normals, i * 3, 3);
            else allNormals = false;
        }
        return new ObjModel(positions, texCoords, allNormals ? normals : null, colors,
                faces.toArray(new int[0][]));
    }

    /** The faces split into triangles, each fanned from its first corner. */
    public int[] triangles() {
        int count = 0;
        for (int[] face : faces) count += face.length - 2;
        int[] triangles = new int[count * 3];
        int at = 0;
        for (int[] face : faces) {
            for (int i = 1; i + 1 < face.length; i++) {
                triangles[at++] = face[0];
                triangles[at++] = face[i];
                triangles[at++] = face[i + 1];
            }
        }
        return triangles;
    }

    /** min to max numbers after the keyword; a missing optional colour gives a shorter array. */
    private static float[] numbers(String[] parts, int min, int max) throws IOException {
        int count = parts.length - 1;
        if (count < min) throw new IOException("Too few values in '" + parts[0] + "'");
        float[] values = new float[Math.min(count, max)];
        for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(parts[i + 1]);
        return values;
    }

    /** A 1-based index, or a negative one counted back from size, as a 0-based index. */
    private static int index(String text, int size) throws IOException {
        int index = Integer.parseInt(text);
        int resolved = index < 0 ? size + index : index - 1;
        if (resolved < 0 || resolved >= size) throw new IOException("OBJ index out of range: " + text);
        return resolved;
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0f, Math.min(1.0f, value)) * 255.0f);
    }
}

/*
 * Projects coloured or textured quads into a small square image with a fixed yaw and pitch, a
 * depth buffer and per-pixel lists of translucent samples. Callers feed vertices through sinks
 * from quads or box, which turn every four vertices into two triangles, and finish then rasterizes
 * them in order and blends the translucent lists over the opaque result. The projection is
 * orthographic: 56 model units span the image and the origin maps to its centre.
 */
package neutron.adapter.common.cosmetics.capes;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import neutron.spi.port.WardrobePreview;

final class PreviewRaster {
    private static final double PITCH_COS = Math.cos(Math.toRadians(8));
    private static final double PITCH_SIN = Math.sin(Math.toRadians(8));
    /**
     * Corner indices encode offsets by bit (bit 0 for x, bit 1 for y, bit 2 for z), so each row
     * lists the four corners of one box face.
     */
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
            {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}
    };

    private final double yawCos;
    private final double yawSin;
    private final int size;
    private final List<Triangle> triangles = new ArrayList<>();

    PreviewRaster(int size, float yawDegrees) {
        this.size = size;
        yawCos = Math.cos(Math.toRadians(yawDegrees));
        yawSin = Math.sin(Math.toRadians(yawDegrees));
    }

    private record Point(double x, double y, double z, double u, double v, int rgb) { }
    private record Triangle(Point a, Point b, Point c, BufferedImage texture) { }
    /**
     * Each pixel's list starts at the farthest fragment and follows nearer toward the camera.
     */
    private static final class Fragment {
        final double depth; final int argb; Fragment nearer;
        Fragment(double depth, int argb, Fragment nearer) { this.depth = depth; this.argb = argb; this.nearer = nearer; }
    }

    /**
     * The sink applies reverse (negating x and z), adds (dx, dy, dz), then applies yaw and the
     * fixed 8-degree pitch. A trailing partial quad never becomes triangles, normals are ignored,
     * and the fourth vertex's textured flag decides for the whole quad.
     */
    WardrobePreview.Vertex quads(float dx, float dy, float dz, boolean reverse, BufferedImage texture) {
        return new WardrobePreview.Vertex() {
            final Point[] quad = new Point[4];
            int count;
            @Override
            public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int rgb, boolean textured) {
                x = dx + (reverse ? -x : x); y += dy; z = dz + (reverse ? -z : z);
                double horizontal = x * yawCos + z * yawSin;
                double forward = z * yawCos - x * yawSin;
                double vertical = y * PITCH_COS - forward * PITCH_SIN;
                // With size 112, a point at horizontal 14 lands at pixel (14/56 + .5) * 112 = 84.
                // The third value is depth, and smaller means nearer.
                quad[count++] = new Point((horizontal / 56.0 + .5) * size, (vertical / 56.0 + .5) * size,
                        y * PITCH_SIN + forward * PITCH_COS, u, v, rgb);
                if (count == 4) {
                    BufferedImage material = textured ? texture : null;
                    triangles.add(new Triangle(quad[0], quad[1], quad[2], material));
                    triangles.add(new Triangle(quad[0], quad[2], quad[3], material));
                    count = 0;
                }
            }
        };
    }

    void box(float x, float y, float z, float w, float h, float d, int rgb) {
        WardrobePreview.Vertex sink = quads(x, y, z, false, null);
        for (int[] face : FACES) for (int corner : face)
            sink.vertex((corner & 1) == 0 ? 0 : w, (corner & 2) == 0 ? 0 : h, (corner & 4) == 0 ? 0 : d,
                    0, 0, 0, 0, 0, rgb, false);
    }

    BufferedImage finish() {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        double[] depth = new double[size * size];
        Arrays.fill(depth, Double.POSITIVE_INFINITY);
        Fragment[] translucent = new Fragment[size * size];
        for (Triangle tri : triangles) draw(image, depth, translucent, tri);
        for (int i = 0; i < translucent.length; i++) {
            if (translucent[i] == null) continue;
            int x = i % size, y = i / size, color = image.getRGB(x, y);
            // Blending runs from farthest to nearest over the pixel's opaque colour, or over
            // transparent black if nothing opaque covered it.
            for (Fragment f = translucent[i]; f != null; f = f.nearer) color = over(f.argb, color);
            image.setRGB(x, y, color);
        }
        return image;
    }

    private static double edge(Point a, Point b, double x, double y) {
        return (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);
    }

    private static boolean inside(double edge, Point a, Point b) {
        // A pixel exactly on an edge counts for only one side, chosen by the edge's direction, so
        // an edge shared by a quad's two triangles is drawn once.
        return edge > 0 || edge == 0 && (a.y < b.y || a.y == b.y && a.x > b.x);
    }

    private void draw(BufferedImage image, double[] depth, Fragment[] translucent, Triangle tri) {
        Point a = tri.a, b = tri.b, c = tri.c;
        double area = edge(a, b, c.x, c.y);
        // Degenerate or non-finite triangles, such as faces seen edge-on, are dropped. Clockwise
        // ones are flipped so all three edge values are positive inside.
        if (!Double.isFinite(area) || area == 0) return;
        if (area < 0) { Point swap = b; b = c; c = swap; area = -area; }
        int x0 = Math.max(0, (int) Math.floor(Math.min(a.x, Math.min(b.x, c.x))));
        int x1 = Math.min(size, (int) Math.ceil(Math.max(a.x, Math.max(b.x, c.x))));
        int y0 = Math.max(0, (int) Math.floor(Math.min(a.y, Math.min(b.y, c.y))));
        int y1 = Math.min(size, (int) Math.ceil(Math.max(a.y, Math.max(b.y, c.y))));
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            double wa = edge(b, c, x + .5, y + .5), wb = edge(c, a, x + .5, y + .5), wc = edge(a, b, x + .5, y + .5);
            if (!inside(wa, b, c) || !inside(wb, c, a) || !inside(wc, a, b)) continue;
            // The weights sum to one. Depth and UV are interpolated linearly in screen space,
            // which the orthographic projection keeps exact.
            wa /= area; wb /= area; wc /= area;
            double z = wa * a.z + wb * b.z + wc * c.z;
            int index = y * size + x;
            if (z > depth[index]) continue;
            // Untextured triangles use -1, which is opaque white, so their colour is the vertex
            // tint alone.
            int texel = -1;
            if (tri.texture != null) {
                int u = texel(wa * a.u + wb * b.u + wc * c.u, tri.texture.getWidth());
                int v = texel(wa * a.v + wb * b.v + wc * c.v, tri.texture.getHeight());
                texel = tri.texture.getRGB(u, v);
            }
            int alpha = texel >>> 24;
            if (alpha == 0) continue;

            int argb = alpha << 24;
            for (int shift = 0; shift <= 16; shift += 8) {
                double tint = wa * ((a.rgb >> shift) & 255) + wb * ((b.rgb >> shift) & 255) + wc * ((c.rgb >> shift) & 255);
                // Each channel is the interpolated vertex tint times the texel over 255, so tint
                // 200 on texel 128 gives round(100.4) = 100. Vertex alpha is ignored.
                argb |= ((int) Math.round(tint * ((texel >> shift) & 255) / 255)) << shift;
            }
            Fragment head = translucent[index];
            // An opaque fragment also discards queued translucent fragments at or behind it; those
            // sit at the head of the list.
            if (alpha == 255) {
                image.setRGB(x, y, argb); depth[index] = z;
                while (head != null && head.depth >= z) head = head.nearer;
                translucent[index] = head;
            } else if (head == null || z > head.depth) translucent[index] = new Fragment(z, argb, head);
            else {
                while (head.nearer != null && head.nearer.depth >= z) head = head.nearer;
                head.nearer = new Fragment(z, argb, head.nearer);
            }
        }
    }

    private static int texel(double coordinate, int extent) {
        // The value is truncated and clamped, so u 1.0 on width 64 gives 63.
        return Math.min(extent - 1, Math.max(0, (int) (coordinate * extent)));
    }

    private static int over(int front, int back) {
        // Uses source-over on straight alpha. Front alpha 128 over an opaque back gives ba =
        // (255*127+127)/255 = 127 and alpha 255, and red 255 over 0 becomes (32640+127)/255 = 128.
        // Fragments never have alpha 0, so a + ba is never zero.
        int a = front >>> 24, ba = ((back >>> 24) * (255 - a) + 127) / 255;
        int out = a + ba << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int value = a * ((front >> shift) & 255) + ba * ((back >> shift) & 255);
            out |= ((value + (a + ba) / 2) / (a + ba)) << shift;
        }
        return out;
    }
}

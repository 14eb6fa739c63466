/*
 * The immediate-mode GL calls of the pet models, under GL11's names. Each goes to GL, except while
 * a capture runs (the modern releases' wearables and wardrobe preview, where no GL may run): then
 * the matrix calls move a matrix of the capture's own, the state calls keep only the colour and
 * whether texturing is on, and each quad or triangle begun goes to the capture's sink through the
 * matrix, a triangle as a quad with its last corner doubled. Mesh boxes drawn during a capture go
 * through the same matrix.
 */
package neutron.core.cosmetics;

import java.util.ArrayDeque;
import java.util.Deque;

import neutron.spi.port.CosmeticGeometry;

import org.lwjgl.opengl.GL11;

/** GL11's immediate mode, or a capture of its faces. */
final class Immediate {
    private Immediate() {}

    /** The running capture; null draws with GL. */
    private static Capture capture;

    /** Runs draw with every face sent to sink rather than drawn, textured at first. */
    static void capture(CosmeticGeometry.VertexSink sink, Runnable draw) {
        synchronized (Mesh.class) {
            capture = new Capture(sink);
            try {
                Mesh.capture(capture, draw);
            } finally {
                capture = null;
            }
        }
    }

    static void glPushMatrix() {
        if (capture == null) GL11.glPushMatrix();
        else capture.matrices.push(capture.m.clone());
    }

    static void glPopMatrix() {
        if (capture == null) GL11.glPopMatrix();
        else capture.m = capture.matrices.pop();
    }

    static void glTranslatef(float x, float y, float z) {
        if (capture == null) GL11.glTranslatef(x, y, z);
        else capture.multiply(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z});
    }

    static void glScalef(float x, float y, float z) {
        if (capture == null) GL11.glScalef(x, y, z);
        else capture.multiply(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0});
    }

    /** As glRotatef: degrees about the axis (x, y, z), which is normalized. */
    static void glRotatef(float degrees, float x, float y, float z) {
        if (capture == null) {
            GL11.glRotatef(degrees, x, y, z);
            return;
        }
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0f) return;
        x /= length; y /= length; z /= length;
        double angle = Math.toRadians(degrees);
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1f - c;
        capture.multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0});
    }

    static void glBegin(int mode) {
        if (capture == null) GL11.glBegin(mode);
        else { capture.corners = mode == GL11.GL_TRIANGLES ? 3 : 4; capture.pending = 0; }
    }

    static void glEnd() {
        if (capture == null) GL11.glEnd();
    }

    static void glNormal3f(float x, float y, float z) {
        if (capture == null) GL11.glNormal3f(x, y, z);
        else { capture.nx = x; capture.ny = y; capture.nz = z; }
    }

    static void glTexCoord2f(float u, float v) {
        if (capture == null) GL11.glTexCoord2f(u, v);
        else { capture.u = u; capture.v = v; }
    }

    static void glColor3f(float r, float g, float b) {
        if (capture == null) GL11.glColor3f(r, g, b);
        else capture.color = argb(1f, r, g, b);
    }

    static void glColor4f(float r, float g, float b, float a) {
        if (capture == null) GL11.glColor4f(r, g, b, a);
        else capture.color = argb(a, r, g, b);
    }

    static void glVertex3f(float x, float y, float z) {
        if (capture == null) GL11.glVertex3f(x, y, z);
        else capture.corner(x, y, z);
    }

    static void glEnable(int cap) {
        if (capture == null) GL11.glEnable(cap);
        else if (cap == GL11.GL_TEXTURE_2D) capture.textured = true;
    }

    static void glDisable(int cap) {
        if (capture == null) GL11.glDisable(cap);
        else if (cap == GL11.GL_TEXTURE_2D) capture.textured = false;
    }

    static void glPushAttrib(int mask) {
        if (capture == null) GL11.glPushAttrib(mask);
        else capture.attributes.push(new int[] {capture.color, capture.textured ? 1 : 0});
    }

    static void glPopAttrib() {
        if (capture == null) GL11.glPopAttrib();
        else { int[] saved = capture.attributes.pop(); capture.color = saved[0]; capture.textured = saved[1] != 0; }
    }

    private static int argb(float a, float r, float g, float b) {
        return Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    /** A capture's matrix, current vertex state and the corners of the face being begun. */
    private static final class Capture implements CosmeticGeometry.VertexSink {
        private final CosmeticGeometry.VertexSink sink;
        /** Rows of a 3x4 matrix: the linear part in the first three columns, the shift in the last. */
        float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
        final Deque<float[]> matrices = new ArrayDeque<float[]>();
        final Deque<int[]> attributes = new ArrayDeque<int[]>();
        float nx, ny, nz, u, v;
        int color = 0xFFFFFFFF, corners = 4, pending;
        boolean textured = true;
        private final float[][] face = new float[4][];
        private final int[] colors = new int[4];

        Capture(CosmeticGeometry.VertexSink sink) {
            this.sink = sink;
        }

        /** m = m * other, as GL multiplies the current matrix. */
        void multiply(float[] o) {
            float[] r = new float[12];
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    float sum = col == 3 ? m[row * 4 + 3] : 0f;
                    for (int k = 0; k < 3; k++) sum += m[row * 4 + k] * o[k * 4 + col];
                    r[row * 4 + col] = sum;
                }
            }
            m = r;
        }

        void corner(float x, float y, float z) {
            colors[pending] = color;
            face[pending++] = new float[] {x, y, z, nx, ny, nz, u, v, color, textured ? 1 : 0};
            if (pending < corners) return;
            for (int c = 0; c < 4; c++) {
                float[] p = face[Math.min(c, corners - 1)];
                vertex(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], colors[Math.min(c, corners - 1)], p[9] != 0);
            }
            pending = 0;
        }

        /** Moves the point by the matrix and the normal by its cofactors, which keep it upright under a scale. */
        @Override
        public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v,
                int argb, boolean textured) {
            float a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6], g = m[8], h = m[9], i = m[10];
            float tx = (e * i - f * h) * nx + (f * g - d * i) * ny + (d * h - e * g) * nz;
            float ty = (c * h - b * i) * nx + (a * i - c * g) * ny + (b * g - a * h) * nz;
            float tz = (b * f - c * e) * nx + (c * d - a * f) * ny + (a * e - b * d) * nz;
            float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            float k = length > 0f ? 1f / length : 0f;
            sink.vertex(a * x + b * y + c * z + m[3], d * x + e * y + f * z + m[7], g * x + h * y + i * z + m[11],
                    tx * k, ty * k, tz * k, u, v, argb, textured);
        }
    }
}

/*
 * Draws an indexed triangle list in immediate mode. The arrays are flat, three floats per position
 * and normal and two per UV. All arguments are checked before any GL call, so bad input throws
 * without leaving a glBegin open or attributes pushed.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/** Draws indexed triangle-list meshes in immediate mode. */
public final class IndexedMeshRenderer {
    private IndexedMeshRenderer() {}

    public static void draw(float[] positions, float[] texCoords, float[] normals,
            int[] triangleIndices) {
        if (positions == null || positions.length % 3 != 0) {
            throw new IllegalArgumentException("Positions must contain xyz triples");
        }
        int vertexCount = positions.length / 3;
        // UVs are required for every vertex; normals are optional, but if given they must match
        // positions exactly.
        if (texCoords == null || texCoords.length != vertexCount * 2) {
            throw new IllegalArgumentException("Expected one UV pair per vertex");
        }
        if (normals != null && normals.length != positions.length) {
            throw new IllegalArgumentException("Expected one normal triple per vertex");
        }
        if (triangleIndices == null || triangleIndices.length % 3 != 0) {
            throw new IllegalArgumentException("Expected three indices per triangle");
        }
        // Every index is checked against vertexCount up front, so the draw loop cannot read past
        // the arrays.
        for (int index : triangleIndices) {
            if (index < 0 || index >= vertexCount) {
                throw new IllegalArgumentException("Vertex index out of range: " + index);
            }
        }
        // An empty index list passes validation and draws nothing.
        if (triangleIndices.length == 0) return;

        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT);
        try {
            // Texturing is enabled for this draw only; the attribute pop restores it.
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBegin(GL11.GL_TRIANGLES);
            try {
                for (int index : triangleIndices) {
                    // Index 5 reads positions and normals 15..17 and UVs 10..11.
                    int vertex = index * 3;
                    int uv = index * 2;
                    // Without normals, the current GL normal is used for every vertex.
                    if (normals != null) {
                        GL11.glNormal3f(normals[vertex], normals[vertex + 1],
                            normals[vertex + 2]);
                    }
                    GL11.glTexCoord2f(texCoords[uv], texCoords[uv + 1]);
                    GL11.glVertex3f(positions[vertex], positions[vertex + 1],
                        positions[vertex + 2]);
                }
            } finally {
                GL11.glEnd();
            }
        } finally {
            GL11.glPopAttrib();
        }
    }
}

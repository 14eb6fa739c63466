/*
 * Maps a world position to a window pixel and a normalized depth by multiplying it through the GL
 * modelview matrix and then the projection matrix, rejecting points outside the view volume.
 * TntLabelRenderer calls project() for each entity and uses the returned Point for placement and
 * depth sorting.
 */
package neutron.core.module.mods.tntcountdown;

import java.nio.FloatBuffer;

/** Projects world positions to window pixels with the GL view and projection matrices. */
final class TntProjection {

  private TntProjection() {}

  static final class Point {
    final int x, y;
    final float depth;
    /**
     * Passed through unchanged, so the renderer can read the countdown only when the label is
     * drawn.
     */
    final int fuse;

    Point(int x, int y, float depth, int fuse) {
      this.x = x;
      this.y = y;
      this.depth = depth;
      this.fuse = fuse;
    }
  }

  static Point project(
      FloatBuffer view,
      FloatBuffer projection,
      double x,
      double y,
      double z,
      int width,
      int height,
      int fuse) {
    final double eyeX = transform(view, 0, x, y, z, 1.0);
    final double eyeY = transform(view, 1, x, y, z, 1.0);
    final double eyeZ = transform(view, 2, x, y, z, 1.0);

    final double w = transform(projection, 3, eyeX, eyeY, eyeZ, 1.0);
    final double ndcX = transform(projection, 0, eyeX, eyeY, eyeZ, 1.0);
    final double ndcY = transform(projection, 1, eyeX, eyeY, eyeZ, 1.0);
    final double ndcZ = transform(projection, 2, eyeX, eyeY, eyeZ, 1.0);

    // A w at or below zero means the point is behind the eye, and any coordinate beyond plus or
    // minus w lies outside the frustum; only visible points are divided by w.
    if (w <= 0.0 || Math.abs(ndcX) > w || Math.abs(ndcY) > w || Math.abs(ndcZ) > w) return null;

    // Window pixels with the origin at the top left.
    final int screenX = (int) Math.round((ndcX / w + 1.0) * width / 2.0);
    // For example, ndcX/w of 0.5 in an 800-pixel viewport gives x 600, and ndcY/w of 0.5 in a
    // 600-pixel viewport gives y 150, because y is flipped.
    final int screenY = (int) Math.round((1.0 - ndcY / w) * height / 2.0);
    return new Point(screenX, screenY, (float) (ndcZ / w), fuse);
  }

  /** GL matrices are column major, so the elements of a row are four floats apart. */
  private static double transform(FloatBuffer matrix, int row, double x, double y, double z, double w) {
    // For example, row 0 reads elements 0, 4, 8 and 12.
    return matrix.get(row) * x
        + matrix.get(row + 4) * y
        + matrix.get(row + 8) * z
        + matrix.get(row + 12) * w;
  }
}

/*
 * The drawable shape of a camera path: one marker point per keyframe, and a line through the path
 * sampled `detail` times per segment between neighbouring keyframes (plus the final key), taken
 * from CameraPath.sample so the line follows exactly the poses the camera will take. Points are
 * stored in world coordinates and emitted relative to an origin.
 */
package neutron.core.replay.render;

import java.util.List;

import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.edit.Interpolation;

final class PathGeometry {
    /** Receives one vertex. */
    interface VertexSink {
        void vertex(double x, double y, double z);
    }

    /** x, y, z per point. */
    private double[] markers = new double[0];
    private double[] line = new double[0];

    /** A null path clears the geometry; detail below 1 counts as 1. */
    void rebuild(CameraPath path, Interpolation method, int detail) {
        List<CameraKeyframe> keys = path == null ? List.of() : path.keyframes();
        int steps = Math.max(1, detail);
        markers = new double[keys.size() * 3];
        for (int i = 0; i < keys.size(); i++) put(markers, i, keys.get(i));
        // A line needs two keyframes; each segment gives steps points and the last key closes it.
        line = new double[keys.size() < 2 ? 0 : ((keys.size() - 1) * steps + 1) * 3];
        int point = 0;
        for (int i = 0; i + 1 < keys.size(); i++) {
            long from = keys.get(i).timeNanos, span = keys.get(i + 1).timeNanos - from;
            for (int step = 0; step < steps; step++) {
                put(line, point++, path.sample(from + span * step / steps, method));
            }
        }
        if (line.length > 0) put(line, point, keys.get(keys.size() - 1));
    }

    private static void put(double[] points, int index, CameraKeyframe key) {
        points[index * 3] = key.x;
        points[index * 3 + 1] = key.y;
        points[index * 3 + 2] = key.z;
    }

    boolean hasMarkers() { return markers.length > 0; }

    boolean hasLine() { return line.length > 0; }

    void emitMarkers(double originX, double originY, double originZ, VertexSink sink) {
        emit(markers, originX, originY, originZ, sink);
    }

    void emitLine(double originX, double originY, double originZ, VertexSink sink) {
        emit(line, originX, originY, originZ, sink);
    }

    private static void emit(double[] points, double originX, double originY, double originZ, VertexSink sink) {
        for (int i = 0; i < points.length; i += 3) {
            sink.vertex(points[i] - originX, points[i + 1] - originY, points[i + 2] - originZ);
        }
    }
}

/*
 * Binds selection-drawing members through SelectionBindings and registers a hook that calls draw
 * with the raw hook arguments. draw turns those arguments into a Frame, hands the renderer a
 * one-shot Selection, and renders any style the renderer submits. Frame reading has two argument
 * layouts, chosen by whether the select handle was bound, and render has a queued submit path and
 * an immediate buffer path. Shape geometry is read by passing Proxy callbacks to the bound edge
 * and face iterators. setRenderer and draw lock the same instance, so a renderer swap never
 * interleaves with a draw.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.BlockSelectionAccess;

/** Installs the modern selection event on the release-selected draw method. */
public final class ModernSelection implements BlockSelectionAccess {
  /** Logical selection-draw intent. */
  public static final String EVENT = "block-selection";

  /**
   * Bound handles; several are null on releases that lack them, and that nullness decides which
   * branch frame and render take.
   */
  private final SelectionBindings members;

  /**
   * Guarded by this instance's lock, which both setRenderer and draw take.
   */
  private BlockSelectionAccess.Renderer renderer;

  private ModernSelection(final SelectionBindings bindings) {
    members = bindings;
  }

  /** Binds the selection members and registers the draw hook. */
  @SuppressWarnings("java:S1181")
  public static ModernSelection bind(
      final Host host, final MemberBindings bindings, final List<HookSpec> hooks) {
    try {
      final var port = new ModernSelection(new SelectionBindings(bindings, host.releaseId()));
      hooks.add(hook(host.releaseId(), port));
      return port;
    } catch (UnresolvedSymbolException | LinkageError unavailable) {
      host.log("Block selection unavailable", unavailable);
      return null;
    }
  }

  /**
   * The descriptor comes from SelectionBindings.method for the release, and the handler forwards
   * the whole argument array to draw.
   */
  static HookSpec hook(final String release, final ModernSelection port) {
    return new HookSpec(
        EVENT,
        SelectionBindings.method(release),
        HookSpec.Site.SELECTION,
        1,
        List.of(),
        false,
        (events, args) -> port.draw(args));
  }

  @Override
  public synchronized void setRenderer(final Renderer value) {
    renderer = value;
  }

  @SuppressWarnings("java:S1181")
  private synchronized void draw(final Object[] args) {
    final var current = renderer;
    if (current == null) {
      return;
    }
    try {
      // When the debug handle is bound and returns true, this draw leaves the arguments untouched.
      if (members.debug != null && (boolean) members.debug.invoke()) {
        return;
      }
      final var frame = frame(args);
      // A null or empty shape has nothing to outline, so the arguments are left unchanged.
      if (frame.shape == null || (boolean) members.empty.invoke(frame.shape)) {
        return;
      }
      // Accepts at most one non-null style, and only while the renderer's draw call is running;
      // later submits return false, and a render failure other than VirtualMachineError returns
      // false and leaves accepted unset.
      final class Borrowed implements Selection {
        private boolean live = true;
        private boolean accepted;

        @Override
        public boolean submit(final Style style) {
          if (!live || accepted || style == null) {
            return false;
          }
          try {
            render(frame, style);
            accepted = true;
            return true;
          } catch (final Throwable failure) {
            if (failure instanceof final VirtualMachineError fatal) {
              throw fatal;
            }
            return false;
          }
        }
      }
      final var selection = new Borrowed();
      try {
        if (current.draw(selection) && selection.accepted) {
          args[0] = Boolean.TRUE;
        }
      } finally {
        // Cleared in finally so a Selection kept by the renderer can't render after this draw
        // ends.
        selection.live = false;
      }
    } catch (final Throwable failure) {
      if (failure instanceof final VirtualMachineError fatal) {
        throw fatal;
      }
    }
  }

  /**
   * x, y and z are the block position minus the camera position, so geometry is placed relative to
   * the camera.
   */
  private record Frame(
      Object stack,
      Object target,
      Object shape,
      double x,
      double y,
      double z,
      boolean translucent,
      boolean noDepthWrite) {}

  @SuppressWarnings("java:S3776")
  private Frame frame(final Object[] args) throws Throwable {
    final Object stack, target, shape, pos, camera;
    boolean translucent = false, noDepthWrite = false;
    // When buffers is bound, args[3] is already the entity, the target comes from args[1]'s render
    // buffers, and camera coordinates come from args[6..8]. Without it, args[3] is mapped through
    // entity and eye, and args[6] is the target.
    if (members.select != null) {
      stack = args[2];
      pos = args[4];
      final var first = members.buffers != null;
      final var entity = first ? args[3] : members.entity.invoke(args[3]);
      shape =
          members.select.invoke(
              args[5], members.world.invoke(args[1]), pos, members.context.invoke(entity));
      target =
          first
              ? members.buffers.invoke(members.renderBuffers.invoke(args[1]))
              : args[6];
      camera = first ? null : members.eye.invoke(args[3]);
    } else {
      stack = args[1];
      target = args[2];
      shape = members.shape.invoke(args[3]);
      pos = members.pos.invoke(args[3]);
      camera = members.eye.invoke(members.camera.invoke(args[4]));
      translucent =
          members.translucent != null && (boolean) members.translucent.invoke(args[3]);
      noDepthWrite =
          members.gameRenderer != null
              && (boolean) members.improvedTransparency.invoke(members.gameRenderer.invoke(args[5]));
    }
    // Block x 10 with camera x 9.5 gives an offset of 0.5.
    final var x =
        (int) members.blockX.invoke(pos)
            - (members.buffers != null ? (double) args[6] : (double) members.eyeX.invoke(camera));
    final var y =
        (int) members.blockY.invoke(pos)
            - (members.buffers != null ? (double) args[7] : (double) members.eyeY.invoke(camera));
    final var z =
        (int) members.blockZ.invoke(pos)
            - (members.buffers != null ? (double) args[8] : (double) members.eyeZ.invoke(camera));
    return new Frame(stack, target, shape, x, y, z, translucent, noDepthWrite);
  }

  /**
   * Builds a Proxy for the interface at the given parameter index of handle; hashCode and equals
   * use identity, every other Object method returns the interface name, and all interface calls go
   * to handler.
   */
  private static Object callback(
      final MethodHandle handle, final int parameter, final InvocationHandler handler) {
    final var type = handle.type().parameterType(parameter);
    return Proxy.newProxyInstance(
        type.getClassLoader(),
        new Class<?>[] {type},
        (proxy, method, args) ->
            method.getDeclaringClass() == Object.class
                ? switch (method.getName()) {
                  case "hashCode" -> System.identityHashCode(proxy);
                  case "equals" -> proxy == args[0];
                  default -> type.getName();
                }
                : handler.invoke(proxy, method, args));
  }

  private record Point(float x, float y, float z) {}

  private record Segment(Point start, Point end) {}

  @SuppressWarnings("java:S1181")
  private List<Segment> edges(final Object shape) throws Throwable {
    final var segments = new ArrayList<Segment>();
    final var receiver =
        callback(
            members.edges,
            1,
            (proxy, method, args) -> {
              segments.add(new Segment(point(args, 0), point(args, 3)));
              return null;
            });
    members.edges.invoke(shape, receiver);
    return segments;
  }

  private static Point point(final Object[] coordinates, final int i) {
    return new Point(
        ((Double) coordinates[i]).floatValue(),
        ((Double) coordinates[i + 1]).floatValue(),
        ((Double) coordinates[i + 2]).floatValue());
  }

  @SuppressWarnings("java:S1181,java:S3776")
  private List<Point> faces(final Frame frame) throws Throwable {
    final var axes = new Object[] {members.axisX.invoke(), members.axisY.invoke(), members.axisZ.invoke()};
    final var directions =
        List.of(
            members.west.invoke(),
            members.east.invoke(),
            members.down.invoke(),
            members.up.invoke(),
            members.north.invoke(),
            members.south.invoke());
    final var offset = new double[] {frame.x, frame.y, frame.z};
    final var vertices = new ArrayList<Point>();
    final var receiver =
        callback(
            members.faces,
            1,
            (proxy, method, args) -> {
              final var direction = directions.indexOf(args[0]);
              final var axis = direction / 2;
              final var side = direction % 2;
              final var cell = new int[] {(int) args[1], (int) args[2], (int) args[3]};
              // plane + offset is the face coordinate relative to the camera: a positive face is
              // kept only when this value is negative, and a negative face only when it is
              // positive.
              final var plane =
                  (double) members.coord.invoke(frame.shape, axes[axis], cell[axis] + side);
              // Skip faces that point away from the viewer.
              if ((plane + offset[axis]) * (side == 0 ? -1 : 1) >= 0.0) {
                return null;
              }
              for (var i = 0; i < 4; i++) {
                // Corners 0 to 3 map to (u, v) steps (0,0), (1,0), (1,1), (0,1); side 0 walks them
                // in reverse, so winding flips with the face direction.
                final var corner = side == 1 ? i : 3 - i;
                final var xyz = new float[3];
                xyz[axis] = (float) plane;
                final var u = (axis + 1) % 3;
                final var v = (axis + 2) % 3;
                xyz[u] =
                    (float)
                        (double)
                            members.coord.invoke(
                                frame.shape,
                                axes[u],
                                cell[u] + (corner == 1 || corner == 2 ? 1 : 0));
                xyz[v] =
                    (float)
                        (double)
                            members.coord.invoke(
                                frame.shape, axes[v], cell[v] + (corner >= 2 ? 1 : 0));
                vertices.add(new Point(xyz[0], xyz[1], xyz[2]));
              }
              return null;
            });
    // Faces are iterated over the shape's grid rather than the shape itself, which is why cell
    // indices are turned into coordinates through coord.
    members.faces.invoke(members.grid.invoke(frame.shape), receiver);
    return vertices;
  }

  private void vertex(
      final Object consumer, final Object pose, final Point point, final int color) throws Throwable {
    var v =
        members.vertex.invoke(consumer, pose, (float) point.x, (float) point.y, (float) point.z);
    v = members.color.invoke(v, color);
    // end is bound only on releases that need each vertex finished explicitly.
    if (members.end != null) {
      members.end.invoke(v);
    }
  }

  private void fill(
      final List<Point> faces, final Object consumer, final Object pose, final int color) throws Throwable {
    for (final var point : faces) {
      vertex(consumer, pose, point, color);
    }
  }

  @SuppressWarnings("java:S117")
  private void position(final Frame frame) throws Throwable {
    final var axes = new Object[] {members.axisX.invoke(), members.axisY.invoke(), members.axisZ.invoke()};
    final var world = new double[] {frame.x, frame.y, frame.z};
    final var scaling = new float[3];
    for (var axis = 0; axis < 3; axis++) {
      final var minimum = (double) members.min.invoke(frame.shape, axes[axis]);
      final var maximum = (double) members.max.invoke(frame.shape, axes[axis]);
      if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || maximum <= minimum) {
        throw new IllegalArgumentException("Invalid selection bounds");
      }
      scaling[axis] = (float) (1.0 + 0.004 / (maximum - minimum));
      world[axis] += minimum * (1.0F - scaling[axis]) - 0.002;
    }
    members.translate.invoke(frame.stack, world[0], world[1], world[2]);
    members.scale.invoke(frame.stack, scaling[0], scaling[1], scaling[2]);
  }

  private void render(final Frame frame, final Style style) throws Throwable {
    // Faces are built only when the fill alpha byte is nonzero, so 0x00FF0000 draws an outline
    // only.
    final var filled = style.fillArgb >>> 24 != 0;
    final var faces = filled ? faces(frame) : List.<Point>of();
    final var edges = members.edges == null ? List.<Segment>of() : edges(frame.shape);
    // bufferedTypes picks a line type by stroke width; otherwise the no-depth-write line type is
    // used when the frame asks for it.
    final var lines =
        members.bufferedTypes != null
            ? members.bufferedTypes.stroke(style.width)
            : (frame.noDepthWrite ? members.noDepthWrite.invoke() : members.lines.invoke());
    // quads is null when there are no faces, which skips filling on both paths.
    final var quads = faces.isEmpty() ? null : members.bufferedTypes != null ? members.bufferedTypes.fill() : members.quads.invoke();
    // position changes the stack, so push here and pop in finally keep those transforms from
    // leaking into later drawing.
    members.push.invoke(frame.stack);
    try {
      position(frame);
      // Submit path: queues custom fill geometry whose callback gets the pose at args[0] and the
      // consumer at args[1], then submits the outline, and returns before the immediate path runs.
      if (members.submit != null) {
        if (quads != null) {
          final var geometry =
              callback(
                  members.custom,
                  3,
                  (proxy, method, args) -> {
                    fill(faces, args[1], args[0], style.fillArgb);
                    return null;
                  });
          members.custom.invoke(frame.target, frame.stack, quads, geometry);
        }
        members.submit.invoke(
            frame.target, frame.stack, frame.shape, lines, (int) style.outlineArgb, (float) style.width,
            frame.translucent);
        return;
      }
      var pose = members.last.invoke(frame.stack);
      if (members.matrix != null) {
        pose = members.matrix.invoke(pose);
      }
      if (quads != null) {
        fill(faces, members.buffer.invoke(frame.target, quads), pose, style.fillArgb);
        members.flush.invoke(frame.target, quads);
      }
      // With bufferedTypes, the collected edges are drawn as two vertices per segment; otherwise
      // the outline handle draws the whole shape at offset 0, since position has already moved the
      // stack.
      if (members.bufferedTypes != null) {
        final var consumer = members.buffer.invoke(frame.target, lines);
        for (final var segment : edges) {
          vertex(consumer, pose, segment.start, style.outlineArgb);
          vertex(consumer, pose, segment.end, style.outlineArgb);
        }
        members.flush.invoke(frame.target, lines);
      } else {
        members.outline.invoke(
            frame.stack,
            members.buffer.invoke(frame.target, lines),
            frame.shape,
            0.0,
            0.0,
            0.0,
            (int) style.outlineArgb,
            (float) style.width);
        members.flush.invoke(frame.target, lines);
      }
    } finally {
      members.pop.invoke(frame.stack);
    }
  }
}

/*
 * The game members ModernSelection draws a block selection with, bound once per release, and the
 * hooked outline method together with the draw call SelectionPatch anchors on. Three layouts:
 * 1.20.1 hooks renderHitOutline and reads the level's render buffers, 1.21.4 hooks the camera form
 * of renderBlockOutline, and both draw through BufferedSelectionTypes; 1.21.11 hooks
 * renderBlockOutline over the level render state and draws the outline with the game's shape
 * renderer. A handle a layout does not use stays null, and that nullness is what ModernSelection
 * branches on. A release without a layout is refused.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.Map;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MemberBindings.Kind;

final class SelectionBindings {
  private static final String R = "net/minecraft/client/renderer/";
  private static final String LEVEL = R + "LevelRenderer";
  private static final String BUFFERS = R + "MultiBufferSource";
  private static final String V = "com/mojang/blaze3d/vertex/";
  private static final String STACK = "L" + V + "PoseStack;";
  private static final String CONSUMER = "L" + V + "VertexConsumer;";
  private static final String SHAPES = "net/minecraft/world/phys/shapes/";
  private static final String SHAPE = SHAPES + "VoxelShape";
  private static final String AXIS = "net/minecraft/core/Direction$Axis";
  private static final String DIRECTION = "net/minecraft/core/Direction";
  private static final String POS = "Lnet/minecraft/core/BlockPos;";
  private static final String ENTITY = "Lnet/minecraft/world/entity/Entity;";
  private static final String STATE = "Lnet/minecraft/world/level/block/state/BlockState;";
  private static final String VEC3 = "net/minecraft/world/phys/Vec3";
  private static final String OUTLINE = R + "state/BlockOutlineRenderState";

  /** Hooked outline method per release. */
  private static final Map<String, String> HOOKS = Map.of(
      "1.20.1", LEVEL + "#renderHitOutline(" + STACK + CONSUMER + ENTITY + "DDD" + POS + STATE + ")V",
      "1.21.4", LEVEL + "#renderBlockOutline(Lnet/minecraft/client/Camera;L" + BUFFERS
          + "$BufferSource;" + STACK + "Z)V",
      "1.21.11", LEVEL + "#renderBlockOutline(L" + BUFFERS + "$BufferSource;" + STACK + "ZL" + R
          + "state/LevelRenderState;)V");

  /** The draw call inside each hooked method: static in the first shape, the pass method after. */
  private static final Map<String, String> DRAWS = Map.of(
      HOOKS.get("1.20.1"), LEVEL + "#renderShape(" + STACK + CONSUMER + "L" + SHAPE + ";DDDFFFF)V",
      HOOKS.get("1.21.4"), LEVEL + "#renderHitOutline(" + STACK + CONSUMER + ENTITY + "DDD" + POS
          + STATE + "I)V",
      HOOKS.get("1.21.11"), LEVEL + "#renderHitOutline(" + STACK + CONSUMER + "DDDL" + OUTLINE
          + ";IF)V");

  /** SharedConstants.DEBUG_SHAPES where the game outlines its debug shapes itself. */
  final MethodHandle debug;
  final MethodHandle empty;
  /** BlockState.getShape with the level, position and collision context (1.20.1, 1.21.4). */
  final MethodHandle select, world, context;
  /** Camera.getEntity and the camera or camera-state position. */
  final MethodHandle entity, eye;
  /** The level's render buffers and their buffer source; 1.20.1 only. */
  final MethodHandle buffers, renderBuffers;
  /** Accessors of the outline render state and the level render state's camera (1.21.11). */
  final MethodHandle shape, pos, camera, translucent;
  /**
   * The collector layout's handles (game renderer, improved transparency, its line type, queued
   * submit and custom geometry); no release here has that layout, so they stay null.
   */
  final MethodHandle gameRenderer, improvedTransparency, noDepthWrite, submit, custom;
  final MethodHandle blockX, blockY, blockZ, eyeX, eyeY, eyeZ;
  final MethodHandle axisX, axisY, axisZ, west, east, down, up, north, south;
  final MethodHandle min, max, coord, grid, faces, edges;
  final MethodHandle push, pop, translate, scale, last, matrix;
  final MethodHandle vertex, color, end, buffer, flush;
  /** The game's own line and quad types and its shape outline; 1.21.11 only. */
  final MethodHandle lines, quads, outline;
  final BufferedSelectionTypes bufferedTypes;

  SelectionBindings(MemberBindings b, String release) {
    if (!HOOKS.containsKey(release)) throw new IllegalArgumentException("unsupported release " + release);
    var first = release.equals("1.20.1");
    var camera = release.equals("1.21.4");
    var state = release.equals("1.21.11");
    var buffered = first || camera;
    var type = (state ? R + "rendertype/" : R) + "RenderType";
    debug = state ? b.bind("net/minecraft/SharedConstants#DEBUG_SHAPES", Kind.GET_STATIC) : null;
    empty = b.bind(SHAPE + "#isEmpty()Z", Kind.VIRTUAL);
    select = buffered
        ? b.bind("net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase#getShape("
            + "Lnet/minecraft/world/level/BlockGetter;" + POS + "L" + SHAPES + "CollisionContext;)L"
            + SHAPE + ";", Kind.VIRTUAL)
        : null;
    world = buffered ? b.bind(LEVEL + "#level", Kind.GET) : null;
    context = buffered
        ? b.bind(SHAPES + "CollisionContext#of(" + ENTITY + ")L" + SHAPES + "CollisionContext;", Kind.STATIC)
        : null;
    entity = camera ? b.bind("net/minecraft/client/Camera#getEntity()" + ENTITY, Kind.VIRTUAL) : null;
    eye = camera ? b.bind("net/minecraft/client/Camera#getPosition()L" + VEC3 + ";", Kind.VIRTUAL)
        : state ? b.bind(R + "state/CameraRenderState#pos", Kind.GET) : null;
    renderBuffers = first ? b.bind(LEVEL + "#renderBuffers", Kind.GET) : null;
    buffers = first
        ? b.bind(R + "RenderBuffers#bufferSource()L" + BUFFERS + "$BufferSource;", Kind.VIRTUAL)
        : null;
    shape = state ? b.bind(OUTLINE + "#shape()L" + SHAPE + ";", Kind.VIRTUAL) : null;
    pos = state ? b.bind(OUTLINE + "#pos()" + POS, Kind.VIRTUAL) : null;
    translucent = state ? b.bind(OUTLINE + "#isTranslucent()Z", Kind.VIRTUAL) : null;
    this.camera = state ? b.bind(R + "state/LevelRenderState#cameraRenderState", Kind.GET) : null;
    gameRenderer = improvedTransparency = noDepthWrite = submit = custom = null;
    blockX = b.bind("net/minecraft/core/Vec3i#getX()I", Kind.VIRTUAL);
    blockY = b.bind("net/minecraft/core/Vec3i#getY()I", Kind.VIRTUAL);
    blockZ = b.bind("net/minecraft/core/Vec3i#getZ()I", Kind.VIRTUAL);
    // The first shape gets the camera position as arguments, so it reads no vector.
    eyeX = first ? null : b.bind(VEC3 + "#x", Kind.GET);
    eyeY = first ? null : b.bind(VEC3 + "#y", Kind.GET);
    eyeZ = first ? null : b.bind(VEC3 + "#z", Kind.GET);
    axisX = b.bind(AXIS + "#X", Kind.GET_STATIC);
    axisY = b.bind(AXIS + "#Y", Kind.GET_STATIC);
    axisZ = b.bind(AXIS + "#Z", Kind.GET_STATIC);
    west = b.bind(DIRECTION + "#WEST", Kind.GET_STATIC);
    east = b.bind(DIRECTION + "#EAST", Kind.GET_STATIC);
    down = b.bind(DIRECTION + "#DOWN", Kind.GET_STATIC);
    up = b.bind(DIRECTION + "#UP", Kind.GET_STATIC);
    north = b.bind(DIRECTION + "#NORTH", Kind.GET_STATIC);
    south = b.bind(DIRECTION + "#SOUTH", Kind.GET_STATIC);
    min = b.bind(SHAPE + "#min(L" + AXIS + ";)D", Kind.VIRTUAL);
    max = b.bind(SHAPE + "#max(L" + AXIS + ";)D", Kind.VIRTUAL);
    coord = b.bind(SHAPE + "#get(L" + AXIS + ";I)D", Kind.VIRTUAL);
    grid = b.bind(SHAPE + "#shape", Kind.GET);
    faces = b.bind(SHAPES + "DiscreteVoxelShape#forAllFaces(L" + SHAPES
        + "DiscreteVoxelShape$IntFaceConsumer;)V", Kind.VIRTUAL);
    // Edges are collected only where the outline is drawn vertex by vertex.
    edges = buffered
        ? b.bind(SHAPE + "#forAllEdges(L" + SHAPES + "Shapes$DoubleLineConsumer;)V", Kind.VIRTUAL)
        : null;
    push = b.bind(V + "PoseStack#pushPose()V", Kind.VIRTUAL);
    pop = b.bind(V + "PoseStack#popPose()V", Kind.VIRTUAL);
    translate = b.bind(V + "PoseStack#translate(DDD)V", Kind.VIRTUAL);
    scale = b.bind(V + "PoseStack#scale(FFF)V", Kind.VIRTUAL);
    last = b.bind(V + "PoseStack#last()L" + V + "PoseStack$Pose;", Kind.VIRTUAL);
    // 1.20.1 writes vertices against the pose matrix, ends each one and names colour color(int);
    // later releases take the pose itself and need no end call.
    matrix = first ? b.bind(V + "PoseStack$Pose#pose()Lorg/joml/Matrix4f;", Kind.VIRTUAL) : null;
    vertex = first
        ? b.bind(V + "VertexConsumer#vertex(Lorg/joml/Matrix4f;FFF)" + CONSUMER, Kind.VIRTUAL)
        : b.bind(V + "VertexConsumer#addVertex(L" + V + "PoseStack$Pose;FFF)" + CONSUMER, Kind.VIRTUAL);
    color = b.bind(V + "VertexConsumer#" + (first ? "color" : "setColor") + "(I)" + CONSUMER, Kind.VIRTUAL);
    end = first ? b.bind(V + "VertexConsumer#endVertex()V", Kind.VIRTUAL) : null;
    buffer = b.bind(BUFFERS + "#getBuffer(L" + type + ";)" + CONSUMER, Kind.VIRTUAL);
    flush = b.bind(BUFFERS + "$BufferSource#endBatch(L" + type + ";)V", Kind.VIRTUAL);
    var types = R + "rendertype/RenderTypes";
    lines = state ? b.bind(types + "#lines()L" + type + ";", Kind.STATIC) : null;
    quads = state ? b.bind(types + "#debugQuads()L" + type + ";", Kind.STATIC) : null;
    outline = state
        ? b.bind(R + "ShapeRenderer#renderShape(" + STACK + CONSUMER + "L" + SHAPE + ";DDDIF)V", Kind.STATIC)
        : null;
    bufferedTypes = buffered ? new BufferedSelectionTypes(b) : null;
  }

  /** The outline method hooked on the release. */
  static String method(String release) {
    var symbol = HOOKS.get(release);
    if (symbol == null) throw new IllegalArgumentException("unsupported release " + release);
    return symbol;
  }

  /** The draw call SelectionPatch finds in the hooked method named by symbol. */
  static String drawMethod(String symbol) {
    var draw = DRAWS.get(symbol);
    if (draw == null) throw new IllegalArgumentException("no selection draw for " + symbol);
    return draw;
  }
}

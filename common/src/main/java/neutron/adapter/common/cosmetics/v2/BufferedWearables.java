/*
 * Draws textured quad meshes through the game's vertex pipeline, each optionally attached to a
 * head, body or arm bone of a humanoid model. The constructor resolves every needed method and
 * field once through Symbols. draw then walks the meshes, places each on its bone, picks a render
 * type from its translucency and writes its vertices.
 */
package neutron.adapter.common.cosmetics.v2;

import java.lang.invoke.MethodHandle;
import java.util.EnumMap;
import java.util.List;

final class BufferedWearables {
  private final MethodHandle parent, root, visible, transform, push, pop, last, cutout, translucent, buffer;
  private final MethodHandle position, color, uv, overlay, light, normal;
  /**
   * Holds a bone getter for each anchor. The switch below has no default, so a new Anchor constant
   * won't compile until it is given a field name.
   */
  private final EnumMap<WearableMesh.Anchor, MethodHandle> parts = new EnumMap<>(WearableMesh.Anchor.class);
  private final int noOverlay;

  BufferedWearables(Symbols symbols) throws Throwable {
    parent = symbols.method(Symbols.LAYER + "#getParentModel()" + Symbols.ref(Symbols.MODEL + "EntityModel"));
    root = symbols.method(Symbols.MODEL + "Model#root()" + Symbols.ref(Symbols.PART));
    for (var anchor : WearableMesh.Anchor.values()) {
      String field = switch (anchor) {
        case HEAD -> "head";
        case BODY -> "body";
        case RIGHT_ARM -> "rightArm";
        case LEFT_ARM -> "leftArm";
      };
      parts.put(anchor, symbols.field(Symbols.MODEL + "HumanoidModel#" + field));
    }
    visible = symbols.field(Symbols.PART + "#visible");
    transform = symbols.method(Symbols.PART + "#translateAndRotate(" +
      Symbols.ref(Symbols.STACK) + ")V");
    push = symbols.method(Symbols.STACK + "#pushPose()V");
    pop = symbols.method(Symbols.STACK + "#popPose()V");
    last = symbols.method(Symbols.STACK + "#last()" + Symbols.ref(Symbols.STACK + "$Pose"));
    var texture = "(" + Symbols.ref(Symbols.TEXTURE) + ")" + Symbols.ref(Symbols.TYPE);
    cutout = symbols.method(Symbols.TYPE + "#entityCutoutNoCull" + texture);
    translucent = symbols.method(Symbols.TYPE + "#entityTranslucent" + texture);
    buffer = symbols.method(Symbols.BUFFER + "#getBuffer(" + Symbols.ref(Symbols.TYPE) + ")" +
      Symbols.ref(Symbols.CONSUMER));
    String posed = "(" + Symbols.ref(Symbols.STACK + "$Pose") + "FFF)" + Symbols.ref(Symbols.CONSUMER);
    position = symbols.method(Symbols.CONSUMER + "#addVertex" + posed);
    normal = symbols.method(Symbols.CONSUMER + "#setNormal" + posed);
    color = symbols.method(Symbols.CONSUMER + "#setColor(I)" + Symbols.ref(Symbols.CONSUMER));
    uv = symbols.method(Symbols.CONSUMER + "#setUv(FF)" + Symbols.ref(Symbols.CONSUMER));
    light = symbols.method(Symbols.CONSUMER + "#setLight(I)" + Symbols.ref(Symbols.CONSUMER));
    overlay = symbols.method(Symbols.CONSUMER + "#setOverlay(I)" + Symbols.ref(Symbols.CONSUMER));
    // The getter of a static field takes no arguments, so this reads the constant once.
    noOverlay = (int) symbols.field("net/minecraft/client/renderer/texture/OverlayTexture#NO_OVERLAY").invoke();
  }

  boolean draw(Object source, Object stack, Object buffers, int packedLight, List<WearableMesh> meshes) throws Throwable {
    // A null source means there is no parent model, so bones, visibility checks and transforms are
    // skipped and meshes use the stack's current pose. With a source, a missing or hidden root
    // hides every mesh and the call returns false.
    Object model = source == null ? null : parent.invoke(source);
    Object skeleton = source == null ? null : root.invoke(model);
    if (source != null && (skeleton == null || !(boolean) visible.invoke(skeleton))) return false;
    boolean drew = false;
    for (WearableMesh mesh : meshes) {
      Object part = model == null ? null : parts.get(mesh.anchor()).invoke(model);
      // Skips empty meshes, and also meshes whose bone is missing or hidden.
      if (mesh.quads().isEmpty() || source != null && (part == null || !(boolean) visible.invoke(part))) continue;
      Object type = (mesh.translucent() ? translucent : cutout).invoke((Object) mesh.texture());
      Object target = buffer.invoke(buffers, type);
      // Push and pop are paired in try/finally, so the caller's pose stack stays balanced even if
      // writing vertices throws.
      push.invoke(stack);
      try {
        if (part != null) {
          // The root is applied first, then the bone, so the bone's transform sits on top of the
          // root's.
          transform.invoke(skeleton, stack);
          transform.invoke(part, stack);
        }
        Object pose = last.invoke(stack);
        for (var vertex : mesh.quads()) vertex(target, pose, packedLight, vertex);
        drew = true;
      } finally {
        pop.invoke(stack);
      }
    }
    // True only if at least one mesh wrote vertices.
    return drew;
  }

  private void vertex(Object target, Object pose, int packedLight, WearableMesh.Vertex v) throws Throwable {
    // Coordinates are divided by 16, so x = 8 becomes 0.5. Each setter returns the consumer used
    // by the next call, and the normal is written last.
    target = position.invoke(target, pose, (float) (v.x() / 16f), (float) (v.y() / 16f), (float) (v.z() / 16f));
    target = color.invoke(target, (int) v.argb());
    target = uv.invoke(target, (float) v.u(), (float) v.v());
    target = overlay.invoke(target, noOverlay);
    target = light.invoke(target, packedLight);
    normal.invoke(target, pose, (float) v.nx(), (float) v.ny(), (float) v.nz());
  }
}

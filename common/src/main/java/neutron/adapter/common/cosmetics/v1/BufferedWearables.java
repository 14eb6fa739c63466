/*
 * Draws wearable geometry on 1.20.1 through the game's buffered vertex consumers. As the
 * PlayerLayers callback it asks a Sampler for the player's meshes, telling it whether wings may be
 * worn (not with an elytra in the chest slot), and draws them; capes and held shields come in as
 * single meshes through drawCape and drawShield. Each mesh is split into runs by
 * WearableMesh.capture, placed on the head, body or arm bone of the layer's humanoid model, given
 * a cutout or translucent entity render type and written vertex by vertex in the 1.20.1 form
 * (matrix position, colour, uv, overlay, light, normal, endVertex). Every game member is bound
 * once from the Binding table.
 */
package neutron.adapter.common.cosmetics.v1;

import java.lang.invoke.MethodHandle;
import java.util.EnumMap;
import java.util.List;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.cosmetics.capes.CapeEntry;
import neutron.adapter.common.cosmetics.v2.WearableMesh;
import neutron.spi.port.CosmeticGeometry;

public final class BufferedWearables implements PlayerLayers.Wearables {
  private static final String HUMANOID = "net/minecraft/client/model/HumanoidModel#";
  private static final String PART = "net/minecraft/client/model/geom/ModelPart#";
  private static final String STACK = "com/mojang/blaze3d/vertex/PoseStack";
  private static final String CONSUMER = "com/mojang/blaze3d/vertex/VertexConsumer";
  private static final String TYPE = "net/minecraft/client/renderer/RenderType";
  private static final String ITEM = "net/minecraft/world/item/ItemStack";

  /**
   * The game members drawing needs, besides the layer's parent model getter, which is
   * Symbols.MODEL. The four bone constants share their names with WearableMesh.Anchor.
   */
  enum Binding {
    HEAD(HUMANOID + "head", MemberBindings.Kind.GET),
    BODY(HUMANOID + "body", MemberBindings.Kind.GET),
    LEFT_ARM(HUMANOID + "leftArm", MemberBindings.Kind.GET),
    RIGHT_ARM(HUMANOID + "rightArm", MemberBindings.Kind.GET),
    VISIBLE(PART + "visible", MemberBindings.Kind.GET),
    TRANSFORM(PART + "translateAndRotate(" + ref(STACK) + ")V", MemberBindings.Kind.VIRTUAL),
    PUSH(STACK + "#pushPose()V", MemberBindings.Kind.VIRTUAL),
    POP(STACK + "#popPose()V", MemberBindings.Kind.VIRTUAL),
    LAST(STACK + "#last()" + ref(STACK + "$Pose"), MemberBindings.Kind.VIRTUAL),
    MATRIX(STACK + "$Pose#pose()Lorg/joml/Matrix4f;", MemberBindings.Kind.VIRTUAL),
    NORMALS(STACK + "$Pose#normal()Lorg/joml/Matrix3f;", MemberBindings.Kind.VIRTUAL),
    CUTOUT(TYPE + "#entityCutoutNoCull(Lnet/minecraft/resources/ResourceLocation;)" + ref(TYPE),
      MemberBindings.Kind.STATIC),
    TRANSLUCENT(TYPE + "#entityTranslucent(Lnet/minecraft/resources/ResourceLocation;)" + ref(TYPE),
      MemberBindings.Kind.STATIC),
    BUFFER("net/minecraft/client/renderer/MultiBufferSource#getBuffer(" + ref(TYPE) + ")" + ref(CONSUMER),
      MemberBindings.Kind.VIRTUAL),
    VERTEX(CONSUMER + "#vertex(Lorg/joml/Matrix4f;FFF)" + ref(CONSUMER), MemberBindings.Kind.VIRTUAL),
    COLOR(CONSUMER + "#color(IIII)" + ref(CONSUMER), MemberBindings.Kind.VIRTUAL),
    UV(CONSUMER + "#uv(FF)" + ref(CONSUMER), MemberBindings.Kind.VIRTUAL),
    OVERLAY(CONSUMER + "#overlayCoords(I)" + ref(CONSUMER), MemberBindings.Kind.VIRTUAL),
    LIGHT(CONSUMER + "#uv2(I)" + ref(CONSUMER), MemberBindings.Kind.VIRTUAL),
    NORMAL(CONSUMER + "#normal(Lorg/joml/Matrix3f;FFF)" + ref(CONSUMER), MemberBindings.Kind.VIRTUAL),
    END(CONSUMER + "#endVertex()V", MemberBindings.Kind.VIRTUAL),
    NO_OVERLAY("net/minecraft/client/renderer/texture/OverlayTexture#NO_OVERLAY", MemberBindings.Kind.GET_STATIC),
    CHEST("net/minecraft/world/entity/EquipmentSlot#CHEST", MemberBindings.Kind.GET_STATIC),
    EQUIPPED("net/minecraft/world/entity/LivingEntity#getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)"
      + ref(ITEM), MemberBindings.Kind.VIRTUAL),
    IS(ITEM + "#is(Lnet/minecraft/world/item/Item;)Z", MemberBindings.Kind.VIRTUAL),
    ELYTRA("net/minecraft/world/item/Items#ELYTRA", MemberBindings.Kind.GET_STATIC);

    final String id;
    final MemberBindings.Kind kind;

    Binding(String id, MemberBindings.Kind kind) {
      this.id = id;
      this.kind = kind;
    }
  }

  /** Gives the meshes to draw on a player this frame. */
  @FunctionalInterface
  public interface Sampler {
    List<Mesh> sample(Object actor, float partial, float age, boolean wings);
  }

  /** One geometry with its texture, the white texture for untextured runs and its blending. */
  public record Mesh(CosmeticGeometry geometry, Object texture, Object white, boolean translucent) {}

  private final EnumMap<Binding, MethodHandle> handles = new EnumMap<>(Binding.class);
  private final MethodHandle parent;
  private final Sampler sampler;
  private final int noOverlay;
  private final Object chest;
  private final Object elytra;

  public BufferedWearables(MemberBindings bindings, Sampler sampler) throws Throwable {
    this.sampler = sampler;
    parent = bindings.bind(Symbols.MODEL, MemberBindings.Kind.VIRTUAL);
    for (Binding binding : Binding.values()) handles.put(binding, bindings.bind(binding.id, binding.kind));
    // Static values are read once, so the elytra can be compared by identity in is.
    noOverlay = (int) handles.get(Binding.NO_OVERLAY).invoke();
    chest = handles.get(Binding.CHEST).invoke();
    elytra = handles.get(Binding.ELYTRA).invoke();
  }

  private static String ref(String type) {
    return "L" + type + ";";
  }

  @Override
  public void draw(Object layer, Object stack, Object buffers, int packedLight, Object entity,
                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                   float netHeadYaw, float headPitch) {
    try {
      boolean wings = !(boolean) handle(Binding.IS).invoke(handle(Binding.EQUIPPED).invoke(entity, chest), elytra);
      draw(layer, stack, buffers, packedLight, sampler.sample(entity, partialTick, ageInTicks, wings));
    } catch (RuntimeException | Error failure) {
      throw failure;
    } catch (Throwable failure) {
      throw new IllegalStateException(failure);
    }
  }

  /** Draws the cape on the body bone of the cape layer's model. */
  public boolean drawCape(CapeEntry.Invocation call, Mesh mesh) throws Throwable {
    return draw(call.layer(), call.pose(), call.destination(), call.light(), List.of(mesh));
  }

  /** layer is null in first person, where the mesh is drawn in the given pose unanchored. */
  public boolean drawShield(Object layer, Object pose, Object buffers, int light, Mesh mesh) throws Throwable {
    return draw(layer, pose, buffers, light, List.of(mesh));
  }

  /**
   * Without a layer there is no parent model, so runs are drawn in the current pose. With one, a
   * run whose bone is missing or hidden is skipped. Returns whether any run was written.
   */
  private boolean draw(Object layer, Object stack, Object buffers, int light, List<Mesh> meshes) throws Throwable {
    Object model = layer == null ? null : parent.invoke(layer);
    boolean drew = false;
    for (Mesh mesh : meshes) {
      for (WearableMesh run : WearableMesh.capture(mesh.geometry(), mesh.texture(), mesh.white(), mesh.translucent())) {
        Object bone = model == null ? null : handle(Binding.valueOf(run.anchor().name())).invoke(model);
        if (layer != null && (bone == null || !(boolean) handle(Binding.VISIBLE).invoke(bone))) continue;
        Object type = handle(run.translucent() ? Binding.TRANSLUCENT : Binding.CUTOUT).invoke(run.texture());
        Object target = handle(Binding.BUFFER).invoke(buffers, type);
        // The pop in finally keeps the caller's pose stack balanced even when writing throws.
        handle(Binding.PUSH).invoke(stack);
        try {
          if (bone != null) handle(Binding.TRANSFORM).invoke(bone, stack);
          Object pose = handle(Binding.LAST).invoke(stack);
          Object matrix = handle(Binding.MATRIX).invoke(pose);
          Object normals = handle(Binding.NORMALS).invoke(pose);
          for (WearableMesh.Vertex vertex : run.quads()) vertex(target, matrix, normals, light, vertex);
          drew = true;
        } finally {
          handle(Binding.POP).invoke(stack);
        }
      }
    }
    return drew;
  }

  /**
   * Positions are in model pixels and divided by 16, so x = 8 becomes 0.5; each call returns the
   * consumer the next one uses, and endVertex closes the vertex.
   */
  private void vertex(Object target, Object matrix, Object normals, int light, WearableMesh.Vertex v) throws Throwable {
    int argb = v.argb();
    target = handle(Binding.VERTEX).invoke(target, matrix, v.x() / 16f, v.y() / 16f, v.z() / 16f);
    target = handle(Binding.COLOR).invoke(target, argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    target = handle(Binding.UV).invoke(target, v.u(), v.v());
    target = handle(Binding.OVERLAY).invoke(target, noOverlay);
    target = handle(Binding.LIGHT).invoke(target, light);
    target = handle(Binding.NORMAL).invoke(target, normals, v.nx(), v.ny(), v.nz());
    handle(Binding.END).invoke(target);
  }

  private MethodHandle handle(Binding binding) {
    return handles.get(binding);
  }
}

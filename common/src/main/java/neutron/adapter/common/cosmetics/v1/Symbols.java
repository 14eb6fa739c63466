/*
 * Symbolic names of the game members used by PlayerLayers. A class is written as its internal
 * name, and a member as owner#name followed by a JVM descriptor. The NameResolver maps each one to
 * the name present at runtime.
 */
package neutron.adapter.common.cosmetics.v1;

final class Symbols {
  static final String RENDERER = "net/minecraft/client/renderer/entity/";
  static final String LIVING = RENDERER + "LivingEntityRenderer";
  static final String PLAYER = RENDERER + "player/PlayerRenderer";
  static final String LAYER = RENDERER + "layers/RenderLayer";
  static final String POSE = "Lcom/mojang/blaze3d/vertex/PoseStack;";
  static final String BUFFERS = "Lnet/minecraft/client/renderer/MultiBufferSource;";
  static final String ENTITY = "Lnet/minecraft/world/entity/Entity;";
  static final String INVISIBLE = "net/minecraft/world/entity/Entity#isInvisible()Z";
  static final String ENTRY = LIVING + "#render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";
  static final String ADD = LIVING + "#addLayer(Lnet/minecraft/client/renderer/entity/layers/RenderLayer;)Z";
  /**
   * A field symbol, so no descriptor follows the name.
   */
  static final String LAYERS = LIVING + "#layers";
  static final String CTOR = LAYER + "#<init>(Lnet/minecraft/client/renderer/entity/RenderLayerParent;)V";
  static final String MODEL = LAYER + "#getParentModel()Lnet/minecraft/client/model/EntityModel;";
  /**
   * The draw signature is a pose stack, buffers, packed light, the entity and six floats.
   */
  static final String DRAW = LAYER + "#render(" + POSE + BUFFERS + "ILnet/minecraft/world/entity/Entity;FFFFFF)V";

  private Symbols() {}
}

/*
 * Lists each game member the GUI renderer and texture store need, each as an internal-name
 * descriptor ("owner#name(args)return" for methods, "owner#name" for fields) with a MemberBindings
 * kind that tells how to bind it. GuiBindings binds every constant eagerly, so one descriptor that
 * cannot be resolved stops construction of the whole renderer. Method descriptors use JVM type
 * notation; for example, (IIII)V takes four ints and returns void. An added constant must match
 * the member's real signature exactly.
 */
package neutron.adapter.mc261.render;

import neutron.adapter.common.binding.MemberBindings.Kind;

/** Canonical 26.1 GUI members shared by the renderer and texture store. */
enum GuiMember {
  POSE(
      "net/minecraft/client/gui/GuiGraphicsExtractor#pose()Lorg/joml/Matrix3x2fStack;",
      Kind.VIRTUAL),
  CLIP("net/minecraft/client/gui/GuiGraphicsExtractor#enableScissor(IIII)V", Kind.VIRTUAL),
  UNCLIP("net/minecraft/client/gui/GuiGraphicsExtractor#disableScissor()V", Kind.VIRTUAL),
  FILL("net/minecraft/client/gui/GuiGraphicsExtractor#fill(IIIII)V", Kind.VIRTUAL),
  BLIT(
      "net/minecraft/client/gui/GuiGraphicsExtractor#blit("
          + "Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;"
          + "IIFFIIIIIII)V",
      Kind.VIRTUAL),
  /**
   * GET_STATIC members are field reads taking no arguments, invoked once by GuiBindings.
   */
  PIPELINE("net/minecraft/client/renderer/RenderPipelines#GUI_TEXTURED", Kind.GET_STATIC),
  MANAGER(
      "net/minecraft/client/Minecraft#getTextureManager()"
          + "Lnet/minecraft/client/renderer/texture/TextureManager;",
      Kind.VIRTUAL),
  /**
   * Constructors use the name <init>; GameTextures passes width, height and false.
   */
  IMAGE("com/mojang/blaze3d/platform/NativeImage#<init>(IIZ)V", Kind.CONSTRUCTOR),
  /**
   * The pixel setter is called once per pixel through the asType-adapted handle.
   */
  PIXEL("com/mojang/blaze3d/platform/NativeImage#setPixel(III)V", Kind.VIRTUAL),
  CLOSE_IMAGE("com/mojang/blaze3d/platform/NativeImage#close()V", Kind.VIRTUAL),
  TEXTURE(
      "net/minecraft/client/renderer/texture/DynamicTexture#<init>("
          + "Ljava/util/function/Supplier;Lcom/mojang/blaze3d/platform/NativeImage;)V",
      Kind.CONSTRUCTOR),
  CLOSE_TEXTURE(
      "net/minecraft/client/renderer/texture/DynamicTexture#close()V", Kind.VIRTUAL),
  SAMPLERS(
      "com/mojang/blaze3d/systems/RenderSystem#getSamplerCache()"
          + "Lcom/mojang/blaze3d/systems/SamplerCache;",
      Kind.STATIC),
  LINEAR("com/mojang/blaze3d/textures/FilterMode#LINEAR", Kind.GET_STATIC),
  CLAMP(
      "com/mojang/blaze3d/systems/SamplerCache#getClampToEdge("
          + "Lcom/mojang/blaze3d/textures/FilterMode;)"
          + "Lcom/mojang/blaze3d/textures/GpuSampler;",
      Kind.VIRTUAL),
  /**
   * SET binds a field setter, called as (texture, sampler).
   */
  SAMPLER(
      "net/minecraft/client/renderer/texture/AbstractTexture#sampler", Kind.SET),
  ID(
      "net/minecraft/resources/Identifier#"
          + "fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)"
          + "Lnet/minecraft/resources/Identifier;",
      Kind.STATIC),
  REGISTER(
      "net/minecraft/client/renderer/texture/TextureManager#register("
          + "Lnet/minecraft/resources/Identifier;"
          + "Lnet/minecraft/client/renderer/texture/AbstractTexture;)V",
      Kind.VIRTUAL),
  /**
   * Called only from the retirement callback, never directly by retire.
   */
  RELEASE(
      "net/minecraft/client/renderer/texture/TextureManager#release("
          + "Lnet/minecraft/resources/Identifier;)V",
      Kind.VIRTUAL),
  /**
   * FENCE and SCHEDULE both feed texture retirement and deferred shapes.
   */
  FENCE("com/mojang/blaze3d/systems/RenderSystem#queueFencedTask(Ljava/lang/Runnable;)V",
      Kind.STATIC),
  SCHEDULE(
      "net/minecraft/util/thread/BlockableEventLoop#schedule(Ljava/lang/Runnable;)V",
      Kind.VIRTUAL);

  final String id;
  final Kind kind;

  GuiMember(String id, Kind kind) {
    this.id = id;
    this.kind = kind;
  }
}

/*
 * Names each game member the GUI renderer binds: an owner#name string with a JVM descriptor for
 * methods and constructors, or a bare field name for fields, plus the binding kind. GuiBindings
 * binds every constant once through symbol, so adding a constant adds a binding that must exist in
 * every supported release.
 */
package neutron.adapter.mc262.render;

import neutron.adapter.common.binding.MemberBindings;

enum GuiMember {
    /**
     * POSE, FILL, BLIT, CLIP, UNCLIP and PIPELINE feed ExtractorDraw.Bindings.
     */
    POSE("net/minecraft/client/gui/GuiGraphicsExtractor#pose()Lorg/joml/Matrix3x2fStack;",
            MemberBindings.Kind.VIRTUAL),
    CLIP("net/minecraft/client/gui/GuiGraphicsExtractor#enableScissor(IIII)V", MemberBindings.Kind.VIRTUAL),
    UNCLIP("net/minecraft/client/gui/GuiGraphicsExtractor#disableScissor()V", MemberBindings.Kind.VIRTUAL),
    FILL("net/minecraft/client/gui/GuiGraphicsExtractor#fill(IIIII)V", MemberBindings.Kind.VIRTUAL),
    BLIT("net/minecraft/client/gui/GuiGraphicsExtractor#blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;"
            + "Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V", MemberBindings.Kind.VIRTUAL),
    /**
     * Field symbols carry no descriptor; GET_STATIC reads the field and SET writes it.
     */
    PIPELINE("net/minecraft/client/renderer/RenderPipelines#GUI_TEXTURED", MemberBindings.Kind.GET_STATIC),
    MANAGER("net/minecraft/client/Minecraft#getTextureManager()"
            + "Lnet/minecraft/client/renderer/texture/TextureManager;",
            MemberBindings.Kind.VIRTUAL),
    /**
     * GameTextures passes width, height and false to this constructor.
     */
    IMAGE("com/mojang/blaze3d/platform/NativeImage#<init>(IIZ)V", MemberBindings.Kind.CONSTRUCTOR),
    PIXEL("com/mojang/blaze3d/platform/NativeImage#setPixel(III)V", MemberBindings.Kind.VIRTUAL),
    CLOSE_IMAGE("com/mojang/blaze3d/platform/NativeImage#close()V", MemberBindings.Kind.VIRTUAL),
    TEXTURE("net/minecraft/client/renderer/texture/DynamicTexture#<init>(Ljava/util/function/Supplier;"
            + "Lcom/mojang/blaze3d/platform/NativeImage;)V", MemberBindings.Kind.CONSTRUCTOR),
    CLOSE_TEXTURE("net/minecraft/client/renderer/texture/DynamicTexture#close()V",
            MemberBindings.Kind.VIRTUAL),
    /**
     * SAMPLERS, LINEAR and CLAMP are combined once to build the shared sampler.
     */
    SAMPLERS("com/mojang/blaze3d/systems/RenderSystem#getSamplerCache()"
            + "Lcom/mojang/blaze3d/systems/SamplerCache;", MemberBindings.Kind.STATIC),
    LINEAR("com/mojang/blaze3d/textures/FilterMode#LINEAR", MemberBindings.Kind.GET_STATIC),
    CLAMP("com/mojang/blaze3d/systems/SamplerCache#getClampToEdge("
            + "Lcom/mojang/blaze3d/textures/FilterMode;)Lcom/mojang/blaze3d/textures/GpuSampler;",
            MemberBindings.Kind.VIRTUAL),
    /**
     * Bound as a setter taking the texture and the new sampler.
     */
    SAMPLER("net/minecraft/client/renderer/texture/AbstractTexture#sampler",
            MemberBindings.Kind.SET),
    ID("net/minecraft/resources/Identifier#fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)"
            + "Lnet/minecraft/resources/Identifier;", MemberBindings.Kind.STATIC),
    REGISTER("net/minecraft/client/renderer/texture/TextureManager#register(Lnet/minecraft/resources/Identifier;"
            + "Lnet/minecraft/client/renderer/texture/AbstractTexture;)V", MemberBindings.Kind.VIRTUAL),
    RELEASE(
            "net/minecraft/client/renderer/texture/TextureManager#release(Lnet/minecraft/resources/Identifier;)V",
            MemberBindings.Kind.VIRTUAL
    ),
    /**
     * FENCE and SCHEDULE are given to both the texture retirements and DeferredShapes.
     */
    FENCE(
            "com/mojang/blaze3d/systems/RenderSystem#queueFencedTask(Ljava/lang/Runnable;)V",
            MemberBindings.Kind.STATIC
    ),
    SCHEDULE("net/minecraft/util/thread/BlockableEventLoop#schedule(Ljava/lang/Runnable;)V",
            MemberBindings.Kind.VIRTUAL);

    /**
     * The symbol used by every release except 26.3.
     */
    private final String id;
    final MemberBindings.Kind kind;

    // Release 26.3 moves the pipeline and texture types into the renderpearl package.
    String symbol(String release) {
        // Any other release string, null included, gets id unchanged.
        if (!"26.3".equals(release)) {
            return id;
        }
        return switch (this) {
            // String.replace changes every occurrence, so BLIT's parameter type changes, as do
            // LINEAR's owner and CLAMP's parameter and return types; CLAMP's SamplerCache owner
            // stays.
            case BLIT -> id.replace("blaze3d/pipeline/", "renderpearl/api/pipeline/");
            case LINEAR, CLAMP ->
                    id.replace("blaze3d/textures/", "renderpearl/api/textures/");
            default -> id;
        };
    }

    GuiMember(String id, MemberBindings.Kind kind) {
        this.id = id;
        this.kind = kind;
    }
}

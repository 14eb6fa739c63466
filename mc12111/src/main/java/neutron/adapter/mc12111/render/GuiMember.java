/*
 * Lists every game member this package invokes, each as an owner#name(descriptor) symbol in JVM
 * internal form plus the way MemberBindings should bind it. GuiBindings binds all constants
 * eagerly, so a single unresolved symbol makes its constructor fail. As the callers use them,
 * VIRTUAL members take the receiver as their first argument, STATIC and CONSTRUCTOR members take
 * only the descriptor's parameters, and GET_STATIC reads a field with no arguments.
 */
package neutron.adapter.mc12111.render;

import neutron.adapter.common.binding.MemberBindings;

enum GuiMember {
    MANAGER("net/minecraft/client/Minecraft#getTextureManager()Lnet/minecraft/client/renderer/texture/TextureManager;",MemberBindings.Kind.VIRTUAL),
    POSE("net/minecraft/client/gui/GuiGraphics#pose()Lorg/joml/Matrix3x2fStack;",MemberBindings.Kind.VIRTUAL),
    CLIP("net/minecraft/client/gui/GuiGraphics#enableScissor(IIII)V",MemberBindings.Kind.VIRTUAL),
    UNCLIP("net/minecraft/client/gui/GuiGraphics#disableScissor()V",MemberBindings.Kind.VIRTUAL),
    FILL("net/minecraft/client/gui/GuiGraphics#fill(IIIII)V",MemberBindings.Kind.VIRTUAL),
    BLIT("net/minecraft/client/gui/GuiGraphics#blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V",MemberBindings.Kind.VIRTUAL),
    STRATUM("net/minecraft/client/gui/GuiGraphics#nextStratum()V",MemberBindings.Kind.VIRTUAL),
    GUI_TEXTURE("net/minecraft/client/renderer/RenderPipelines#GUI_TEXTURED",MemberBindings.Kind.GET_STATIC),
    /**
     * FENCE queues a Runnable; the renderer hands it to DeferredShapes and nests it twice to
     * retire textures.
     */
    FENCE("com/mojang/blaze3d/systems/RenderSystem#queueFencedTask(Ljava/lang/Runnable;)V",MemberBindings.Kind.STATIC),
    ID("net/minecraft/resources/Identifier#fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/resources/Identifier;",MemberBindings.Kind.STATIC),
    IMAGE("com/mojang/blaze3d/platform/NativeImage#<init>(IIZ)V",MemberBindings.Kind.CONSTRUCTOR),
    /**
     * PIXEL is also bound separately with an exact (Object, int, int, int) type for uploads.
     */
    PIXEL("com/mojang/blaze3d/platform/NativeImage#setPixel(III)V",MemberBindings.Kind.VIRTUAL),
    CLOSE_IMAGE("com/mojang/blaze3d/platform/NativeImage#close()V",MemberBindings.Kind.VIRTUAL),
    TEXTURE("net/minecraft/client/renderer/texture/DynamicTexture#<init>(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/platform/NativeImage;)V",MemberBindings.Kind.CONSTRUCTOR),
    CLOSE_TEXTURE("net/minecraft/client/renderer/texture/DynamicTexture#close()V",MemberBindings.Kind.VIRTUAL),
    REGISTER("net/minecraft/client/renderer/texture/TextureManager#register(Lnet/minecraft/resources/Identifier;Lnet/minecraft/client/renderer/texture/AbstractTexture;)V",MemberBindings.Kind.VIRTUAL),
    RELEASE("net/minecraft/client/renderer/texture/TextureManager#release(Lnet/minecraft/resources/Identifier;)V",MemberBindings.Kind.VIRTUAL);
    final String symbol; final MemberBindings.Kind kind;
    GuiMember(String s,MemberBindings.Kind k){symbol=s;kind=k;}
}

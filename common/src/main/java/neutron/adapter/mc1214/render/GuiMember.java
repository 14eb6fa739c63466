/*
 * Lists every host member the GUI code binds, each as a symbol string plus a binding kind.
 * GuiBindings binds all of them eagerly when constructed, so one unresolvable entry makes that
 * constructor throw. Calls through GuiBindings.call pass an Object array laid out as the
 * descriptor: a VIRTUAL member takes its receiver first, as POSE and FILL do with the GuiGraphics
 * object, and a STATIC member takes only its listed parameters, as CLIP does.
 */
package neutron.adapter.mc1214.render;

import neutron.adapter.common.binding.MemberBindings;

enum GuiMember {
    MANAGER("net/minecraft/client/Minecraft#getTextureManager()Lnet/minecraft/client/renderer/texture/TextureManager;",
            MemberBindings.Kind.VIRTUAL),
    /**
     * POSE, LAST_POSE and POSE_MATRIX chain by return type, from GuiGraphics to the stack's top
     * pose to its Matrix4f; GuiBindings.callerMatrix follows exactly this path.
     */
    POSE("net/minecraft/client/gui/GuiGraphics#pose()Lcom/mojang/blaze3d/vertex/PoseStack;", MemberBindings.Kind.VIRTUAL),
    LAST_POSE("com/mojang/blaze3d/vertex/PoseStack#last()Lcom/mojang/blaze3d/vertex/PoseStack$Pose;",
            MemberBindings.Kind.VIRTUAL),
    POSE_MATRIX("com/mojang/blaze3d/vertex/PoseStack$Pose#pose()Lorg/joml/Matrix4f;", MemberBindings.Kind.VIRTUAL),
    /**
     * GuiDraw passes CLIP's four ints as left, bottom, width and height in bottom-origin pixels,
     * and calls UNCLIP only when the host had no scissor active.
     */
    CLIP("com/mojang/blaze3d/systems/RenderSystem#enableScissor(IIII)V", MemberBindings.Kind.STATIC),
    UNCLIP("com/mojang/blaze3d/systems/RenderSystem#disableScissor()V", MemberBindings.Kind.STATIC),
    /**
     * FILL takes int corners, so GuiDraw passes the unit square 0, 0, 1, 1 and lets the pushed
     * matrix scale it to any fractional size.
     */
    FILL("net/minecraft/client/gui/GuiGraphics#fill(IIIII)V", MemberBindings.Kind.VIRTUAL),
    /**
     * GuiDraw uses this as the default render-type function when blit receives a raw id instead of
     * a Texture.
     */
    GUI_TEXTURED("net/minecraft/client/renderer/RenderType#guiTextured(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;",
            MemberBindings.Kind.STATIC),
    /**
     * Takes a render-type function, an id, then eleven numbers of which the third and fourth are
     * floats. Boxed arguments must fit these types, or the call fails at run time.
     */
    BLIT("net/minecraft/client/gui/GuiGraphics#blit(Ljava/util/function/Function;Lnet/minecraft/resources/ResourceLocation;IIFFIIIIIII)V",
            MemberBindings.Kind.VIRTUAL),
    /**
     * GuiDraw calls FLUSH whenever the clip or batch kind changes, and in finish when something is
     * still queued.
     */
    FLUSH("net/minecraft/client/gui/GuiGraphics#flush()V", MemberBindings.Kind.VIRTUAL),
    /**
     * PUSH and POP must pair. GuiDraw pops in a finally after every successful prepare, and pops
     * itself when prepare fails after the push.
     */
    PUSH("com/mojang/blaze3d/vertex/PoseStack#pushPose()V", MemberBindings.Kind.VIRTUAL),
    POP("com/mojang/blaze3d/vertex/PoseStack#popPose()V", MemberBindings.Kind.VIRTUAL),
    MULTIPLY("com/mojang/blaze3d/vertex/PoseStack#mulPose(Lorg/joml/Matrix4f;)V", MemberBindings.Kind.VIRTUAL),
    /**
     * GuiDraw applies IDENTITY right after PUSH, so the pushed entry starts clean before MULTIPLY
     * adds the caller and local matrices.
     */
    IDENTITY("com/mojang/blaze3d/vertex/PoseStack#setIdentity()V", MemberBindings.Kind.VIRTUAL),
    /**
     * GET_STATIC symbols name only the owner and the field, with no type, unlike the method and
     * constructor entries.
     */
    FORMAT("com/mojang/blaze3d/vertex/DefaultVertexFormat#POSITION_TEX_COLOR", MemberBindings.Kind.GET_STATIC),
    QUADS("com/mojang/blaze3d/vertex/VertexFormat$Mode#QUADS", MemberBindings.Kind.GET_STATIC),
    LINEAR("net/minecraft/util/TriState#TRUE", MemberBindings.Kind.GET_STATIC),
    SHADER("net/minecraft/client/renderer/RenderStateShard#POSITION_TEXTURE_COLOR_SHADER", MemberBindings.Kind.GET_STATIC),
    BLEND("net/minecraft/client/renderer/RenderStateShard#TRANSLUCENT_TRANSPARENCY", MemberBindings.Kind.GET_STATIC),
    NO_CULL("net/minecraft/client/renderer/RenderStateShard#NO_CULL", MemberBindings.Kind.GET_STATIC),
    NO_DEPTH("net/minecraft/client/renderer/RenderStateShard#NO_DEPTH_TEST", MemberBindings.Kind.GET_STATIC),
    /**
     * Takes a resource id, a TriState and a boolean, per its descriptor.
     */
    TEXTURE_STATE("net/minecraft/client/renderer/RenderStateShard$TextureStateShard#<init>(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/util/TriState;Z)V",
            MemberBindings.Kind.CONSTRUCTOR),
    /**
     * BUILDER and every SET_* entry return the builder type, so calls chain. COMPOSITE then yields
     * a CompositeState that CREATE_TYPE accepts together with a name, a vertex format, a mode and
     * an int.
     */
    BUILDER("net/minecraft/client/renderer/RenderType$CompositeState#builder()Lnet/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder;",
            MemberBindings.Kind.STATIC),
    SET_TEXTURE("net/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder#setTextureState(Lnet/minecraft/client/renderer/RenderStateShard$EmptyTextureStateShard;)Lnet/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder;",
            MemberBindings.Kind.VIRTUAL),
    SET_SHADER("net/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder#setShaderState(Lnet/minecraft/client/renderer/RenderStateShard$ShaderStateShard;)Lnet/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder;",
            MemberBindings.Kind.VIRTUAL),
    SET_BLEND("net/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder#setTransparencyState(Lnet/minecraft/client/renderer/RenderStateShard$TransparencyStateShard;)Lnet/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder;",
            MemberBindings.Kind.VIRTUAL),
    SET_CULL("net/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder#setCullState(Lnet/minecraft/client/renderer/RenderStateShard$CullStateShard;)Lnet/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder;",
            MemberBindings.Kind.VIRTUAL),
    SET_DEPTH("net/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder#setDepthTestState(Lnet/minecraft/client/renderer/RenderStateShard$DepthTestStateShard;)Lnet/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder;",
            MemberBindings.Kind.VIRTUAL),
    COMPOSITE("net/minecraft/client/renderer/RenderType$CompositeState$CompositeStateBuilder#createCompositeState(Z)Lnet/minecraft/client/renderer/RenderType$CompositeState;",
            MemberBindings.Kind.VIRTUAL),
    CREATE_TYPE("net/minecraft/client/renderer/RenderType#create(Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;Lcom/mojang/blaze3d/vertex/VertexFormat$Mode;ILnet/minecraft/client/renderer/RenderType$CompositeState;)Lnet/minecraft/client/renderer/RenderType$CompositeRenderType;",
            MemberBindings.Kind.STATIC),
    /**
     * Builds a resource id from a namespace string and a path string.
     */
    ID("net/minecraft/resources/ResourceLocation#fromNamespaceAndPath(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;",
            MemberBindings.Kind.STATIC),
    /**
     * IMAGE takes two ints and a boolean. TEXTURE's descriptor takes the NativeImage that IMAGE
     * builds, and REGISTER and RELEASE take a resource id such as ID produces.
     */
    IMAGE("com/mojang/blaze3d/platform/NativeImage#<init>(IIZ)V", MemberBindings.Kind.CONSTRUCTOR),
    /**
     * Also bound separately by GuiBindings.pixel with an exact primitive type, so pixel writes
     * avoid call's boxing.
     */
    PIXEL("com/mojang/blaze3d/platform/NativeImage#setPixel(III)V", MemberBindings.Kind.VIRTUAL),
    CLOSE_IMAGE("com/mojang/blaze3d/platform/NativeImage#close()V", MemberBindings.Kind.VIRTUAL),
    TEXTURE("net/minecraft/client/renderer/texture/DynamicTexture#<init>(Lcom/mojang/blaze3d/platform/NativeImage;)V",
            MemberBindings.Kind.CONSTRUCTOR),
    CLOSE_TEXTURE("net/minecraft/client/renderer/texture/DynamicTexture#close()V", MemberBindings.Kind.VIRTUAL),
    /**
     * FILTER takes two booleans and CLAMP one; both are declared on AbstractTexture, the type
     * REGISTER accepts.
     */
    FILTER("net/minecraft/client/renderer/texture/AbstractTexture#setFilter(ZZ)V", MemberBindings.Kind.VIRTUAL),
    CLAMP("net/minecraft/client/renderer/texture/AbstractTexture#setClamp(Z)V", MemberBindings.Kind.VIRTUAL),
    REGISTER("net/minecraft/client/renderer/texture/TextureManager#register(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/renderer/texture/AbstractTexture;)V",
            MemberBindings.Kind.VIRTUAL),
    RELEASE("net/minecraft/client/renderer/texture/TextureManager#release(Lnet/minecraft/resources/ResourceLocation;)V",
            MemberBindings.Kind.VIRTUAL);

    /**
     * Owner in internal form, then '#', then the member name followed by its descriptor when it is
     * a method or constructor.
     */
    final String symbol;
    /**
     * Tells MemberBindings how to resolve the symbol and therefore what argument shape the bound
     * handle has.
     */
    final MemberBindings.Kind kind;

    GuiMember(String symbol, MemberBindings.Kind kind) {
        this.symbol = symbol;
        this.kind = kind;
    }
}

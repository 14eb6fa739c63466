/*
 * Lists the Minecraft classes, fields and methods this adapter binds by name, each as an id string
 * plus the MemberBindings.Kind that says how it is reached. Ids use slash-separated internal class
 * names, then '#', then a field name or a method name with its JVM descriptor. The descriptors
 * chain together: one entry's return type is the owner of others, so WINDOW yields the Window that
 * WIDTH, HEIGHT, GUI_WIDTH, GUI_HEIGHT and GUI_SCALE belong to.
 */
package neutron.adapter.mc12111.game;

import neutron.adapter.common.binding.MemberBindings;

/** Minecraft members bound by name, with the way each one is accessed. */
enum Member {
    /**
     * STATIC is a static method call that needs no receiver; INSTANCE returns the Minecraft object
     * that owns the Minecraft entries below.
     */
    INSTANCE("net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;",
             MemberBindings.Kind.STATIC),
    /**
     * GET reads an instance field; field ids carry no descriptor, so the name alone identifies
     * them.
     */
    PLAYER("net/minecraft/client/Minecraft#player", MemberBindings.Kind.GET),
    LEVEL("net/minecraft/client/Minecraft#level", MemberBindings.Kind.GET),
    SCREEN("net/minecraft/client/Minecraft#screen", MemberBindings.Kind.GET),
    /**
     * VIRTUAL is an instance method call. The descriptor suffixes I, Z, J and F mean int, boolean,
     * long and float returns.
     */
    FPS("net/minecraft/client/Minecraft#getFps()I", MemberBindings.Kind.VIRTUAL),
    WINDOW("net/minecraft/client/Minecraft#getWindow()Lcom/mojang/blaze3d/platform/Window;",
           MemberBindings.Kind.VIRTUAL),
    SINGLE("net/minecraft/client/Minecraft#hasSingleplayerServer()Z", MemberBindings.Kind.VIRTUAL),
    CONNECTION("net/minecraft/client/Minecraft#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;",
               MemberBindings.Kind.VIRTUAL),
    SERVER("net/minecraft/client/Minecraft#getCurrentServer()Lnet/minecraft/client/multiplayer/ServerData;",
           MemberBindings.Kind.VIRTUAL),
    OPTIONS("net/minecraft/client/Minecraft#options", MemberBindings.Kind.GET),
    WIDTH("com/mojang/blaze3d/platform/Window#getWidth()I", MemberBindings.Kind.VIRTUAL),
    HEIGHT("com/mojang/blaze3d/platform/Window#getHeight()I", MemberBindings.Kind.VIRTUAL),
    GUI_WIDTH("com/mojang/blaze3d/platform/Window#getGuiScaledWidth()I", MemberBindings.Kind.VIRTUAL),
    GUI_HEIGHT("com/mojang/blaze3d/platform/Window#getGuiScaledHeight()I", MemberBindings.Kind.VIRTUAL),
    /**
     * FOOD_DATA returns the FoodData that SATURATION is read from.
     */
    FOOD_DATA("net/minecraft/world/entity/player/Player#getFoodData()Lnet/minecraft/world/food/FoodData;",
              MemberBindings.Kind.VIRTUAL),
    SATURATION("net/minecraft/world/food/FoodData#getSaturationLevel()F", MemberBindings.Kind.VIRTUAL),
    MAIN_HAND("net/minecraft/world/entity/LivingEntity#getMainHandItem()Lnet/minecraft/world/item/ItemStack;",
              MemberBindings.Kind.VIRTUAL),
    /**
     * GET_STATIC reads a static field. FOOD is a DataComponentType constant, the argument type
     * COMPONENT takes. COMPONENT's descriptor returns Object because the generic type is erased,
     * so the caller must cast it to the FoodProperties that NUTRITION and FOOD_SATURATION read.
     */
    FOOD("net/minecraft/core/component/DataComponents#FOOD", MemberBindings.Kind.GET_STATIC),
    COMPONENT("net/minecraft/core/component/DataComponentHolder#get(Lnet/minecraft/core/component/DataComponentType;)Ljava/lang/Object;",
              MemberBindings.Kind.VIRTUAL),
    NUTRITION("net/minecraft/world/food/FoodProperties#nutrition()I", MemberBindings.Kind.VIRTUAL),
    FOOD_SATURATION("net/minecraft/world/food/FoodProperties#saturation()F", MemberBindings.Kind.VIRTUAL),
    /**
     * CONNECTION, PEER_CONNECTION and PEER chain from the packet listener to its network
     * Connection and then to a SocketAddress.
     */
    PEER_CONNECTION("net/minecraft/client/multiplayer/ClientPacketListener#getConnection()Lnet/minecraft/network/Connection;",
                    MemberBindings.Kind.VIRTUAL),
    PEER("net/minecraft/network/Connection#getRemoteAddress()Ljava/net/SocketAddress;",
         MemberBindings.Kind.VIRTUAL),
    DIRECTORY("net/minecraft/client/Minecraft#gameDirectory", MemberBindings.Kind.GET),
    DAY_TIME("net/minecraft/world/level/Level#getDayTime()J", MemberBindings.Kind.VIRTUAL),
    SET_SCREEN("net/minecraft/client/Minecraft#setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
               MemberBindings.Kind.VIRTUAL),
    GUI_SCALE("com/mojang/blaze3d/platform/Window#getGuiScale()I", MemberBindings.Kind.VIRTUAL),
    NAME("net/minecraft/world/entity/player/Player#getPlainTextName()Ljava/lang/String;",
         MemberBindings.Kind.VIRTUAL),
    UUID("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;", MemberBindings.Kind.VIRTUAL),
    POS("net/minecraft/world/entity/Entity#blockPosition()Lnet/minecraft/core/BlockPos;",
        MemberBindings.Kind.VIRTUAL),
    /**
     * DIMENSION returns a ResourceKey whose IDENTIFIER gives an Identifier, the owner type of
     * LANGUAGE_KEY.
     */
    DIMENSION("net/minecraft/world/level/Level#dimension()Lnet/minecraft/resources/ResourceKey;",
              MemberBindings.Kind.VIRTUAL),
    IDENTIFIER("net/minecraft/resources/ResourceKey#identifier()Lnet/minecraft/resources/Identifier;",
               MemberBindings.Kind.VIRTUAL),
    LOADED("net/minecraft/world/level/LevelReader#hasChunkAt(Lnet/minecraft/core/BlockPos;)Z",
           MemberBindings.Kind.VIRTUAL),
    /**
     * BIOME and EFFECT return a Holder, the owner of KEY, VALUE and EFFECT_ID; KEY's descriptor
     * returns java.util.Optional.
     */
    BIOME("net/minecraft/world/level/LevelReader#getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;",
          MemberBindings.Kind.VIRTUAL),
    KEY("net/minecraft/core/Holder#unwrapKey()Ljava/util/Optional;", MemberBindings.Kind.VIRTUAL),
    VALUE("net/minecraft/core/Holder#value()Ljava/lang/Object;", MemberBindings.Kind.VIRTUAL),
    EFFECT_ID("net/minecraft/core/Holder#getRegisteredName()Ljava/lang/String;",
              MemberBindings.Kind.VIRTUAL),
    LANGUAGE_KEY("net/minecraft/resources/Identifier#toLanguageKey(Ljava/lang/String;)Ljava/lang/String;",
                 MemberBindings.Kind.VIRTUAL),
    TRANSLATE("net/minecraft/network/chat/Component#translatable(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",
              MemberBindings.Kind.STATIC),
    TEXT("net/minecraft/network/chat/Component#getString()Ljava/lang/String;",
         MemberBindings.Kind.VIRTUAL),
    /**
     * These four EquipmentSlot constants are the argument type EQUIPPED takes to fetch the
     * ItemStack in that slot.
     */
    HEAD("net/minecraft/world/entity/EquipmentSlot#HEAD", MemberBindings.Kind.GET_STATIC),
    CHEST("net/minecraft/world/entity/EquipmentSlot#CHEST", MemberBindings.Kind.GET_STATIC),
    LEGS("net/minecraft/world/entity/EquipmentSlot#LEGS", MemberBindings.Kind.GET_STATIC),
    FEET("net/minecraft/world/entity/EquipmentSlot#FEET", MemberBindings.Kind.GET_STATIC),
    EQUIPPED("net/minecraft/world/entity/LivingEntity#getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;",
             MemberBindings.Kind.VIRTUAL),
    ITEM("net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;",
         MemberBindings.Kind.VIRTUAL),
    ITEM_NAME("net/minecraft/world/item/ItemStack#getHoverName()Lnet/minecraft/network/chat/Component;",
              MemberBindings.Kind.VIRTUAL),
    ITEM_REGISTRY("net/minecraft/core/registries/BuiltInRegistries#ITEM",
                  MemberBindings.Kind.GET_STATIC),
    REGISTRY_KEY("net/minecraft/core/Registry#getKey(Ljava/lang/Object;)Lnet/minecraft/resources/Identifier;",
                 MemberBindings.Kind.VIRTUAL),
    EFFECT_NAME("net/minecraft/world/effect/MobEffect#getDisplayName()Lnet/minecraft/network/chat/Component;",
                MemberBindings.Kind.VIRTUAL),
    EFFECT("net/minecraft/world/effect/MobEffectInstance#getEffect()Lnet/minecraft/core/Holder;",
           MemberBindings.Kind.VIRTUAL),
    /**
     * INFO looks up a PlayerInfo by the UUID type that UUID returns, and LATENCY reads from that
     * PlayerInfo.
     */
    INFO("net/minecraft/client/multiplayer/ClientPacketListener#getPlayerInfo(Ljava/util/UUID;)Lnet/minecraft/client/multiplayer/PlayerInfo;",
         MemberBindings.Kind.VIRTUAL),
    LATENCY("net/minecraft/client/multiplayer/PlayerInfo#getLatency()I", MemberBindings.Kind.VIRTUAL),
    ADDRESS("net/minecraft/client/multiplayer/ServerData#ip", MemberBindings.Kind.GET),
    /**
     * GAMMA returns an OptionInstance, whose GET and SET descriptors use Object as the value type
     * because the generic is erased.
     */
    GAMMA("net/minecraft/client/Options#gamma()Lnet/minecraft/client/OptionInstance;",
          MemberBindings.Kind.VIRTUAL),
    GET("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;", MemberBindings.Kind.VIRTUAL),
    SET("net/minecraft/client/OptionInstance#set(Ljava/lang/Object;)V", MemberBindings.Kind.VIRTUAL);

    /**
     * Package-private so the binding code in this package can read the id and kind directly.
     */
    final String id;
    final MemberBindings.Kind kind;

    Member(String id, MemberBindings.Kind kind) {
        this.id = id;
        this.kind = kind;
    }
}

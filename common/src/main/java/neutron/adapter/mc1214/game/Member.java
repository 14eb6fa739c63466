/*
 * Names the client methods and fields this adapter reaches. Each symbol is an owner class in
 * slash-separated internal form, then a hash, then either a field name or a method name followed
 * by its JVM descriptor. isStatic marks members that belong to the class rather than to an
 * instance. Entries built with the one-argument constructor default to instance members.
 */
package neutron.adapter.mc1214.game;

enum Member {
    /**
     * Client singleton access, the player, level and screen fields, frame rate, window size in
     * pixels and in GUI units, screen switching, and the player's scoreboard name. Only INSTANCE
     * in this group is static.
     */
    INSTANCE("net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;",true),PLAYER("net/minecraft/client/Minecraft#player"),LEVEL("net/minecraft/client/Minecraft#level"),SCREEN("net/minecraft/client/Minecraft#screen"),FPS("net/minecraft/client/Minecraft#getFps()I"),WINDOW("net/minecraft/client/Minecraft#getWindow()Lcom/mojang/blaze3d/platform/Window;"),GUI_SCALE("com/mojang/blaze3d/platform/Window#getGuiScale()D"),WIDTH("com/mojang/blaze3d/platform/Window#getWidth()I"),HEIGHT("com/mojang/blaze3d/platform/Window#getHeight()I"),GUI_WIDTH("com/mojang/blaze3d/platform/Window#getGuiScaledWidth()I"),GUI_HEIGHT("com/mojang/blaze3d/platform/Window#getGuiScaledHeight()I"),SET_SCREEN("net/minecraft/client/Minecraft#setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"),NAME("net/minecraft/world/entity/player/Player#getScoreboardName()Ljava/lang/String;"),
    /**
     * World location lookups: the dimension key down to a resource string, the player's block
     * position, a chunk-loaded check, the biome holder's key, and conversion of a resource
     * location to a language key.
     */
    DIMENSION("net/minecraft/world/level/Level#dimension()Lnet/minecraft/resources/ResourceKey;"),LOCATION("net/minecraft/resources/ResourceKey#location()Lnet/minecraft/resources/ResourceLocation;"),RESOURCE_STRING("net/minecraft/resources/ResourceLocation#toString()Ljava/lang/String;"),BLOCK_POS("net/minecraft/world/entity/Entity#blockPosition()Lnet/minecraft/core/BlockPos;"),HAS_CHUNK("net/minecraft/world/level/LevelReader#hasChunkAt(Lnet/minecraft/core/BlockPos;)Z"),BIOME("net/minecraft/world/level/LevelReader#getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;"),UNWRAP("net/minecraft/core/Holder#unwrapKey()Ljava/util/Optional;"),LANG_KEY("net/minecraft/resources/ResourceLocation#toLanguageKey(Ljava/lang/String;)Ljava/lang/String;"),
    /**
     * Text and equipment: translatable components, the static EquipmentSlot constants, equipped
     * stacks, and the static item registry for item keys. Also hover names, and effect holders
     * unwrapped down to their display names.
     */
    TRANSLATE("net/minecraft/network/chat/Component#translatable(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;",true),STRING("net/minecraft/network/chat/Component#getString()Ljava/lang/String;"),HEAD("net/minecraft/world/entity/EquipmentSlot#HEAD",true),CHEST("net/minecraft/world/entity/EquipmentSlot#CHEST",true),LEGS("net/minecraft/world/entity/EquipmentSlot#LEGS",true),FEET("net/minecraft/world/entity/EquipmentSlot#FEET",true),EQUIPPED("net/minecraft/world/entity/LivingEntity#getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;"),ITEM("net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;"),ITEMS("net/minecraft/core/registries/BuiltInRegistries#ITEM",true),ITEM_KEY("net/minecraft/core/Registry#getKey(Ljava/lang/Object;)Lnet/minecraft/resources/ResourceLocation;"),HOVER_NAME("net/minecraft/world/item/ItemStack#getHoverName()Lnet/minecraft/network/chat/Component;"),EFFECT("net/minecraft/world/effect/MobEffectInstance#getEffect()Lnet/minecraft/core/Holder;"),VALUE("net/minecraft/core/Holder#value()Ljava/lang/Object;"),EFFECT_NAME("net/minecraft/world/effect/MobEffect#getDisplayName()Lnet/minecraft/network/chat/Component;"),
    /**
     * Connection data: the packet listener, the player UUID and the player info read for latency,
     * plus the single-player check and the current server's address.
     */
    CONNECTION("net/minecraft/client/Minecraft#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;"),UUID("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;"),INFO("net/minecraft/client/multiplayer/ClientPacketListener#getPlayerInfo(Ljava/util/UUID;)Lnet/minecraft/client/multiplayer/PlayerInfo;"),LATENCY("net/minecraft/client/multiplayer/PlayerInfo#getLatency()I"),INTEGRATED("net/minecraft/client/Minecraft#hasSingleplayerServer()Z"),SERVER("net/minecraft/client/Minecraft#getCurrentServer()Lnet/minecraft/client/multiplayer/ServerData;"),ADDRESS("net/minecraft/client/multiplayer/ServerData#ip"),
    /**
     * The options field and the gamma option, which is read and written through OptionInstance's
     * generic get and set.
     */
    OPTIONS("net/minecraft/client/Minecraft#options"),GAMMA("net/minecraft/client/Options#gamma()Lnet/minecraft/client/OptionInstance;"),OPTION_GET("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;"),OPTION_SET("net/minecraft/client/OptionInstance#set(Ljava/lang/Object;)V");
    final String symbol;final boolean isStatic;Member(String symbol){this(symbol,false);}Member(String symbol,boolean isStatic){this.symbol=symbol;this.isStatic=isStatic;}
}

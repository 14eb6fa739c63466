/*
 * Names the game fields and methods this adapter reaches by reflection, one enum constant per
 * member. Each symbol is the owner class in slash form, then "#" and the member name. Methods also
 * carry a JVM descriptor: parameter types in parentheses, then the return type. A symbol without
 * parentheses names a field. The isStatic flag marks members that are used without a receiver
 * object.
 */
package neutron.adapter.mc261.game;

/** Minecraft members looked up reflectively by their mapped names; isStatic marks static members. */
enum Member {
	/**
	 * The only static method besides TRANSLATE; it yields the Minecraft object on which the
	 * unflagged Minecraft members such as PLAYER, LEVEL and SCREEN are then read.
	 */
	INSTANCE("net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;", true),
	PLAYER("net/minecraft/client/Minecraft#player"),
	LEVEL("net/minecraft/client/Minecraft#level"),
	SCREEN("net/minecraft/client/Minecraft#screen"),
	FPS("net/minecraft/client/Minecraft#getFps()I"),
	OPTIONS("net/minecraft/client/Minecraft#options"),
	WINDOW("net/minecraft/client/Minecraft#getWindow()Lcom/mojang/blaze3d/platform/Window;"),
	CONNECTION("net/minecraft/client/Minecraft#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;"),
	SERVER("net/minecraft/client/Minecraft#getCurrentServer()Lnet/minecraft/client/multiplayer/ServerData;"),
	LOCAL("net/minecraft/client/Minecraft#hasSingleplayerServer()Z"),
	GAMMA("net/minecraft/client/Options#gamma()Lnet/minecraft/client/OptionInstance;"),
	/**
	 * Both use Object in their descriptors, so the option value, for example the one reached
	 * through GAMMA, goes in and comes out as Object and must be cast by the caller.
	 */
	OPTION_GET("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;"),
	OPTION_SET("net/minecraft/client/OptionInstance#set(Ljava/lang/Object;)V"),
	ADDRESS("net/minecraft/client/multiplayer/ServerData#ip"),
	INFO("net/minecraft/client/multiplayer/ClientPacketListener#getPlayerInfo(Ljava/util/UUID;)Lnet/minecraft/client/multiplayer/PlayerInfo;"),
	LATENCY("net/minecraft/client/multiplayer/PlayerInfo#getLatency()I"),
	UUID("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;"),
	POS("net/minecraft/world/entity/Entity#blockPosition()Lnet/minecraft/core/BlockPos;"),
	NAME("net/minecraft/world/entity/player/Player#getPlainTextName()Ljava/lang/String;"),
	EQUIPPED("net/minecraft/world/entity/LivingEntity#getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;"),
	/**
	 * These four are static enum constants of EquipmentSlot, marked static because they are read
	 * without an instance; they are the arguments EQUIPPED takes.
	 */
	HEAD("net/minecraft/world/entity/EquipmentSlot#HEAD", true),
	CHEST("net/minecraft/world/entity/EquipmentSlot#CHEST", true),
	LEGS("net/minecraft/world/entity/EquipmentSlot#LEGS", true),
	FEET("net/minecraft/world/entity/EquipmentSlot#FEET", true),
	ITEM_HOLDER("net/minecraft/world/item/ItemStack#typeHolder()Lnet/minecraft/core/Holder;"),
	HOVER("net/minecraft/world/item/ItemStack#getHoverName()Lnet/minecraft/network/chat/Component;"),
	EFFECT("net/minecraft/world/effect/MobEffectInstance#getEffect()Lnet/minecraft/core/Holder;"),
	EFFECT_NAME("net/minecraft/world/effect/MobEffect#getDisplayName()Lnet/minecraft/network/chat/Component;"),
	/**
	 * KEY and VALUE act on the Holder values returned by ITEM_HOLDER, EFFECT and BIOME; KEY gives
	 * an Optional of a ResourceKey, which ID turns into an Identifier and ID_STRING into text.
	 */
	KEY("net/minecraft/core/Holder#unwrapKey()Ljava/util/Optional;"),
	VALUE("net/minecraft/core/Holder#value()Ljava/lang/Object;"),
	LANGUAGE_KEY("net/minecraft/resources/Identifier#toLanguageKey(Ljava/lang/String;)Ljava/lang/String;"),
	ID("net/minecraft/resources/ResourceKey#identifier()Lnet/minecraft/resources/Identifier;"),
	ID_STRING("net/minecraft/resources/Identifier#toString()Ljava/lang/String;"),
	TRANSLATE("net/minecraft/network/chat/Component#translatable(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", true),
	TEXT("net/minecraft/network/chat/Component#getString()Ljava/lang/String;"),
	LOADED("net/minecraft/world/level/LevelReader#hasChunkAt(Lnet/minecraft/core/BlockPos;)Z"),
	BIOME("net/minecraft/world/level/LevelReader#getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;"),
	DIMENSION("net/minecraft/world/level/Level#dimension()Lnet/minecraft/resources/ResourceKey;"),
	SET_SCREEN("net/minecraft/client/Minecraft#setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"),
	/**
	 * WIDTH and HEIGHT give the window's pixel size, GUI_WIDTH and GUI_HEIGHT its GUI-scaled size,
	 * and SCALE the int scale between them; all are read from the WINDOW result.
	 */
	WIDTH("com/mojang/blaze3d/platform/Window#getWidth()I"),
	HEIGHT("com/mojang/blaze3d/platform/Window#getHeight()I"),
	GUI_WIDTH("com/mojang/blaze3d/platform/Window#getGuiScaledWidth()I"),
	GUI_HEIGHT("com/mojang/blaze3d/platform/Window#getGuiScaledHeight()I"),
	SCALE("com/mojang/blaze3d/platform/Window#getGuiScale()I");
	final String symbol;
	final boolean isStatic;
	/**
	 * The one-argument form marks an entry as an instance member.
	 */
	Member(String symbol) { this(symbol, false); }
	Member(String symbol, boolean isStatic) { this.symbol = symbol; this.isStatic = isStatic; }
}

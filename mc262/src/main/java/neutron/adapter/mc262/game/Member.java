/*
 * Names the game-client fields and methods that the adapter reaches through lookup strings. Each
 * string is an owner internal name, a hash, a member name and, for methods, a JVM descriptor.
 * Mc262Session passes constants to Mc262Game.call with a receiver: for example, GUI on the client
 * object and then SCREEN on that result reads the open screen. The isStatic flag marks members
 * looked up without a receiver, and the one-argument constructor defaults it to false.
 */
package neutron.adapter.mc262.game;

/** Mojang-named member symbols; static members are flagged. */
enum Member {
    /**
     * A symbol with no parenthesised descriptor names a field rather than a method, as with gui,
     * player, level and options.
     */
    GUI("net/minecraft/client/Minecraft#gui"),
    /**
     * The descriptor lists the arguments in parentheses, followed by the return type. Here that
     * means no arguments and a Screen object, written in internal form between L and a semicolon.
     */
    SCREEN("net/minecraft/client/gui/Gui#screen()Lnet/minecraft/client/gui/screens/Screen;"),
    SET_SCREEN(
            "net/minecraft/client/gui/Gui#setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"),
    /**
     * Static lookups carry true: getInstance here, and below the EquipmentSlot constants and
     * translatable.
     */
    INSTANCE("net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;", true),
    PLAYER("net/minecraft/client/Minecraft#player"),
    LEVEL("net/minecraft/client/Minecraft#level"),
    FPS("net/minecraft/client/Minecraft#getFps()I"),
    OPTIONS("net/minecraft/client/Minecraft#options"),
    WINDOW("net/minecraft/client/Minecraft#getWindow()Lcom/mojang/blaze3d/platform/Window;"),
    CONNECTION(
            "net/minecraft/client/Minecraft#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;"),
    SERVER("net/minecraft/client/Minecraft#getCurrentServer()Lnet/minecraft/client/multiplayer/ServerData;"),
    LOCAL("net/minecraft/client/Minecraft#hasSingleplayerServer()Z"),
    GAMMA("net/minecraft/client/Options#gamma()Lnet/minecraft/client/OptionInstance;"),
    /**
     * Generic methods appear with their erased descriptor, Object here, not with the option's
     * value type.
     */
    OPTION_GET("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;"),
    OPTION_SET("net/minecraft/client/OptionInstance#set(Ljava/lang/Object;)V"),
    ADDRESS("net/minecraft/client/multiplayer/ServerData#ip"),
    INFO(
            "net/minecraft/client/multiplayer/ClientPacketListener#getPlayerInfo(Ljava/util/UUID;)Lnet/minecraft/client/multiplayer/PlayerInfo;"),
    LATENCY("net/minecraft/client/multiplayer/PlayerInfo#getLatency()I"),
    X("net/minecraft/world/entity/Entity#getX()D"),
    Y("net/minecraft/world/entity/Entity#getY()D"),
    Z("net/minecraft/world/entity/Entity#getZ()D"),
    YAW("net/minecraft/world/entity/Entity#getYRot()F"),
    PITCH("net/minecraft/world/entity/Entity#getXRot()F"),
    UUID("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;"),
    POS("net/minecraft/world/entity/Entity#blockPosition()Lnet/minecraft/core/BlockPos;"),
    NAME("net/minecraft/world/entity/player/Player#getPlainTextName()Ljava/lang/String;"),
    ABILITIES("net/minecraft/world/entity/player/Player#getAbilities()Lnet/minecraft/world/entity/player/Abilities;"),
    FLYING("net/minecraft/world/entity/player/Abilities#flying"),
    EQUIPPED(
            "net/minecraft/world/entity/LivingEntity#getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;"),
    EFFECTS("net/minecraft/world/entity/LivingEntity#getActiveEffects()Ljava/util/Collection;"),
    /**
     * Enum constants are static fields, hence the flag on a symbol with no descriptor.
     */
    HEAD("net/minecraft/world/entity/EquipmentSlot#HEAD", true),
    CHEST("net/minecraft/world/entity/EquipmentSlot#CHEST", true),
    LEGS("net/minecraft/world/entity/EquipmentSlot#LEGS", true),
    FEET("net/minecraft/world/entity/EquipmentSlot#FEET", true),
    EMPTY("net/minecraft/world/item/ItemStack#isEmpty()Z"),
    ITEM_HOLDER("net/minecraft/world/item/ItemStack#typeHolder()Lnet/minecraft/core/Holder;"),
    HOVER("net/minecraft/world/item/ItemStack#getHoverName()Lnet/minecraft/network/chat/Component;"),
    COUNT("net/minecraft/world/item/ItemStack#getCount()I"),
    DAMAGE("net/minecraft/world/item/ItemStack#getDamageValue()I"),
    MAX_DAMAGE("net/minecraft/world/item/ItemStack#getMaxDamage()I"),
    EFFECT("net/minecraft/world/effect/MobEffectInstance#getEffect()Lnet/minecraft/core/Holder;"),
    AMPLIFIER("net/minecraft/world/effect/MobEffectInstance#getAmplifier()I"),
    DURATION("net/minecraft/world/effect/MobEffectInstance#getDuration()I"),
    INFINITE("net/minecraft/world/effect/MobEffectInstance#isInfiniteDuration()Z"),
    EFFECT_NAME(
            "net/minecraft/world/effect/MobEffect#getDisplayName()Lnet/minecraft/network/chat/Component;"),
    KEY("net/minecraft/core/Holder#unwrapKey()Ljava/util/Optional;"),
    VALUE("net/minecraft/core/Holder#value()Ljava/lang/Object;"),
    LANGUAGE_KEY(
            "net/minecraft/resources/Identifier#toLanguageKey(Ljava/lang/String;)Ljava/lang/String;"),
    ID_STRING("net/minecraft/resources/Identifier#toString()Ljava/lang/String;"),
    ID("net/minecraft/resources/ResourceKey#identifier()Lnet/minecraft/resources/Identifier;"),
    TRANSLATE(
            "net/minecraft/network/chat/Component#translatable(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", true),
    TEXT("net/minecraft/network/chat/Component#getString()Ljava/lang/String;"),
    LOADED("net/minecraft/world/level/LevelReader#hasChunkAt(Lnet/minecraft/core/BlockPos;)Z"),
    BIOME("net/minecraft/world/level/LevelReader#getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;"),
    DIMENSION(
            "net/minecraft/world/level/Level#dimension()Lnet/minecraft/resources/ResourceKey;"),
    CURRENT("net/minecraft/util/thread/BlockableEventLoop#isSameThread()Z"),
    SUBMIT(
            "net/minecraft/util/thread/BlockableEventLoop#submit(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"),
    WIDTH("com/mojang/blaze3d/platform/Window#getWidth()I"),
    HEIGHT("com/mojang/blaze3d/platform/Window#getHeight()I"),
    GUI_WIDTH("com/mojang/blaze3d/platform/Window#getGuiScaledWidth()I"),
    GUI_HEIGHT("com/mojang/blaze3d/platform/Window#getGuiScaledHeight()I"),
    SCALE("com/mojang/blaze3d/platform/Window#getGuiScale()I");

    /**
     * Full lookup string, in owner#name or owner#name(descriptor) form, with slash-separated
     * internal class names.
     */
    final String symbol;
    /**
     * True when the member is resolved without a receiver object.
     */
    final boolean isStatic;

    Member(String symbol) {
        this(symbol, false);
    }

    Member(String symbol, boolean isStatic) {
        this.symbol = symbol;
        this.isStatic = isStatic;
    }
}

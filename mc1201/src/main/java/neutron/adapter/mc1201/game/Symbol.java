/*
 * Lists, as constants, the game members that the 1.20.1 adapter resolves through MemberBindings.
 * An id is an internal class name, a '#', and the member name, followed by a JVM descriptor for
 * methods only; fields carry no descriptor. Kind separates static methods (STATIC), instance
 * methods (VIRTUAL), instance field reads (GET) and static field reads (GET_STATIC). A constant's
 * id and kind must agree, or the lookup targets the wrong shape of member.
 */
package neutron.adapter.mc1201.game;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.binding.MemberBindings.Kind;

// The Mojang symbols mc1201 binds. Each holds its member's owner/name/descriptor plus its
// resolution kind, so no lookup site restates the signature strings.
enum Symbol {
    /**
     * Needs no receiver and returns a Minecraft, which is the receiver that the GET and VIRTUAL
     * Minecraft entries below expect.
     */
    GET_INSTANCE("net/minecraft/client/Minecraft#getInstance()Lnet/minecraft/client/Minecraft;", Kind.STATIC),
    /**
     * Field entries stop at the name with no descriptor, and GET reads an instance field, so these
     * need a Minecraft receiver.
     */
    SCREEN("net/minecraft/client/Minecraft#screen", Kind.GET),
    LEVEL("net/minecraft/client/Minecraft#level", Kind.GET),
    PLAYER("net/minecraft/client/Minecraft#player", Kind.GET),
    SET_SCREEN("net/minecraft/client/Minecraft#setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", Kind.VIRTUAL),
    GET_FPS("net/minecraft/client/Minecraft#getFps()I", Kind.VIRTUAL),
    GET_WINDOW("net/minecraft/client/Minecraft#getWindow()Lcom/mojang/blaze3d/platform/Window;", Kind.VIRTUAL),
    HAS_SINGLEPLAYER_SERVER("net/minecraft/client/Minecraft#hasSingleplayerServer()Z", Kind.VIRTUAL),
    GET_CONNECTION("net/minecraft/client/Minecraft#getConnection()Lnet/minecraft/client/multiplayer/ClientPacketListener;", Kind.VIRTUAL),
    GET_CURRENT_SERVER("net/minecraft/client/Minecraft#getCurrentServer()Lnet/minecraft/client/multiplayer/ServerData;", Kind.VIRTUAL),
    OPTIONS("net/minecraft/client/Minecraft#options", Kind.GET),
    /**
     * Owned by Window rather than Minecraft, so its receiver comes from GET_WINDOW; the D
     * descriptor returns a primitive double.
     */
    GET_GUI_SCALE("com/mojang/blaze3d/platform/Window#getGuiScale()D", Kind.VIRTUAL),
    IP("net/minecraft/client/multiplayer/ServerData#ip", Kind.GET),
    /**
     * Takes a java.util.UUID, such as the one GET_UUID returns, and yields the PlayerInfo that
     * GET_LATENCY is invoked on.
     */
    GET_PLAYER_INFO("net/minecraft/client/multiplayer/ClientPacketListener#getPlayerInfo(Ljava/util/UUID;)Lnet/minecraft/client/multiplayer/PlayerInfo;", Kind.VIRTUAL),
    GET_LATENCY("net/minecraft/client/multiplayer/PlayerInfo#getLatency()I", Kind.VIRTUAL),
    GET_NAME("net/minecraft/world/entity/player/Player#getName()Lnet/minecraft/network/chat/Component;", Kind.VIRTUAL),
    GET_INVENTORY("net/minecraft/world/entity/player/Player#getInventory()Lnet/minecraft/world/entity/player/Inventory;", Kind.VIRTUAL),
    GET_STRING("net/minecraft/network/chat/Component#getString()Ljava/lang/String;", Kind.VIRTUAL),
    BLOCK_POSITION("net/minecraft/world/entity/Entity#blockPosition()Lnet/minecraft/core/BlockPos;", Kind.VIRTUAL),
    GET_UUID("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;", Kind.VIRTUAL),
    DIMENSION("net/minecraft/world/level/Level#dimension()Lnet/minecraft/resources/ResourceKey;", Kind.VIRTUAL),
    HAS_CHUNK_AT("net/minecraft/world/level/LevelReader#hasChunkAt(Lnet/minecraft/core/BlockPos;)Z", Kind.VIRTUAL),
    GET_BIOME("net/minecraft/world/level/LevelReader#getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;", Kind.VIRTUAL),
    UNWRAP_KEY("net/minecraft/core/Holder#unwrapKey()Ljava/util/Optional;", Kind.VIRTUAL),
    LOCATION("net/minecraft/resources/ResourceKey#location()Lnet/minecraft/resources/ResourceLocation;", Kind.VIRTUAL),
    TO_LANGUAGE_KEY("net/minecraft/resources/ResourceLocation#toLanguageKey(Ljava/lang/String;)Ljava/lang/String;", Kind.VIRTUAL),
    EXISTS("net/minecraft/client/resources/language/I18n#exists(Ljava/lang/String;)Z", Kind.STATIC),
    /**
     * The descriptor takes a String and an Object array, which is the compiled form of varargs, so
     * format arguments are passed as one array.
     */
    I18N_GET("net/minecraft/client/resources/language/I18n#get(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;", Kind.STATIC),
    ARMOR("net/minecraft/world/entity/player/Inventory#armor", Kind.GET),
    GET_HOVER_NAME("net/minecraft/world/item/ItemStack#getHoverName()Lnet/minecraft/network/chat/Component;", Kind.VIRTUAL),
    STACK_ITEM("net/minecraft/world/item/ItemStack#getItem()Lnet/minecraft/world/item/Item;", Kind.VIRTUAL),
    /**
     * GET_STATIC reads a static field, so ITEM and MOB_EFFECT need no receiver; their values are
     * Registry objects of the kind GET_KEY is declared on.
     */
    ITEM("net/minecraft/core/registries/BuiltInRegistries#ITEM", Kind.GET_STATIC),
    MOB_EFFECT("net/minecraft/core/registries/BuiltInRegistries#MOB_EFFECT", Kind.GET_STATIC),
    GET_KEY("net/minecraft/core/Registry#getKey(Ljava/lang/Object;)Lnet/minecraft/resources/ResourceLocation;", Kind.VIRTUAL),
    GET_EFFECT("net/minecraft/world/effect/MobEffectInstance#getEffect()Lnet/minecraft/world/effect/MobEffect;", Kind.VIRTUAL),
    GET_DESCRIPTION_ID("net/minecraft/world/effect/MobEffect#getDescriptionId()Ljava/lang/String;", Kind.VIRTUAL),
    GAMMA("net/minecraft/client/Options#gamma()Lnet/minecraft/client/OptionInstance;", Kind.VIRTUAL),
    /**
     * The generic return type is erased to Object, so the caller must cast the option value it
     * gets through GAMMA.
     */
    OPTIONINSTANCE_GET("net/minecraft/client/OptionInstance#get()Ljava/lang/Object;", Kind.VIRTUAL);

    /**
     * The lookup string in owner#member form, with a descriptor appended for methods.
     */
    final String id;
    /**
     * Must match whether the id names a static or instance method or field.
     */
    final MemberBindings.Kind kind;

    Symbol(String id, MemberBindings.Kind kind) {
        this.id = id;
        this.kind = kind;
    }
}

/*
 * Names the game's cape layer method per release and reads the arguments CapeHook captures from
 * it. On 1.20.1 the layer gets the player itself, and the checks ask the player whether it is
 * invisible, hides its cape part, wears an elytra or has a cape texture. Later releases hand the
 * layer a filled render state, and the same answers come from its fields and from the layer's own
 * hasLayer test on the chest item, which also tells whether humanoid armour lifts the cape.
 */
package neutron.adapter.common.cosmetics.capes;

import java.lang.invoke.MethodHandle;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.NameResolver;

/** Game members behind the cape hook, bound once for one release. */
public final class CapeBindings {
    private static final String LAYER = "net/minecraft/client/renderer/entity/layers/CapeLayer";
    private static final String STACK = "Lcom/mojang/blaze3d/vertex/PoseStack;";
    private static final String STATE = "net/minecraft/client/renderer/entity/state/";
    private static final String ITEM = "net/minecraft/world/item/ItemStack";
    /**
     * Positions in the array CapeHook passes: slot 0 is left for the hook's answer, then the
     * layer, pose stack, buffers or collector, light and the player or state; 1.20.1 adds the
     * partial tick.
     */
    static final int LAYER_ARG = 1, POSE = 2, DESTINATION = 3, LIGHT = 4, ACTOR = 5, PARTIAL = 6;

    private final boolean legacy;
    private final MethodHandle invisible;
    private final MethodHandle shown;
    private final MethodHandle cape;
    private final MethodHandle loaded;
    private final MethodHandle skin;
    private final MethodHandle equipped;
    private final MethodHandle is;
    private final MethodHandle chest;
    private final MethodHandle hasLayer;
    /**
     * PlayerModelPart.CAPE and the CHEST slot with the ELYTRA item on 1.20.1; the WINGS and
     * HUMANOID layer types otherwise. Handles and values a release does not use stay null.
     */
    private final Object capePart;
    private final Object chestSlot;
    private final Object elytra;
    private final Object wings;
    private final Object humanoid;

    /**
     * The hooked method: 1.20.1 renders with the player, 1.21.4 with a PlayerRenderState, and
     * later releases submit with an AvatarRenderState to a SubmitNodeCollector.
     */
    public static String entry(String release) {
        return switch (release) {
            case "1.20.1" -> LAYER + "#render(" + STACK + "Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "ILnet/minecraft/client/player/AbstractClientPlayer;FFFFFF)V";
            case "1.21.4" -> LAYER + "#render(" + STACK + "Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "IL" + STATE + "PlayerRenderState;FF)V";
            default -> LAYER + "#submit(" + STACK + "Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                    + "IL" + STATE + "AvatarRenderState;FF)V";
        };
    }

    public CapeBindings(String release, NameResolver names, ClassLoader loader) {
        MemberBindings b = new MemberBindings(release, loader, names);
        legacy = release.equals("1.20.1");
        if (legacy) {
            String player = "net/minecraft/client/player/AbstractClientPlayer#";
            invisible = b.bind("net/minecraft/world/entity/Entity#isInvisible()Z", MemberBindings.Kind.VIRTUAL);
            shown = b.bind("net/minecraft/world/entity/player/Player#isModelPartShown("
                    + "Lnet/minecraft/world/entity/player/PlayerModelPart;)Z", MemberBindings.Kind.VIRTUAL);
            capePart = MemberBindings.call(b.bind("net/minecraft/world/entity/player/PlayerModelPart#CAPE",
                    MemberBindings.Kind.GET_STATIC));
            loaded = b.bind(player + "isCapeLoaded()Z", MemberBindings.Kind.VIRTUAL);
            cape = b.bind(player + "getCloakTextureLocation()Lnet/minecraft/resources/ResourceLocation;",
                    MemberBindings.Kind.VIRTUAL);
            equipped = b.bind("net/minecraft/world/entity/LivingEntity#getItemBySlot("
                    + "Lnet/minecraft/world/entity/EquipmentSlot;)L" + ITEM + ";", MemberBindings.Kind.VIRTUAL);
            is = b.bind(ITEM + "#is(Lnet/minecraft/world/item/Item;)Z", MemberBindings.Kind.VIRTUAL);
            chestSlot = MemberBindings.call(b.bind("net/minecraft/world/entity/EquipmentSlot#CHEST",
                    MemberBindings.Kind.GET_STATIC));
            elytra = MemberBindings.call(b.bind("net/minecraft/world/item/Items#ELYTRA",
                    MemberBindings.Kind.GET_STATIC));
            skin = chest = hasLayer = null;
            wings = humanoid = null;
            return;
        }
        // 1.21.4 names the state PlayerRenderState and keeps PlayerSkin under client resources;
        // later releases use AvatarRenderState and a PlayerSkin whose cape is a ClientAsset.
        boolean middle = release.equals("1.21.4");
        String state = STATE + (middle ? "PlayerRenderState" : "AvatarRenderState");
        invisible = b.bind(STATE + "EntityRenderState#isInvisible", MemberBindings.Kind.GET);
        shown = b.bind(state + "#showCape", MemberBindings.Kind.GET);
        skin = b.bind(state + "#skin", MemberBindings.Kind.GET);
        cape = b.bind(middle
                ? "net/minecraft/client/resources/PlayerSkin#capeTexture()Lnet/minecraft/resources/ResourceLocation;"
                : "net/minecraft/world/entity/player/PlayerSkin#cape()Lnet/minecraft/core/ClientAsset$Texture;",
                MemberBindings.Kind.VIRTUAL);
        chest = b.bind(STATE + "HumanoidRenderState#chestEquipment", MemberBindings.Kind.GET);
        String type = "net/minecraft/client/resources/model/EquipmentClientInfo$LayerType";
        hasLayer = b.bind(LAYER + "#hasLayer(L" + ITEM + ";L" + type + ";)Z", MemberBindings.Kind.VIRTUAL);
        wings = MemberBindings.call(b.bind(type + "#WINGS", MemberBindings.Kind.GET_STATIC));
        humanoid = MemberBindings.call(b.bind(type + "#HUMANOID", MemberBindings.Kind.GET_STATIC));
        loaded = equipped = is = null;
        capePart = chestSlot = elytra = null;
    }

    /** The player on 1.20.1, the render state otherwise; the key replacements are looked up by. */
    Object actor(Object[] args) {
        return args[ACTOR];
    }

    /**
     * True when the game shows no cape here whatever the texture: the player is invisible, has
     * its cape part switched off, or wears an elytra or other wings.
     */
    boolean hidden(Object[] args) {
        Object actor = args[ACTOR];
        if ((boolean) MemberBindings.call(invisible, actor)) return true;
        if (legacy) {
            return !(boolean) MemberBindings.call(shown, actor, capePart)
                    || (boolean) MemberBindings.call(is, MemberBindings.call(equipped, actor, chestSlot), elytra);
        }
        return !(boolean) MemberBindings.call(shown, actor) || layer(args, wings);
    }

    /** Whether the player has a cape texture of its own, which the game would draw. */
    boolean ownCape(Object[] args) {
        Object actor = args[ACTOR];
        if (legacy) {
            return (boolean) MemberBindings.call(loaded, actor) && MemberBindings.call(cape, actor) != null;
        }
        return MemberBindings.call(cape, MemberBindings.call(skin, actor)) != null;
    }

    /**
     * Only 1.20.1 passes a partial tick, so other releases report 0; humanoid armour is only
     * known from a render state, so 1.20.1 reports false.
     */
    CapeEntry.Invocation invocation(Object[] args) {
        return new CapeEntry.Invocation(
                args[LAYER_ARG],
                args[POSE],
                args[DESTINATION],
                (Integer) args[LIGHT],
                legacy ? (Float) args[PARTIAL] : 0F,
                !legacy && layer(args, humanoid));
    }

    /** The layer's own test of whether the chest item brings an equipment layer of this type. */
    private boolean layer(Object[] args, Object type) {
        return (boolean) MemberBindings.call(hasLayer, args[LAYER_ARG],
                MemberBindings.call(chest, args[ACTOR]), type);
    }
}

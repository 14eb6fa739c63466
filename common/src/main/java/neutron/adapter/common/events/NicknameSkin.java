/*
 * Replaces the skin, and on release "1.20.1" also the model name, that the game reports for the
 * local player's own PlayerInfo with the default skin for that player's UUID whenever the hidden
 * supplier returns true. The constructor binds every method handle once for the given release
 * string. hooks() registers HookSpecs whose handlers run later against a result slot, reading
 * those shared handles and the player supplier on each call. On other releases the skin is a
 * PlayerSkin record that is rebuilt part by part instead of swapped whole.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;

final class NicknameSkin {
    private static final String INFO = "net/minecraft/client/multiplayer/PlayerInfo#";
    private static final String DEFAULT = "net/minecraft/client/resources/DefaultPlayerSkin#";
    private static final String UUID_TYPE = "Ljava/util/UUID;";
    private static final String LOCATION = "Lnet/minecraft/resources/ResourceLocation;";
    /**
     * Queried on every hook invocation; a null result means there is no local player, and the
     * handler then leaves the result alone.
     */
    private final Supplier<?> player;
    private final MethodHandle profile;
    private final MethodHandle profileId;
    private final MethodHandle uuid;
    private final MethodHandle defaultSkin;
    private final MethodHandle defaultModel;
    /**
     * Canonical constructor of the skin record, or null on "1.20.1", where the handler writes the
     * fallback value straight into the result slot.
     */
    private final MethodHandle constructor;
    /**
     * Record accessors in declaration order, matching the constructor's parameter order, so
     * parts[i] read through fields.get(i) lines up with constructor argument i.
     */
    private final List<MethodHandle> fields;
    private final String skinMethod;
    /**
     * True only for release "1.21.4", whose record has an extra textureUrl string at index 1 that
     * must also come from the default skin.
     */
    private final boolean middle;

    NicknameSkin(String release, MemberBindings members, Supplier<?> player)
            throws ReflectiveOperationException {
        this.player = player;
        boolean oldest = release.equals("1.20.1");
        this.middle = release.equals("1.21.4");
        this.profile = members.bind(INFO + "getProfile()Lcom/mojang/authlib/GameProfile;",
                MemberBindings.Kind.VIRTUAL);
        // The id accessor is looked up by name on the runtime return type of getProfile: "getId"
        // for "1.20.1" and "1.21.4", and "id" for any other release string.
        this.profileId = MethodHandles.publicLookup()
                .unreflect(profile.type().returnType().getMethod(oldest || middle ? "getId" : "id"));
        this.uuid = members.bind("net/minecraft/world/entity/Entity#getUUID()Ljava/util/UUID;",
                MemberBindings.Kind.VIRTUAL);
        if (oldest) {
            skinMethod = INFO + "getSkinLocation()" + LOCATION;
            defaultSkin = members.bind(DEFAULT + "getDefaultSkin(" + UUID_TYPE + ")" + LOCATION,
                    MemberBindings.Kind.STATIC);
            defaultModel = members.bind(DEFAULT + "getSkinModelName(" + UUID_TYPE + ")Ljava/lang/String;",
                    MemberBindings.Kind.STATIC);
            constructor = null;
            fields = List.of();
        } else {
            // The record's package, model type and texture type all differ between "1.21.4" and
            // later releases. names and types are parallel arrays: names[i] is bound with return
            // type types[i], and the constructor descriptor is the types joined in order, e.g.
            // (texture, String, texture, texture, model, Z) for "1.21.4".
            String skin = (middle ? "net/minecraft/client/resources" : "net/minecraft/world/entity/player") + "/PlayerSkin";
            String model = "L" + (middle ? skin + "$Model" : "net/minecraft/world/entity/player/PlayerModelType") + ";";
            String texture = middle ? LOCATION : "Lnet/minecraft/core/ClientAsset$Texture;";
            String[] names = middle
                    ? new String[]{"texture", "textureUrl", "capeTexture", "elytraTexture", "model", "secure"}
                    : new String[]{"body", "cape", "elytra", "model", "secure"};
            String[] types = middle
                    ? new String[]{texture, "Ljava/lang/String;", texture, texture, model, "Z"}
                    : new String[]{texture, texture, texture, model, "Z"};
            ArrayList<MethodHandle> accessors = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                accessors.add(members.bind(skin + "#" + names[i] + "()" + types[i], MemberBindings.Kind.VIRTUAL));
            }
            fields = List.copyOf(accessors);
            constructor = members.bind(skin + "#<init>(" + String.join("", types) + ")V",
                    MemberBindings.Kind.CONSTRUCTOR);
            skinMethod = INFO + "getSkin()L" + skin + ";";
            defaultSkin = members.bind(DEFAULT + "get(" + UUID_TYPE + ")L" + skin + ";",
                    MemberBindings.Kind.STATIC);
            defaultModel = null;
        }
    }

    /**
     * The model-name hook exists only when defaultModel was bound, which is on "1.20.1". forge
     * picks the count passed to its HookSpec: 1 when true, 2 otherwise.
     */
    void hooks(List<HookSpec> hooks, BooleanSupplier hidden, boolean forge) {
        hooks.add(hook("nickname-skin", skinMethod, 1, hidden, false));
        if (defaultModel != null) {
            hooks.add(hook("nickname-model",
                    INFO + "getModelName()Ljava/lang/String;",
                    forge ? 1 : 2, hidden, true));
        }
    }

    /**
     * Builds a SKIN_RESULT hook whose handler treats args[0] as the method's result and may
     * overwrite it. args[1] is passed to the bound getProfile handle, so it must be the PlayerInfo
     * the method ran on.
     */
    private HookSpec hook(String id, String method, int count, BooleanSupplier hidden, boolean model) {
        return new HookSpec(id, method, HookSpec.Site.SKIN_RESULT, count,
                List.of(-1), false, (events, args) -> {
                    if (!hidden.getAsBoolean()) return;
                    Object local = player.get();
                    if (local == null) return;
                    // Only the local player's own entry changes: the profile's id must equal the
                    // entity UUID, and a null profile or UUID leaves the result untouched.
                    UUID localId = (UUID) MemberBindings.call(uuid, local);
                    Object identity = MemberBindings.call(profile, args[1]);
                    if (identity == null || localId == null
                            || !localId.equals(MemberBindings.call(profileId, identity))) return;
                    // model is true only for the model-name hook, which is registered only when
                    // defaultModel is non-null, so the handle called here is never null.
                    Object fallback = MemberBindings.call(model ? defaultModel : defaultSkin, localId);
                    if (constructor == null) {
                        args[0] = fallback;
                        return;
                    }
                    // Rebuild the skin record, taking the texture and model parts from the default skin
                    Object[] parts = new Object[fields.size()];
                    for (int i = 0; i < parts.length; i++) {
                        // Parts taken from the default skin are the body texture (0), the texture
                        // URL (1) on "1.21.4", and the model, always second to last. With 5 fields
                        // that means 0 and 3, so cape, elytra and secure keep their original
                        // values.
                        boolean useDefault = i == 0 || middle && i == 1 || i == parts.length - 2;
                        parts[i] = MemberBindings.call(fields.get(i), useDefault ? fallback : args[0]);
                    }
                    args[0] = MemberBindings.call(constructor, parts);
                });
    }
}

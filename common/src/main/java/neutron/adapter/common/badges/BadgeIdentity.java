/*
 * Decides which player identity, if any, a nameplate or tab-list entry may carry a badge for,
 * using client members resolved once through BadgeBindings at construction. localId accepts the
 * local player only when its entity, profile, session account and world lookup all agree. visible
 * builds on that check: it cross-checks the subject's entity, tab row, profile name, game mode and
 * visibility, then requires the shown text to equal the team-formatted name. readable turns a text
 * component into plain text and refuses styles it cannot reproduce. statsSuffix passes a tab row's
 * profile and shown name to a Hypixel decoration.
 */
package neutron.adapter.common.badges;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import neutron.spi.port.HypixelTabStats;

final class BadgeIdentity {
    /**
     * These are internal class prefixes and descriptors joined into the member keys given to
     * BadgeBindings. NAME_SLOT is a placeholder sent through team formatting, so its position in
     * the result marks where the profile name goes.
     */
    private static final String E = "net/minecraft/world/entity/Entity", PLAYER = "net/minecraft/world/entity/player/Player", NET = "net/minecraft/client/multiplayer/", INFO = NET + "PlayerInfo", LEVEL = "net/minecraft/world/level/", SCORES = "net/minecraft/world/scores/", PROFILE = "Lcom/mojang/authlib/GameProfile;", UUID_TYPE = "Ljava/util/UUID;", NAME_SLOT = "{player}";
    /**
     * USER accepts 1 to 16 letters, digits or underscores. READABLE_FORMAT matches one
     * section-sign code, case-insensitively, for a hex digit or the letters l to o and r.
     */
    private static final Pattern USER = Pattern.compile("[A-Za-z0-9_]{1,16}"), READABLE_FORMAT = Pattern.compile("(?i)§[0-9a-fl-or]");
    /**
     * spectator and plainFont are reference values read once, so that later checks are cheap
     * comparisons. emptyStyle is the root style passed to every visit.
     */
    private final Object client, spectator, plainFont, emptyStyle;
    private final Class<?> playerType, visitorType;
    private final MethodHandle local, world, connection, entityWorld, playerById, rowById, rowProfile, gameMode, account, accountId, profile, uuid, profileId, profileName, team, canonical, display, literal, invisible, invisibleTo, spectating, firstHud, secondHud, hidden, visit, font, obfuscated;

    /**
     * If any member cannot be bound, construction throws, so an instance has every handle set
     * except secondHud on some releases. The release string chooses between member shapes.
     */
    BadgeIdentity(String release, BadgeBindings bindings, Object client) throws ReflectiveOperationException {
        this.client = client;
        playerType = bindings.type(PLAYER);
        local = bindings.field("net/minecraft/client/Minecraft#player");
        String user = "net/minecraft/client/User";
        account = bindings.method("net/minecraft/client/Minecraft#getUser()" + BadgeBindings.ref(user));
        accountId = bindings.method(user + "#getProfileId()" + UUID_TYPE);
        world = bindings.field("net/minecraft/client/Minecraft#level");
        connection = bindings.method("net/minecraft/client/Minecraft#getConnection()" + BadgeBindings.ref(NET + "ClientPacketListener"));
        rowById = bindings.method(NET + "ClientPacketListener#getPlayerInfo(Ljava/util/UUID;)" + BadgeBindings.ref(INFO));
        playerById = bindings.method(LEVEL + "EntityGetter#getPlayerByUUID(Ljava/util/UUID;)" + BadgeBindings.ref(PLAYER));
        entityWorld = bindings.method(E + "#level()" + BadgeBindings.ref(LEVEL + "Level"));
        // spectator holds the static SPECTATOR value, so a row's game mode is compared with it by
        // reference.
        String mode = LEVEL + "GameType"; gameMode = bindings.method(INFO + "#getGameMode()" + BadgeBindings.ref(mode)); spectator = BadgeBindings.call(bindings.staticField(mode + "#SPECTATOR")); rowProfile = bindings.method(INFO + "#getProfile()" + PROFILE); profile = bindings.method(PLAYER + "#getGameProfile()" + PROFILE);
        // Older releases expose GameProfile getters, newer ones record accessors
        boolean old = release.equals("1.20.1") || release.equals("1.21.4"); Class<?> auth = profile.type().returnType(); MethodHandles.Lookup lookup = MethodHandles.publicLookup(); profileId = lookup.unreflect(auth.getMethod(old ? "getId" : "id")); profileName = lookup.unreflect(auth.getMethod(old ? "getName" : "name"));
        uuid = bindings.method(E + "#getUUID()" + UUID_TYPE); spectating = bindings.method(E + "#isSpectator()Z"); invisible = bindings.method(E + "#isInvisible()Z"); invisibleTo = bindings.method(E + "#isInvisibleTo(" + BadgeBindings.ref(PLAYER) + ")Z");
        // On 26.2 and 26.3 the hidden state is read through Minecraft.gui, then Gui.hud, via
        // isHidden(). Otherwise it is read from the hideGui field of Minecraft.options, and
        // secondHud stays null, which visible uses to pick the path.
        if (release.equals("26.2") || release.equals("26.3")) { firstHud = bindings.field("net/minecraft/client/Minecraft#gui"); secondHud = bindings.field("net/minecraft/client/gui/Gui#hud"); hidden = bindings.method("net/minecraft/client/gui/Hud#isHidden()Z"); }
        else { firstHud = bindings.field("net/minecraft/client/Minecraft#options"); secondHud = null; hidden = bindings.field("net/minecraft/client/Options#hideGui"); }
        // getTeam returns Team on 1.20.1 and PlayerTeam otherwise; the result is only passed on to
        // formatNameForTeam.
        team = bindings.method(E + "#getTeam()" + BadgeBindings.ref(SCORES + (release.equals("1.20.1") ? "Team" : "PlayerTeam")));
        canonical = bindings.factory("net/minecraft/world/scores/PlayerTeam#formatNameForTeam(" + BadgeBindings.ref("net/minecraft/world/scores/Team") + BadgeBindings.ref("net/minecraft/network/chat/Component") + ")" + BadgeBindings.ref("net/minecraft/network/chat/MutableComponent"));
        display = bindings.method(E + "#getDisplayName()" + BadgeBindings.ref("net/minecraft/network/chat/Component")); literal = bindings.factory("net/minecraft/network/chat/Component#literal(Ljava/lang/String;)" + BadgeBindings.ref("net/minecraft/network/chat/MutableComponent"));
        // plainFont is the font of Style.EMPTY, and readable rejects any run whose font differs.
        // The font getter returns ResourceLocation on the older releases and FontDescription on
        // the rest.
        String visitor = "net/minecraft/network/chat/FormattedText$StyledContentConsumer"; visitorType = bindings.type(visitor); visit = bindings.method("net/minecraft/network/chat/Component#visit(" + BadgeBindings.ref(visitor) + BadgeBindings.ref("net/minecraft/network/chat/Style") + ")Ljava/util/Optional;"); emptyStyle = BadgeBindings.call(bindings.staticField("net/minecraft/network/chat/Style#EMPTY")); font = bindings.method("net/minecraft/network/chat/Style#getFont()" + BadgeBindings.ref(old ? "net/minecraft/resources/ResourceLocation" : "net/minecraft/network/chat/FontDescription")); plainFont = BadgeBindings.call(font, emptyStyle); obfuscated = bindings.method("net/minecraft/network/chat/Style#isObfuscated()Z");
    }

    /**
     * Both accessors read live client state on every call, so their results may be null between
     * worlds or connections.
     */
    Object world() { return BadgeBindings.call(world, client); }
    Object connection() { return BadgeBindings.call(connection, client); }

    /**
     * Gives the local player's UUID only when every source agrees; otherwise it gives null.
     */
    UUID localId() { return localId(BadgeBindings.call(local, client), world(), connection()); }
    private UUID localId(Object player, Object level, Object net) {
        // Fails when the client has no player, world or connection, or when the player entity's
        // level is not the client's current world by identity.
        if (player == null || level == null || net == null || BadgeBindings.call(entityWorld, player) != level) return null;
        UUID id = (UUID) BadgeBindings.call(uuid, player); Object identity = BadgeBindings.call(profile, player), user = BadgeBindings.call(account, client);
        // The entity UUID must equal both the profile id and the session user's profile id.
        // Looking that UUID up in the world must also return this same entity.
        return id == null || identity == null || user == null || !id.equals(BadgeBindings.call(profileId, identity)) || !id.equals(BadgeBindings.call(accountId, user))
                || BadgeBindings.call(playerById, level, id) != player ? null : id;
    }

    /**
     * With tab false, subject is an entity and must be a Player. With tab true, subject is a tab
     * row and its profile supplies the id. No visibility checks are made here.
     */
    UUID tierSubject(boolean tab, Object subject) {
        if (subject == null) return null;
        if (!tab) return playerType.isInstance(subject) ? (UUID) BadgeBindings.call(uuid, subject) : null;
        Object profile = BadgeBindings.call(rowProfile, subject); return profile == null ? null : (UUID) BadgeBindings.call(profileId, profile);
    }

    /**
     * Leaves out the local player entity by reference, then applies the full visibility checks.
     */
    UUID visibleRemotePlayer(Object actor) { return actor == BadgeBindings.call(local, client) ? null : visiblePlayer(actor); }
    /**
     * The entity's own display name is used as the shown name.
     */
    UUID visiblePlayer(Object actor) { return playerType.isInstance(actor) ? visible(false, actor, BadgeBindings.call(display, actor)) : null; }

    /**
     * Returns the subject's UUID only when every check passes, and null on the first failure. It
     * is never non-null unless localId validates the viewer.
     */
    UUID visible(boolean tab, Object subject, Object name) {
        Object level = world(), net = connection(), viewer = BadgeBindings.call(local, client);
        if (name == null || subject == null || localId(viewer, level, net) == null) return null;
        Object hud = BadgeBindings.call(firstHud, client);
        // Nothing gets a badge while the GUI is hidden or the viewer is spectating. The hidden
        // handle is applied to the options object directly when secondHud is null, and otherwise
        // to Gui.hud.
        if (((Boolean) BadgeBindings.call(hidden, secondHud == null ? hud : BadgeBindings.call(secondHud, hud))) || ((Boolean) BadgeBindings.call(spectating, viewer))) return null;
        Object player = subject, row;
        if (tab) {
            // A row is resolved to the loaded entity with the same profile id. If that player is
            // not loaded, player becomes null and fails the type check below.
            Object rowIdentity = BadgeBindings.call(rowProfile, subject); if (rowIdentity == null) return null; Object rowId = BadgeBindings.call(profileId, rowIdentity); if (rowId == null) return null; player = BadgeBindings.call(playerById, level, rowId);
        }
        // The player must be in the viewer's world and must not be spectating, invisible, or
        // invisible to the viewer.
        if (!playerType.isInstance(player) || BadgeBindings.call(entityWorld, player) != level || ((Boolean) BadgeBindings.call(spectating, player)) || ((Boolean) BadgeBindings.call(invisible, player)) || ((Boolean) BadgeBindings.call(invisibleTo, player, viewer))) return null;
        UUID id = (UUID) BadgeBindings.call(uuid, player); Object identity = BadgeBindings.call(profile, player);
        if (id == null || identity == null || !id.equals(BadgeBindings.call(profileId, identity)) || player != BadgeBindings.call(playerById, level, id)) return null;
        // The id must have a tab row, and for tab subjects that row must be the subject itself, by
        // reference.
        row = BadgeBindings.call(rowById, net, id); if (row == null || tab && row != subject) return null;
        Object listed = BadgeBindings.call(rowProfile, row); if (listed == null || !id.equals(BadgeBindings.call(profileId, listed))) return null;
        Object mode = BadgeBindings.call(gameMode, row);
        String user = (String) BadgeBindings.call(profileName, identity);
        // The row needs a non-spectator game mode. The entity profile name must equal the row's
        // profile name and match USER.
        if (mode == null || mode == spectator || user == null || !user.equals(BadgeBindings.call(profileName, listed)) || !USER.matcher(user).matches()) return null;
        // The shown name must match exactly what the team formatting produces for this profile name
        String pattern = readable(BadgeBindings.call(canonical, BadgeBindings.call(team, player), BadgeBindings.call(literal, NAME_SLOT))); if (pattern == null) return null;
        // The placeholder must appear exactly once. For example, "[A] {player}" gives slot 4,
        // while a prefix that itself contains "{player}" makes the first and last index differ.
        int slot = pattern.indexOf(NAME_SLOT); if (slot < 0 || slot != pattern.lastIndexOf(NAME_SLOT)) return null;
        // Taking "[A] {player}" with user "Steve" gives expected "[A] Steve".
        String expected = pattern.substring(0, slot) + user + pattern.substring(slot + NAME_SLOT.length());
        // Both the entity's current display name and the given name must render exactly to
        // expected.
        return expected.equals(readable(BadgeBindings.call(display, player))) && expected.equals(readable(name)) ? id : null;
    }

    /**
     * Returns "" when there is no row, the row has no profile, or the name is unreadable. It makes
     * no visibility checks, so the caller's visible flag is passed through unchanged.
     */
    String statsSuffix(HypixelTabStats.Decoration decoration, Object row, Object name, boolean visible) {
        if (row == null) return "";
        Object profile = BadgeBindings.call(rowProfile, row); if (profile == null) return ""; String displayed = readable(name); if (displayed == null) return "";
        return decoration.suffix((UUID) BadgeBindings.call(profileId, profile), (String) BadgeBindings.call(profileName, profile), displayed, visible);
    }

    private String readable(Object component) {
        if (component == null) return null; StringBuilder text = new StringBuilder();
        // Stops on obfuscated runs, non-default fonts, dangling format codes or text beyond 1024 chars
        Object visitor = Proxy.newProxyInstance(visitorType.getClassLoader(), new Class<?>[]{visitorType}, (proxy, method, args) -> {
            // args[0] is the run's style and args[1] its text. Returning Optional.of(true) ends
            // the visit early, and an empty Optional continues it. For example, with 1000 chars
            // collected, a 30-char run exceeds the remaining 24 and stops the visit.
            String run = (String) args[1]; if (((Boolean) BadgeBindings.call(obfuscated, args[0]))
                || !Objects.equals(plainFont, BadgeBindings.call(font, args[0])) || run.endsWith("§") || run.length() > 1024 - text.length()) return Optional.of(true);
            text.append(run); return Optional.empty();
        });
        // Any early stop makes the whole component unreadable, so partial text is never returned.
        if (((Optional<?>) BadgeBindings.call(visit, component, visitor, emptyStyle)).isPresent()) return null;
        String rendered = text.toString(); if (rendered.indexOf('§') < 0) return rendered;
        // Recognised codes are removed, and any section sign left over makes the result null. For
        // example, "§aSteve" becomes "Steve", while "§zSteve" gives null.
        String plain = READABLE_FORMAT.matcher(rendered).replaceAll(""); return plain.indexOf('§') < 0 ? plain : null;
    }
}

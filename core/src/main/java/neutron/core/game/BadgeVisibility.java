/*
 * Decides, by reflection into the running game, whether a nametag or tab row may carry a badge.
 * The constructor resolves every class, field and method once for the given mapping namespace and
 * throws if any is missing. visibleName is the shared check: it returns the name the game
 * currently shows for an entity only when the local player, world, visibility, spectator state,
 * profile and tab row all agree. visibleLabel and visibleTab compare a given text with that name,
 * allowing colour-code differences and TierTagger decorations. Every query reads live game state,
 * so results follow the current frame.
 */
package neutron.core.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.regex.Pattern;

import neutron.core.mapping.Mappings;
import neutron.core.module.mods.tiertagger.TierTaggerModule;

/**
 * Resolves nametag and tab badges through one live visibility check: the current
 * world contains a visible, non-spectator player entity with a matching game
 * profile, a tab row with that profile is present in a non-spectator mode, and
 * the nametag is derived only from that entity's current display name.
 */
public final class BadgeVisibility {
    /**
     * A profile name must be 1 to 16 letters, digits or underscores before any badge is allowed.
     */
    private static final Pattern USERNAME = Pattern.compile("[a-zA-Z0-9_]{1,16}");
    /**
     * Matches a section sign followed by a colour digit or letter a to f, r, or l to o, in either
     * case; sameName strips these before comparing. The k code is not included.
     */
    private static final Pattern COLORS = Pattern
            .compile("(?i)\u00a7[0-9a-frl-o]");

    private final Object minecraft;
    private final Class<?> playerType;
    private final Field player, world, settings, hideGui, entityWorld;
    private final Method id, invisible, invisibleTo, spectator, byUuid, infoGameType, profile,
            profileId, profileName, team, formatName, displayName, formatted, playerProfile,
            netHandler, infoById;
    private final Object spectatorMode;

    public BadgeVisibility(final GameAccessImpl game) throws ReflectiveOperationException {
        this(game.visualMinecraft().getClass(), game.visualMappings(), game.visualMinecraft());
    }

    BadgeVisibility(final Class<?> mc, final Mappings names, final Object minecraft)
            throws ReflectiveOperationException {
        this.minecraft = minecraft;
        final ClassLoader loader = mc.getClassLoader();
        playerType = Mappings.GameClass.ENTITY_PLAYER.resolve(names, loader);
        player = mc.getField(Mappings.Member.PLAYER.in(names));
        world = mc.getField(Mappings.Member.WORLD.in(names));
        settings = mc.getField(Mappings.Member.SETTINGS.in(names));
        hideGui = settings.getType().getField(Mappings.Member.HIDE_GUI.in(names));
        final Class<?> entity = Mappings.GameClass.ENTITY.resolve(names, loader);
        entityWorld = entity.getField(Mappings.Member.ENTITY_WORLD.in(names));
        id = entity.getMethod(Mappings.Member.GET_UNIQUE_ID.in(names));
        invisible = entity.getMethod(Mappings.Member.IS_INVISIBLE.in(names));
        invisibleTo = entity.getMethod(Mappings.Member.IS_INVISIBLE_TO.in(names), playerType);
        spectator = playerType.getMethod(Mappings.Member.IS_SPECTATOR.in(names));
        byUuid = world.getType().getMethod(Mappings.Member.WORLD_PLAYER_BY_UUID.in(names), UUID.class);
        final Class<?> info = Mappings.GameClass.PLAYER_INFO.resolve(names, loader);
        netHandler = mc.getMethod(Mappings.Member.GET_NET_HANDLER.in(names));
        infoById = netHandler.getReturnType().getMethod(Mappings.Member.GET_PLAYER_INFO.in(names), UUID.class);
        infoGameType = info.getMethod(Mappings.Member.PLAYER_INFO_GAME_TYPE.in(names));
        // The spectator constant is read once here; visibleName later compares the tab row's mode
        // with it by identity.
        spectatorMode = infoGameType.getReturnType().getField(Mappings.Member.SPECTATOR_GAME_TYPE.in(names)).get(null);
        profile = info.getMethod(Mappings.Member.PLAYER_INFO_PROFILE.in(names));
        // getId and getName are looked up by fixed names on the profile type, not through the
        // mappings.
        profileId = profile.getReturnType().getMethod("getId");
        profileName = profile.getReturnType().getMethod("getName");
        team = playerType.getMethod(Mappings.Member.PLAYER_TEAM.in(names));
        formatName = Mappings.GameClass.SCORE_PLAYER_TEAM.resolve(names, loader)
                .getMethod(Mappings.Member.FORMAT_PLAYER_NAME.in(names),
                        Mappings.GameClass.TEAM.resolve(names, loader), String.class);
        displayName = playerType.getMethod(Mappings.Member.DISPLAY_NAME.in(names));
        formatted = displayName.getReturnType().getMethod(Mappings.Member.FORMATTED_TEXT.in(names));
        playerProfile = playerType.getMethod(Mappings.Member.VIEW_GET_GAME_PROFILE.in(names));
    }

    public Object worldIdentity() {
        return GameAccessImpl.get(world, minecraft);
    }

    /**
     * Returns the local player's profile id only when it equals the entity's own unique id. A
     * missing player or profile, or a mismatch, gives null.
     */
    public UUID localId() {
        final Object local = GameAccessImpl.get(player, minecraft);
        if (local == null) {
            return null;
        }
        final Object identity = GameAccessImpl.invoke(playerProfile, local);
        final UUID uuid = identity == null ? null : (UUID) GameAccessImpl.invoke(profileId, identity);
        return uuid != null && uuid.equals(GameAccessImpl.invoke(id, local)) ? uuid : null;
    }

    /** The tab row's profile id, or null; tier tags are asked by it. */
    public UUID rowId(final Object info) {
        final Object identity = info == null ? null : GameAccessImpl.invoke(profile, info);
        return identity == null ? null : (UUID) GameAccessImpl.invoke(profileId, identity);
    }

    /** The player's unique id, or null where the labelled entity is no player. */
    public UUID playerId(final Object entity) {
        return playerType.isInstance(entity) ? (UUID) GameAccessImpl.invoke(id, entity) : null;
    }

    public boolean visiblePlayer(final Object entity) {
        return visibleName(entity, null) != null;
    }

    /**
     * The caller may pass the tab row it already has; otherwise the row is looked up through the
     * net handler by profile id. Each check that fails returns null straight away.
     */
    private String visibleName(final Object entity, Object row) {
        final Object local = GameAccessImpl.get(player, minecraft);
        final Object level = GameAccessImpl.get(world, minecraft);
        // The entity must be a player in the same world object as the client's current world. The
        // GUI must not be hidden, neither player may be a spectator, and the entity must be
        // neither invisible nor invisible to the local player.
        if (local == null || level == null || !playerType.isInstance(entity)
                || level != GameAccessImpl.get(entityWorld, entity) || (Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft))
                || (Boolean) GameAccessImpl.invoke(spectator, local)
                || (Boolean) GameAccessImpl.invoke(spectator, entity)
                || (Boolean) GameAccessImpl.invoke(invisible, entity)
                || (Boolean) GameAccessImpl.invoke(invisibleTo, entity, local)) {
            return null;
        }
        final Object identity = GameAccessImpl.invoke(playerProfile, entity);
        if (identity == null) {
            return null;
        }
        final UUID uuid = (UUID) GameAccessImpl.invoke(profileId, identity);
        final String name = (String) GameAccessImpl.invoke(profileName, identity);
        // The profile id must equal the entity's id, and the profile name must match USERNAME.
        if (uuid == null || !uuid.equals(GameAccessImpl.invoke(id, entity)) || name == null
                || !USERNAME.matcher(name).matches()) {
            return null;
        }
        if (row == null) {
            final Object handler = GameAccessImpl.invoke(netHandler, minecraft);
            row = handler == null ? null : GameAccessImpl.invoke(infoById, handler, uuid);
        }
        // The tab row must hold a profile equal to the entity's, which ties a row passed in by
        // visibleTab to this entity.
        if (row == null || !identity.equals(GameAccessImpl.invoke(profile, row))) {
            return null;
        }
        final Object mode = GameAccessImpl.invoke(infoGameType, row);
        if (mode == null || mode == spectatorMode) {
            return null;
        }
        // formatName is called with a null target, so it runs as a static method. It gives the
        // team-formatted profile name, and the entity's display text is returned only when it
        // matches that name, exactly or after colour codes are stripped.
        final String canonical = (String) GameAccessImpl.invoke(formatName, null, GameAccessImpl.invoke(team, entity), name);
        final Object component = GameAccessImpl.invoke(displayName, entity);
        final String shown = component == null ? null : (String) GameAccessImpl.invoke(formatted, component);
        return sameName(shown, canonical) ? shown : null;
    }

    public boolean visibleLabel(final Object entity, final String text) {
        return labelMatches(text, visibleName(entity, null));
    }

    /**
     * Finds the in-world entity by the row's profile id and runs the same check with this row. A
     * row whose player has no loaded entity gives false, because a null entity fails the
     * player-type test.
     */
    public boolean visibleTab(final Object info, final String text) {
        final Object level = GameAccessImpl.get(world, minecraft);
        if (info == null || level == null) {
            return false;
        }
        final Object identity = GameAccessImpl.invoke(profile, info);
        if (identity == null) {
            return false;
        }
        final UUID uuid = (UUID) GameAccessImpl.invoke(profileId, identity);
        if (uuid == null) {
            return false;
        }
        final Object entity = GameAccessImpl.invoke(byUuid, level, uuid);
        return labelMatches(text, visibleName(entity, info));
    }

    /**
     * Exact or colour-stripped equality passes first; otherwise TierTaggerModule decides whether
     * the text is the shown name with decoration. A null shown name always fails.
     */
    private static boolean labelMatches(final String text, final String shown) {
        return sameName(text, shown)
                || shown != null && text != null && TierTaggerModule.isDecoratedName(text, shown);
    }

    private static boolean sameName(final String left, final String right) {
        if (left == null || right == null || left.indexOf("\u00a7k") >= 0
                || left.indexOf("\u00a7K") >= 0) {
            return false;
        }
        return left.equals(right)
                || COLORS.matcher(left).replaceAll("").equals(COLORS.matcher(right).replaceAll(""));
    }
}

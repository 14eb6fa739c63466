/*
 * Switches the signed-in account of a running 1.8.9 client through reflection on the client
 * object. The constructor resolves every field and method once through the mappings, so later
 * calls only read or invoke them. title, current and disconnected inspect the live client, and
 * prepare builds the new session and fresh property maps ahead of time. The returned change must
 * run only while disconnected holds, and it swaps the maps first and the session last. signedIn
 * reads the client's own session as the account the menu lists.
 */
package neutron.adapter.legacy189;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;
import neutron.core.portable.accounts.AccountGame;
import neutron.core.portable.accounts.GameAccounts;

/**
 * Replaces the 1.8.9 client session by reflection once the client has left every world,
 * resetting its property maps and restoring them if the switch fails.
 */
final class LegacyAccountGame implements AccountGame {
    private final Object client;
    private final Mappings mappings;
    private final Field session;
    private final Field world;
    private final Field player;
    private final Field screen;
    private final Field network;
    private final Method integrated;
    private final Method connection;
    private final Method profile;
    private final Class<?> mainMenu;
    /**
     * Every non-static PropertyMap field declared on the client class, in reflection order;
     * prepare and its change rely on index i of their own lists belonging to field i of this one.
     */
    private final List<Field> propertyMaps = new ArrayList<>();

    LegacyAccountGame(GameAccessImpl game) throws Exception {
        this(game.visualMinecraft(), game.visualMappings());
    }

    LegacyAccountGame(Object client, Mappings mappings) throws Exception {
        this.client = client;
        this.mappings = mappings;
        Class<?> mc = client.getClass();
        session = field(Mappings.Member.VIEW_MC_SESSION);
        world = field(Mappings.Member.WORLD);
        player = field(Mappings.Member.PLAYER);
        screen = field(Mappings.Member.CURRENT_SCREEN);
        network = field(Mappings.Member.VIEW_MY_NETWORK_MANAGER);
        // getMethod finds only public no-argument methods, though they may come from supertypes,
        // while field looks only at fields declared directly on the client class.
        integrated = mc.getMethod(Mappings.Member.IS_SINGLEPLAYER.in(mappings));
        connection = mc.getMethod(Mappings.Member.GET_NET_HANDLER.in(mappings));
        // The profile getter is looked up on the session field's declared type, so current works
        // only while the stored session is of that type.
        profile = session.getType().getMethod(Mappings.Member.SESSION_PROFILE.in(mappings));
        mainMenu = Mappings.GameClass.MAIN_MENU.resolve(mappings, mc.getClassLoader());
        // The field type is compared by class name, so no reference to the authlib class is needed
        // here.
        for (Field f : mc.getDeclaredFields()) if (f.getType().getName().equals("com.mojang.authlib.properties.PropertyMap")
                && !Modifier.isStatic(f.getModifiers())) { f.setAccessible(true); propertyMaps.add(f); }
    }

    private Field field(Mappings.Member key) throws Exception {
        // setAccessible allows private fields to be read and written; a mapped name that does not
        // exist fails construction with NoSuchFieldException.
        Field f = client.getClass().getDeclaredField(key.in(mappings)); f.setAccessible(true); return f;
    }

    /**
     * True only while the current screen is an instance of the mapped main menu class; a null
     * screen gives false.
     */
    public boolean title() throws Exception { return mainMenu.isInstance(screen.get(client)); }
    public UUID current() throws Exception {
        Object p = profile.invoke(session.get(client));
        // getId is called reflectively on whatever the profile getter returns, and a null profile
        // throws NullPointerException here.
        return (UUID) p.getClass().getMethod("getId").invoke(p);
    }

    public boolean disconnected() throws Exception {
        // Every condition must hold: no world, player or network manager, not singleplayer, no net
        // handler, and no connecting screen. The connecting-screen class is resolved again on each
        // call.
        return world.get(client) == null && player.get(client) == null
                && network.get(client) == null && !((Boolean) integrated.invoke(client))
                && connection.invoke(client) == null
                && !Mappings.GameClass.CONNECTING_SCREEN.resolve(mappings,
                client.getClass().getClassLoader()).isInstance(screen.get(client));
    }

    /**
     * The session the client runs with; a Mojang-type session is the one prepare makes for a
     * Microsoft account. Empty without a profile.
     */
    List<GameAccounts.Account> signedIn() throws Exception {
        Object current = session.get(client);
        Object p = current == null ? null : profile.invoke(current);
        if (p == null) return Collections.emptyList();
        Class<?> type = session.getType();
        Object kind = type.getMethod(Mappings.Member.SESSION_TYPE.in(mappings)).invoke(current);
        return Collections.singletonList(new GameAccounts.Account(
                (UUID) p.getClass().getMethod("getId").invoke(p),
                (String) p.getClass().getMethod("getName").invoke(p),
                kind != null && "mojang".equalsIgnoreCase(kind.toString()),
                (String) type.getMethod(Mappings.Member.SESSION_TOKEN.in(mappings)).invoke(current)));
    }

    public AccountGame.Change prepare(UUID id, String name, boolean microsoft, String token) throws Exception {
        // Uses the session type's public four-String constructor with the name, the UUID as 32 hex
        // digits without dashes, the token and an account type string chosen by the microsoft
        // flag.
        Object login = session.getType()
                .getConstructor(String.class, String.class, String.class, String.class)
                .newInstance(name, id.toString().replace("-", ""), token,
                        microsoft ? "mojang" : "legacy");
        List<Object> empty = new ArrayList<>();
        // One new empty map per property field, made with that field type's no-argument
        // constructor and stored in the same order as propertyMaps.
        for (Field f : propertyMaps) empty.add(f.getType().getConstructor().newInstance());
        return () -> {
            // The check runs when the change runs, not in prepare, so prepare may be called while
            // the client is still in a world.
            if (!disconnected()) throw new IllegalStateException(
                    "Leave the world to switch accounts");
            List<Object> previous = new ArrayList<>();
            // The current maps are captured before any write so the rollback can put back exactly
            // what was there.
            for (Field mapField : propertyMaps) previous.add(mapField.get(client));
            int applied = 0;
            try {
                // applied counts fields already replaced; if the third set throws, applied is 2
                // and only the first two fields are restored.
                for (Field mapField : propertyMaps) { mapField.set(client, empty.get(applied)); applied++; }
                // The session is written last, so if it throws every map is restored and the
                // session keeps its old value.
                session.set(client, login);
            } catch (Exception failure) {
                // Restores in reverse order, then rethrows the original failure.
                while (applied > 0) { applied--; propertyMaps.get(applied).set(client, previous.get(applied)); }
                throw failure;
            }
        };
    }
}

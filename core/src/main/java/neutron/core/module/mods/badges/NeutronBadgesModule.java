/*
 * The Neutron Badges module as far as outfits go. While enabled and given a valid service URL it
 * runs a BadgeWorker for the signed-in account: the wardrobe's outfit is broadcast through it,
 * and remoteCosmetics asks it for another player's outfit by that player's UUID, queueing a lookup
 * whenever the answer is missing or stale; badge does the same for the tab list and name labels,
 * as the tab, head and own-badge settings allow. Changing the URL while enabled restarts the
 * worker, as does a change of the signed-in account, which on 1.8.9 the game's signer
 * (LegacyBadgeAccounts) publishes each tick while broadcasting. On the modern releases the
 * adapter's BadgePresence port draws the badges in the tab list and on name tags and poses other
 * players' emotes from the worker's lookups, and publishes the signed-in account.
 */
package neutron.core.module.mods.badges;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import neutron.bridge.BadgeSessions;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.mods.emotes.EmoteEvents;
import neutron.core.module.mods.emotes.LocalEmoteAccess;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.LocalEmotes;

/** Shares the wardrobe outfit and fetches other players' outfits. */
public final class NeutronBadgesModule extends Module {
    private final StringSetting service = register(new StringSetting("Service URL", "", 512, false,
            "https://", value -> value.isEmpty() || BadgeWorker.validServiceUrl(value)));
    private final BoolSetting broadcast = register(new BoolSetting("Broadcast", true));
    private final BoolSetting tab = register(new BoolSetting("Tab Badges", true));
    private final BoolSetting head = register(new BoolSetting("Head Badges", true));
    private final BoolSetting showOwn = register(new BoolSetting("Show Own", true));
    private final ModeSetting style = register(new ModeSetting("Style", new String[] {"Classic", "Monochrome"}, "Classic"));
    /** A player class's UUID getter, found under whichever namespace names it; null if none. */
    private final ClassValue<Method> uniqueId = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> type) {
            for (Mappings names : Mappings.values()) {
                try {
                    Method method = type.getMethod(Mappings.Member.GET_UNIQUE_ID.in(names));
                    if (method.getReturnType() == UUID.class) return method;
                } catch (ReflectiveOperationException | RuntimeException absent) {
                }
            }
            return null;
        }
    };
    private Map<String, String> cosmetics = Collections.emptyMap();
    private volatile BadgeWorker worker;
    /** The adapter's badge port on the modern releases, else null. */
    private final BadgePresence presence;
    /** Answers the port from the running worker; nothing while none runs. */
    private final BadgePresence.Lookup lookup = new BadgePresence.Lookup() {
        @Override
        public String badge(long epoch, UUID id, boolean showOwn) {
            BadgeWorker current = worker;
            if (current == null || id == null || !showOwn && id.equals(presence.localId())) return null;
            current.request(id);
            return current.badge(id);
        }

        @Override
        public Map<String, String> cosmetics(long epoch, UUID id) {
            BadgeWorker current = worker;
            if (current == null || id == null) return Collections.emptyMap();
            current.request(id);
            return current.cosmetics(id);
        }

        @Override
        public LocalEmotes.Pose emotePose(long epoch, UUID id) {
            BadgeWorker current = worker;
            return current == null ? null : LocalEmoteAccess.pose(current.rendered(id));
        }
    };
    /** The account the worker was started with, and on 1.8.9 the game's signer and local player. */
    private BadgeSessions.Account account;
    private LegacyBadgeAccounts accounts;
    private Supplier<UUID> localId;

    public NeutronBadgesModule(GameAccess game) {
        super(game, "Neutron Badges", "Shares your outfit and shows other Neutron players' outfits.",
                Category.MISC);
        presence = game.feature(BadgePresence.class).orElse(null);
        service.onChange(() -> {
            if (isEnabled()) {
                stop();
                start();
            }
        });
        broadcast.onChange(() -> {
            BadgeWorker current = worker;
            if (current != null) current.setBroadcast(broadcast.get());
        });
    }

    /** The game's signer, updated each tick with the local player while broadcasting. */
    public void accounts(LegacyBadgeAccounts accounts, Supplier<UUID> localId) {
        this.accounts = accounts;
        this.localId = localId;
    }

    /**
     * A changed account restarts the worker, so it publishes as the player now signed in; on the
     * modern releases the port's account and settings are kept current.
     */
    @Override
    public void onTick() {
        if (accounts != null) accounts.update(broadcast.get() ? localId.get() : null);
        synchronized (this) {
            if (presence != null && worker != null) configure(true);
            if (worker != null && account != BadgeSessions.current()) {
                stop();
                start();
            }
        }
    }

    @Override
    protected void onEnable() {
        start();
    }

    @Override
    protected void onDisable() {
        stop();
        if (accounts != null) accounts.update(null);
    }

    /** Badges in the tab list and on name tags as the settings say. */
    private void configure(boolean on) {
        presence.configure(on && tab.get(), on && head.get(), false, on && showOwn.get(), style.get(),
                on && broadcast.get());
    }

    private synchronized void start() {
        if (!BadgeWorker.validServiceUrl(service.get())) return;
        if (presence != null) configure(true);
        account = BadgeSessions.current();
        BadgeWorker started = new BadgeWorker(service.get(), account);
        started.setBroadcast(broadcast.get());
        started.setCosmetics(cosmetics);
        started.start();
        worker = started;
        EmoteEvents.setListener(started::setEmote);
        EmoteEvents.setRemoteResolver(started::rendered);
        if (presence == null) return;
        presence.setLookup(lookup);
        game.feature(LocalEmotes.class).ifPresent(port -> port.remoteEnabled(true));
    }

    private synchronized void stop() {
        EmoteEvents.setListener(null);
        EmoteEvents.setRemoteResolver(null);
        if (presence != null && worker != null) {
            presence.setLookup(null);
            configure(false);
            game.feature(LocalEmotes.class).ifPresent(port -> port.remoteEnabled(false));
        }
        if (worker != null) worker.close();
        worker = null;
    }

    /** The outfit to broadcast; kept for a worker started later. */
    public synchronized void setCosmetics(Map<String, String> values) {
        cosmetics = values == null ? Collections.<String, String>emptyMap() : values;
        if (worker != null) worker.setCosmetics(cosmetics);
    }

    /** The player's known outfit, or null while none is known or no worker runs. */
    public Map<String, String> remoteCosmetics(Object entity) {
        BadgeWorker current = worker;
        UUID id = uuid(entity);
        if (current == null || id == null) return null;
        current.request(id);
        Map<String, String> outfit = current.cosmetics(id);
        return outfit == null || outfit.isEmpty() ? null : outfit;
    }

    /**
     * The player's badge for a tab row or a name label, or null where that place shows none or it
     * is not known yet; an unknown one is looked up.
     */
    public String badge(UUID id, boolean inTab, boolean own) {
        BadgeWorker current = worker;
        if (current == null || id == null || !(inTab ? tab.get() : head.get()) || own && !showOwn.get()) return null;
        current.request(id);
        return current.badge(id);
    }

    /** The badge art's style. */
    public String style() {
        return style.get();
    }

    private UUID uuid(Object entity) {
        if (entity == null) return null;
        Method getter = uniqueId.get(entity.getClass());
        try {
            return getter == null ? null : (UUID) getter.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return null;
        }
    }
}

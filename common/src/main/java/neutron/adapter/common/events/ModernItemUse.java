/*
 * Reports the registry id of each item the local player uses on the client thread. bind builds the
 * instance and adds a hook on ItemStack#use whose observer passes args[0], args[1] and args[2] to
 * observe as item, level and player. observe filters by listener, thread and identity with the
 * current level and player, then looks the item up in the item registry. session separately hands
 * out a token that changes whenever the level or player object changes.
 */
package neutron.adapter.common.events;

import java.lang.invoke.MethodHandle;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.ItemUseFeed;

/// Local player's item use, reported by the used item's registry key.
public final class ModernItemUse implements ItemUseFeed {
    public static final String EVENT = "local-item-use";
    private final Object client;
    private final Supplier<Object> level;
    private final Supplier<Object> player;
    private final MethodHandle clientThread;
    private final MethodHandle registry;
    private final MethodHandle key;
    /**
     * Level and player seen by the last session call, and the token issued for that pair.
     */
    private Object lastLevel;
    private Object lastPlayer;
    private Object token;
    /**
     * Volatile so that a listener stored by setUseListener is visible to observe on whichever
     * thread runs the hook.
     */
    private volatile Consumer<String> listener;

    private ModernItemUse(Host host, MemberBindings bindings,
                          Object client, Supplier<Object> level, Supplier<Object> player) {
        this.client = client;
        this.level = level;
        this.player = player;
        clientThread = bindings.bind(
                "net/minecraft/util/thread/BlockableEventLoop#isSameThread()Z",
                MemberBindings.Kind.VIRTUAL);
        registry = bindings.bind("net/minecraft/core/registries/BuiltInRegistries#ITEM",
                MemberBindings.Kind.GET_STATIC);
        // Only "1.20.1" and "1.21.4" bind a getKey that returns ResourceLocation. Every other
        // release id, including unknown ones, expects Identifier.
        String resource = switch (host.releaseId()) {
            case "1.20.1", "1.21.4" -> "ResourceLocation";
            default -> "Identifier";
        };
        key = bindings.bind("net/minecraft/core/Registry#getKey(Ljava/lang/Object;)"
                + "Lnet/minecraft/resources/" + resource + ";", MemberBindings.Kind.VIRTUAL);
    }

    public static ModernItemUse bind(
            Host host, MemberBindings bindings, Object client,
            Supplier<Object> level, Supplier<Object> player, List<HookSpec> hooks) {
        try {
            ModernItemUse feed = new ModernItemUse(host, bindings, client, level, player);
            hooks.add(hook(host.releaseId(), (events, args) ->
                    feed.observe(args[0], args[1], args[2])));
            return feed;
        } catch (UnresolvedSymbolException missing) {
            host.log("Cooldowns unavailable", missing);
            return null;
        }
    }

    /**
     * The return type in the hooked descriptor depends on the release. "1.20.1" ends the
     * descriptor with InteractionResultHolder, and every other id ends it with InteractionResult.
     */
    static HookSpec hook(String release, HookSpec.Observer observer) {
        String result = release.equals("1.20.1")
                ? "InteractionResultHolder" : "InteractionResult";
        String method = "net/minecraft/world/item/ItemStack#use"
                + "(Lnet/minecraft/world/level/Level;"
                + "Lnet/minecraft/world/entity/player/Player;"
                + "Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/" + result + ";";
        return new HookSpec(EVENT, method, HookSpec.Site.ITEM_USE, 1, List.of(), false, observer);
    }

    private void observe(Object item, Object world, Object actor) {
        Consumer<String> sink = listener;
        if (sink == null) return;
        // Uses on any thread other than the client's own event loop thread are ignored.
        if (!(boolean) MemberBindings.call(clientThread, client)) return;
        // The identity checks drop uses by other players and uses in a level that is no longer
        // current.
        if (world == null || actor == null || world != level.get() || actor != player.get()) return;
        Object id = MemberBindings.call(key, MemberBindings.call(registry), item);
        // getKey may return null, and in that case nothing is reported.
        if (id != null) sink.accept(id.toString());
    }

    /**
     * Compares by identity. The same non-null level and player return the same token, any change
     * creates a new Object, and a missing level or player gives null. Example: level A with player
     * P gives token T1, and repeated calls keep returning T1. Switching to player Q gives a fresh
     * T2.
     */
    public Object session() {
        Object world = level.get();
        Object actor = player.get();
        if (world != lastLevel || actor != lastPlayer) {
            lastLevel = world;
            lastPlayer = actor;
            token = world == null || actor == null ? null : new Object();
        }
        return token;
    }

    public void setUseListener(Consumer<String> listener) {
        this.listener = listener;
    }
}

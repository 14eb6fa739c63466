/*
 * Answers the post-effect code's questions about the client: which screen is open, what kind of
 * menu it is, and the local player's health fraction. The constructor resolves screen types and
 * member handles for the host release and builds suppliers that read live client state on every
 * call. A release with a missing member gets no instance; bind logs the failure and returns null.
 * Screens are classified with Class.isInstance against the bound types.
 */
package neutron.adapter.common.posteffects;

import java.lang.invoke.MethodHandle;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.UnresolvedSymbolException;
import neutron.spi.port.WorldPostInputs;

/** Reads the current screen, HUD visibility and player health for world post effects. */
public final class PostInputs implements WorldPostInputs {

    private final Supplier<Object> player;

    private final Supplier<Object> current;

    private final Supplier<Boolean> hidden;

    private final Class<?> inventory;
    private final Class<?> creative;
    private final Class<?> chat;
    private final Class<?> pause;
    private final Class<?> container;

    private final MethodHandle health;
    private final MethodHandle maximum;
    private final MethodHandle spectator;

    /**
     * @param host release identity and diagnostic output
     * @param bindings release-bound Minecraft member bindings
     * @param client live Minecraft.getInstance() reference
     * @param player current local player supplier
     * @return inputs for the release, or null when a member cannot be resolved
     */
    public static PostInputs bind(
            Host host, MemberBindings bindings, Object client, Supplier<Object> player) {
        try {
            // Any UnresolvedSymbolException thrown while resolving a type or member in the
            // constructor ends up here, so callers must handle a null result.
            return new PostInputs(host.releaseId(), bindings, client, player);
        } catch (UnresolvedSymbolException e) {
            host.log("World post inputs unavailable", e);
            return null;
        }
    }

    private PostInputs(
            String release,
            MemberBindings bindings,
            Object client,
            Supplier<Object> player) {
        this.player = player;
        var minecraft = "net/minecraft/client/Minecraft#";
        var gui = "net/minecraft/client/gui/";
        var screen = gui + "screens/";
        inventory = bindings.type(screen + "inventory/InventoryScreen");
        creative = bindings.type(screen + "inventory/CreativeModeInventoryScreen");
        container = bindings.type(screen + "inventory/AbstractContainerScreen");
        chat = bindings.type(screen + "ChatScreen");
        pause = bindings.type(screen + "PauseScreen");
        // On 26.2 and 26.3 the screen and HUD are reached through the gui field's Gui object; on
        // other releases through Minecraft.screen and Options.hideGui.
        if (release.equals("26.2") || release.equals("26.3")) {
            var root = bindings.bind(minecraft + "gui", MemberBindings.Kind.GET);
            var currentScreen = bindings.bind(
                    gui + "Gui#screen()L" + screen + "Screen;",
                    MemberBindings.Kind.VIRTUAL);
            // Each supplier walks the chain from client again on every call, so it reflects the
            // current screen rather than the one present at construction.
            current = () -> MemberBindings.call(currentScreen, MemberBindings.call(root, client));
            var overlay = bindings.bind(
                    gui + "Gui#hud", MemberBindings.Kind.GET);
            var hide = bindings.bind(
                    gui + "Hud#isHidden()Z", MemberBindings.Kind.VIRTUAL);
            hidden = () -> (boolean) MemberBindings.call(
                    hide, MemberBindings.call(overlay, MemberBindings.call(root, client)));
        } else {
            var currentScreen = bindings.bind(minecraft + "screen", MemberBindings.Kind.GET);
            current = () -> MemberBindings.call(currentScreen, client);
            var options = bindings.bind(minecraft + "options", MemberBindings.Kind.GET);
            var guiHidden = bindings.bind(
                    "net/minecraft/client/Options#hideGui", MemberBindings.Kind.GET);
            hidden = () -> (boolean) MemberBindings.call(
                    guiHidden, MemberBindings.call(options, client));
        }
        var living = "net/minecraft/world/entity/LivingEntity#";
        health = bindings.bind(living + "getHealth()F", MemberBindings.Kind.VIRTUAL);
        maximum = bindings.bind(living + "getMaxHealth()F", MemberBindings.Kind.VIRTUAL);
        spectator = bindings.bind(
                "net/minecraft/world/entity/Entity#isSpectator()Z",
                MemberBindings.Kind.VIRTUAL);
    }

    @Override
    public Object screen() {
        return current.get();
    }

    @Override
    public Menu kind(Object screen) {
        // Tests run in order and the first match wins, so a screen matching inventory, creative,
        // chat or pause is never reported as CONTAINER; a null screen matches nothing and gives
        // OTHER.
        return inventory.isInstance(screen) || creative.isInstance(screen)
                ? Menu.INVENTORY
                : chat.isInstance(screen)
                        ? Menu.CHAT
                        : pause.isInstance(screen)
                                ? Menu.PAUSE
                                : container.isInstance(screen) ? Menu.CONTAINER : Menu.OTHER;
    }

    @Override
    public float healthFraction() {
        var entity = player.get();
        // NaN means no health to show: there is no player, the HUD is hidden, or the player is a
        // spectator.
        if (entity == null
                || hidden.get()
                || (boolean) MemberBindings.call(spectator, entity)) {
            return Float.NaN;
        }
        var max = (float) MemberBindings.call(maximum, entity);
        // A non-positive maximum gives NaN instead of dividing by it; for example health 10 with
        // maximum 20 gives 0.5.
        return max > 0.0F ? (float) MemberBindings.call(this.health, entity) / max : Float.NaN;
    }
}

/*
 * Patches item rendering so a supplied policy decides foil for the drinkable and splash potion
 * items. The constructor loads a relay class into the client class loader, defining it from a
 * bundled resource when absent. It then binds the item, tint and static item accessors and
 * prepares a VisualInstallation with one VisualPatch, which install applies. policy publishes a
 * decision function to the relay's bind method under this instance's random token, and restore
 * clears that function before undoing the patch.
 */
package neutron.adapter.common.visual;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.ToIntBiFunction;

import neutron.adapter.common.binding.MemberBindings;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.port.PotionFoilAccess;

/** Lets a policy decide whether drinkable and splash potion bottles render with foil. */
final class PotionFoilHooks implements PotionFoilAccess {
    private static final String ITEM = "net/minecraft/world/item/";
    static final String RELAY = "neutron/bridge/PotionFoilRelay";
    /**
     * Random per instance; the same value goes to the relay's bind and to VisualInstallation.
     */
    private final long token = ThreadLocalRandom.current().nextLong();
    private final VisualInstallation installation;
    private final Method publish;
    private final Class<?> potionTint;
    private final MethodHandle getItem;
    private final MethodHandle getTints;
    private final Object drinkable;
    private final Object splash;
    private boolean closed;

    PotionFoilHooks(Host host, NameResolver names)
            throws ReflectiveOperationException, IOException {
        // The pass relay and the POTION_PASS_FOIL patch kind are chosen only for release 1.21.4 on
        // the neoforge loader.
        boolean passes = "1.21.4".equals(host.releaseId()) && "neoforge".equals(host.loader());
        String relayName = passes ? "neutron/bridge/PotionPassFoilRelay" : "neutron/bridge/PotionFoilRelay";
        ClassLoader loader = host.clientClass().getClassLoader();
        Class<?> anchor = Class.forName("neutron.bridge.Bridge", false, loader);
        Class<?> relay;
        // Locking on the Bridge class makes lookup and define one step, so two threads cannot both
        // miss and both define the relay, which would fail as a duplicate definition.
        synchronized (anchor) {
            try { relay = Class.forName(relayName.replace('/', '.'), false, loader); }
            catch (ClassNotFoundException absent) {
                try (InputStream input = PotionFoilHooks.class
                        .getResourceAsStream('/' + relayName + ".class")) {
                    if (input == null) throw new IOException("Missing potion foil relay", absent);
                    // privateLookupIn on Bridge defines the bytes in Bridge's class loader and
                    // package, so the relay must also sit under neutron/bridge.
                    relay = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup())
                            .defineClass(input.readAllBytes());
                }
            }
        }
        publish = relay.getMethod("bind", long.class, ToIntBiFunction.class);
        MemberBindings bindings = new MemberBindings(host, names);
        VisualPatch edit = patch(host.releaseId(), passes);
        // Class part of the patched method, for example
        // "net/minecraft/client/renderer/item/BlockModelWrapper"; its tints field is read from the
        // model argument.
        String owner = edit.method().split("#", 2)[0];
        // asType to (Object)Object lets the decision call invokeExact with plain Object arguments.
        getItem = bindings.bind(ITEM + "ItemStack#getItem()L" + ITEM + "Item;",
                MemberBindings.Kind.VIRTUAL)
                .asType(MethodType.methodType(Object.class, Object.class));
        // On 1.20.1 neither the tints getter nor the Potion tint type is bound, so the decision
        // skips the tint check there.
        getTints = host.releaseId().equals("1.20.1") ? null :
                bindings.bind(owner + "#tints",
                        MemberBindings.Kind.GET)
                        .asType(MethodType.methodType(List.class, Object.class));
        potionTint = host.releaseId().equals("1.20.1") ? null :
                bindings.type("net/minecraft/client/color/item/Potion");
        // POTION and SPLASH_POTION are read once here; the decision compares items with them by
        // identity.
        drinkable = MemberBindings.call(bindings.bind(
                ITEM + "Items#POTION",
                MemberBindings.Kind.GET_STATIC));
        splash = MemberBindings.call(bindings.bind(ITEM + "Items#SPLASH_POTION",
                MemberBindings.Kind.GET_STATIC));
        installation = new VisualInstallation(host.instrumentation(), bindings, names, token,
                List.of(edit));
    }

    static VisualPatch patch(String release) { return patch(release, false); }

    static VisualPatch patch(String release, boolean passes) {
        // 1.20.1 patches ItemRenderer.render directly; later releases patch the model wrapper's
        // update, with CuboidItemModelWrapper on 26.x releases and ItemOwner as the last parameter
        // type except on 1.21.4.
        boolean direct = release.equals("1.20.1");
        String renderer = "net/minecraft/client/renderer/";
        String model = release.startsWith("26.") ? "CuboidItemModelWrapper" : "BlockModelWrapper";
        String method = direct
                ? renderer + "entity/ItemRenderer#render(Lnet/minecraft/world/item/ItemStack;"
                + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;L"
                + renderer + "MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V"
                : renderer + "item/" + model + "#update(L" + renderer
                + "item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;L" + renderer
                + "item/ItemModelResolver;Lnet/minecraft/world/item/ItemDisplayContext;"
                + "Lnet/minecraft/client/multiplayer/ClientLevel;Lnet/minecraft/world/entity/"
                + (release.equals("1.21.4") ? "LivingEntity" : "ItemOwner") + ";I)V";
        return new VisualPatch(VisualSession.Feature.POTION_FOIL, method,
                passes ? VisualPatch.Kind.POTION_PASS_FOIL : VisualPatch.Kind.POTION_FOIL,
                ITEM + "ItemStack#hasFoil()Z", null, direct ? 1 : 2, direct ? 3 : 1);
    }

    void install() throws UnmodifiableClassException { installation.install(); }

    @Override public void policy(Policy policy) {
        // A null policy is still accepted after close, which is how restore clears the relay.
        if (closed && policy != null) throw new IllegalStateException("Potion foil session closed");
        // Returns -1 when the item is neither potion or, where tints are bound, no tint source is
        // a Potion; otherwise 1 or 0 from the policy, which is told whether the item is the splash
        // potion.
        ToIntBiFunction<Object, Object> decision = policy == null ? null : (stack, model) -> {
            try {
                Object item = getItem.invokeExact(stack);
                if (item != drinkable && item != splash) return -1;
                if (getTints != null) {
                    List<?> tints = (List<?>) getTints.invokeExact(model);
                    if (tints.stream().noneMatch(potionTint::isInstance)) return -1;
                }
                return policy.foil(item == splash) ? 1 : 0;
            } catch (RuntimeException | Error failure1) { throw failure1; }
            catch (Throwable failure1) { throw new IllegalStateException(
                    "Reading potion bottle model", failure1); }
        };
        try { publish.invoke(null, token, decision); }
        catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Potion foil relay", failure);
        }
    }

    void restore() throws UnmodifiableClassException {
        // Set first so no new policy can be published once the relay is cleared and the patch
        // removed.
        closed = true;
        policy(null);
        installation.restore();
    }
}
